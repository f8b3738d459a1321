/*
 * Shows one video or audio URL full screen, with a title bar and a share button. The static
 * startActivity helpers pack title, URLs, mode and thumbnail into Intent extras, and onCreate
 * reads them back. onCreate then builds a VideoInfo, binds a WhizVideoPlayer to the PlayerView and
 * starts playback. The lifecycle callbacks pause, resume and release that player in step with the
 * activity. A playback error shows a toast and closes the screen.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Full-screen player for a video or audio URL. Open mode 0 is a story or section item, 1 a live
 * or alert video and 3 a video opened from a push; Back from mode 3 goes to the section front,
 * as the story view does when it was opened from a push.
 */
public class VideoPlayerActivity extends MFFragmentActivity implements WhizVideoPlayer.VideoPlayerStateListener, View.OnClickListener {
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_SHARE_URL = "shareUrl";
    private static final String EXTRA_PREROLL_URL = "prerollUrl";
    private static final String EXTRA_THUMBNAIL_URL = "thumbnailUrl";

    private WhizVideoPlayer videoPlayer;
    private int openMode;
    private String title;
    private String shareUrl;
    private String thumbnailUrl;

    /**
     * The mode is passed through as given, and no thumbnail is sent, so audio opened this way gets
     * no artwork.
     */
    public static void startActivity(Context context, int mode, String title, String url, String shareUrl, String prerollUrl) {
        launch(context, mode, title, url, shareUrl, prerollUrl, null);
    }

    /**
     * A video or audio item of a story's media list. Without its own share URL the story's is
     * shared.
     */
    public static void startActivity(Activity activity, String storyUrl, MediaViewerActivity.Media media, SectionHandler.NewsSection section) {
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the story's
        // URL.
        String shareUrl = TextUtils.isEmpty(media.share_url) ? storyUrl : media.share_url;
        // The mode is fixed at 0 here. A null section means no preroll tag is sent.
        launch(activity, 0, media.caption, media.url, shareUrl, section == null ? null : section.mPrerollAdUrl, media.thumbnail);
    }

    public static void startActivity(Activity activity, int mode, ContentTable.ContentItem item, SectionHandler.NewsSection section) {
        launch(activity, mode, item.getTitle(), item.getUri(), item.getShareUrl(), section == null ? null : section.mPrerollAdUrl, item.getIconPath());
    }

    /**
     * Every public entry point ends here, so these extra keys must match the ones onCreate reads.
     */
    private static void launch(Context context, int mode, String title, String url, String shareUrl, String prerollUrl, String thumbnailUrl) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_URL, shareUrl);
        intent.putExtra(EXTRA_PREROLL_URL, prerollUrl);
        intent.putExtra(EXTRA_THUMBNAIL_URL, thumbnailUrl);
        // A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity. From an Activity, the player joins the caller's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player_activity);

        Intent intent = getIntent();
        // A missing mode reads as 0, so Back then simply closes the player.
        openMode = intent.getIntExtra(EXTRA_MODE, 0);
        // The title is stripped of HTML once here, and that one value is used by the header, the
        // VideoInfo and the share sheet.
        title = Utils.stripHTMLTags(intent.getStringExtra(EXTRA_TITLE));
        shareUrl = intent.getStringExtra(EXTRA_SHARE_URL);
        thumbnailUrl = intent.getStringExtra(EXTRA_THUMBNAIL_URL);

        ((TextView) findViewById(R.id.videoPlayerTitle)).setText(title);
        View share = findViewById(R.id.videoPlayerShare);
        // A GONE view cannot be tapped, so onClick shares only when a share URL exists.
        share.setVisibility(TextUtils.isEmpty(shareUrl) ? View.GONE : View.VISIBLE);
        share.setOnClickListener(this);

        // The title bar shows and hides with the player's controls.
        final View header = findViewById(R.id.videoPlayerHeader);
        PlayerView playerView = findViewById(R.id.videoPlayerView);
        // The listener receives a View visibility constant, which is applied to the header
        // unchanged.
        playerView.setControllerVisibilityListener(visibility -> header.setVisibility(visibility));

        VideoInfo videoInfo = new VideoInfo(intent.getStringExtra(EXTRA_URL), title);
        videoInfo.setThumbnailUrl(thumbnailUrl);
        videoInfo.setAdTagUrl(intent.getStringExtra(EXTRA_PREROLL_URL));
        // The player is assigned before the try, so onResume, onPause and onDestroy still have an
        // object to call if create throws. Its methods check for a null ExoPlayer.
        videoPlayer = new WhizVideoPlayer();
        try {
            videoPlayer.create(this, playerView, findViewById(R.id.videoPlayerProgress), videoInfo);
            videoPlayer.setPlayerStateListener(this);
            videoPlayer.play();
        } catch (Exception e) {
            e.printStackTrace();
            onPlaybackError(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeVideo restarts only a video that pauseVideo stopped, so the first onResume after
        // onCreate adds nothing to the play() call already made.
        videoPlayer.resumeVideo();
    }

    @Override
    protected void onPause() {
        videoPlayer.pauseVideo();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player's onDestroy tolerates an already released player. It releases the ExoPlayer
        // and detaches it from the view.
        videoPlayer.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With CLEAR_TOP, a section front already in the task comes forward and everything above
        // it is closed; otherwise a new one starts. super.onBackPressed then finishes this
        // activity.
        if (openMode == 3) {
            Intent intent = new Intent(this, SectionFrontActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.videoPlayerShare) {
            new SharingHelper(this).setTitle(title)
                    .setContentUrl(shareUrl)
                    .setImageUrl(thumbnailUrl)
                    .setContentType("Video")
                    .share();
        }
    }

    @Override
    public void onPlaybackError(String message) {
        // After the toast, finish leads to onDestroy, which releases the player.
        Toast.makeText(this, message == null ? getString(R.string.errVideoError) : message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onPlaybackComplete() {
        // The player's controls come back at the end and offer to play again.
    }
}

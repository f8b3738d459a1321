/*
 * Shows one media item of a story page, either an image loaded with Glide or a video played
 * inline, as a child of StoryDetailFragment inside StoryViewActivity. newInstance packs the
 * arguments and onCreate reads them back. onCreateView then loads the image and either auto-plays
 * the video or shows the play icon. onFragmentVisible and onFragmentHidden are the public hooks
 * for the page being shown or hidden, and they decide whether playback starts, the sticky player
 * is restored, or the video pauses. A tap on the image goes through handleMediaLaunch, which
 * checks the subscription first and then plays the video or opens MediaViewerActivity. The inline
 * player and its view are built lazily by playVideo and dropped in onDestroyView, so every
 * lifecycle method null-checks them.
 */
package com.calvabex.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

/**
 * Listens for clicks on the feature image and the fullscreen toggle, and for the player's error
 * and completion callbacks.
 */
public class StoryMediaFragment extends Fragment implements View.OnClickListener, WhizVideoPlayer.VideoPlayerStateListener {

    // the fragment initialization parameters
    private static final String STORY_INDEX = "storyNum";
    private static final String MEDIA_INDEX = "mediaNum";
    private static final String STORY_TITLE = "storyTitle";
    private static final String IMG_URL = "imgUrl";
    private static final String IS_VIDEO = "isVdo";
    private static final String VDO_URL = "vdoUrl";
    private static final String VIDEO_TITLE = "videoTitle";
    private static final String SECTION_LABEL = "sectionLabel";
    private static final String STORY_URL = "storyURL";
    private static final String IS_SUBSCRIBED = "isSubscribed";

    /**
     * Passed to Utils.openLoginPage only on the "piano" login path in handleMediaLaunch.
     */
    private static final int REQUEST_CODE = 12;
    private String videoTitle;
    private String storyTitle;
    private int storyNum = 0;
    private int mediaIndex = 0;
    private String imgUrl = null;
    private String vdoUrl = null;
    /**
     * Filled in onCreate only when a video URL is present, and stays null if the section lookup
     * fails; playVideo passes it to VideoInfo as the ad tag URL.
     */
    private String preRollAdUrl = null;

    /**
     * onCreate resets this to false when the video URL is empty, so every branch that checks it
     * can also rely on vdoUrl being non-empty.
     */
    private boolean isVideo = false;
    private String sectionLabel = "";
    private String storyURL = "";
    /**
     * Starts from the arguments and is overwritten by each onFragmentVisible and onFragmentHidden
     * call; it gates auto-play and handleMediaLaunch.
     */
    private boolean isSubscribed = false;

    private RelativeLayout rootView;
    private ImageView imgView;
    private View progressBar;

    /**
     * Flipped only by toggleFullScreen; when true, vdoPlayer has been taken out of rootView and
     * handed to the activity.
     */
    private boolean isFullScreen = false;
    private PlayerView vdoPlayer = null;

    private TextView txtCastingStatus;

    /**
     * Created with the fragment instance, set to null in onDestroyView, and recreated by playVideo
     * when needed.
     */
    private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();

    /**
     * The values travel in the argument Bundle so a recreated fragment reads the same ones in
     * onCreate; isVideo is unboxed by putBoolean, so callers must pass a non-null value.
     */
    static public StoryMediaFragment newInstance(int storyNum, String storyTitle, String videoTitle, int mediaIndex, String imgUrl, Boolean isVideo, String vdoUrl, String sectionLabel, String storyUrl, boolean isSubscribed) {
        StoryMediaFragment fragment = new StoryMediaFragment();
        Bundle args = new Bundle();
        args.putInt(STORY_INDEX, storyNum);
        args.putString(STORY_TITLE, storyTitle);
        args.putString(VIDEO_TITLE, videoTitle);
        args.putInt(MEDIA_INDEX, mediaIndex);
        args.putString(IMG_URL, imgUrl);
        args.putBoolean(IS_VIDEO, isVideo);
        args.putString(VDO_URL, vdoUrl);
        args.putString(SECTION_LABEL, sectionLabel);
        args.putString(STORY_URL, storyUrl);
        args.putBoolean(IS_SUBSCRIBED, isSubscribed);
        fragment.setArguments(args);
        return fragment;
    }

    public StoryMediaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every field keeps its default, which means no image, not a video, and
        // story and media index 0.
        Bundle args = getArguments();
        if (args != null) {
            imgUrl = args.getString(IMG_URL);
            storyNum = args.getInt(STORY_INDEX);
            storyTitle = args.getString(STORY_TITLE);
            videoTitle = args.getString(VIDEO_TITLE);
            mediaIndex = args.getInt(MEDIA_INDEX);
            isVideo = args.getBoolean(IS_VIDEO);
            sectionLabel = args.getString(SECTION_LABEL);
            storyURL = args.getString(STORY_URL);
            // The pre-roll lookup runs only for a non-empty video URL, and an empty URL turns the
            // item into a plain image for the rest of the fragment.
            if (isVideo) {
                vdoUrl = args.getString(VDO_URL);
                if (!TextUtils.isEmpty(vdoUrl))
                    preRollAdUrl = getPreRollAdUrl();
                else
                    isVideo = false;
            }
            isSubscribed = args.getBoolean(IS_SUBSCRIBED);
        }
        // Logs the story index, media index and video URL each time the fragment is created, to
        // trace auto-play decisions.
        Log.w("AutoPlay", "StoryMediaFragment.onCreate (" + storyNum + ", " + mediaIndex + ", " + vdoUrl);
    }

    /**
     * The checks run in order: subscribed, the videoAutoPlay resource, Wi-Fi, then the user
     * preference. It returns true only when the hint was already shown and this item is the
     * current page. Example: subscribed, on Wi-Fi, hint not yet shown, current page, default-ON
     * flag set; the prompt is shown and false is returned, and answering Yes reloads the fragments
     * so the next check returns true.
     */
    private boolean canAutoPlayVideo() {
        if (!isSubscribed) {
            return false;
        }
        if (!getResources().getBoolean(R.bool.videoAutoPlay)) {
            return false;
        }
        if (!NetworkHelper.isOnWiFi())
            return false;

        // check if auto play enabled/disabled
        UserPrefs prefs = new UserPrefs(getContext());
        boolean isHintShown = prefs.isAutoPlayHintShown();
        // Once the hint has been shown, an explicit "disabled" preference wins; before that, the
        // stored preference is not consulted.
        if (isHintShown && !prefs.isAutoPlayEnabled()) {
            return false;
        }

        boolean isCurrentFragment = isCurrentFragment();
        // Requiring the current page means items that are not currently shown never start playing
        // on their own.
        if (isHintShown && isCurrentFragment) {
            return true;
        }

        //show prompt
        if (isCurrentFragment && getResources().getBoolean(R.bool.videoAutoPlayDefaultON)) {
            // If this is not the current page or the default-ON flag is off, the hint stays
            // unshown and the whole check repeats on the next call.
            showAutoPlayPrompt();
        }
        return false;
    }

    /**
     * The hint is marked shown right after showDialog is called, whichever button is later
     * pressed, so the prompt is requested only once.
     */
    private void showAutoPlayPrompt() {
        UserPrefs prefs = new UserPrefs(getContext());
        // Yes enables auto-play and then reloads the media fragments at the current story and
        // media index, so this page is rebuilt and canAutoPlayVideo passes. This assumes the host
        // is a StoryViewActivity and the parent is a StoryDetailFragment.
        Runnable onYesClicked = () -> {
            FBAnalytics.setVideoAutoPlayProperty("ON");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                    .add(FBAnalytics.Param.CHOICE, "ON")
                    .build());
            prefs.setAutoPlayEnabled(true);
            StoryViewActivity activity = (StoryViewActivity) getActivity();
            activity.reloadMediaFragments(activity.getCurrentStoryIndex(), ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex());
        };
        // No disables auto-play and also stores the "disabled" mute value, which replaces the
        // unset state that playVideo would otherwise resolve from the default-mute resource.
        Runnable onNoClicked = () -> {
            FBAnalytics.setVideoAutoPlayProperty("OFF");
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AutoPlayOptIn")
                    .add(FBAnalytics.Param.CHOICE, "OFF")
                    .build());
            prefs.setAutoPlayEnabled(false);
            prefs.setAutoPlayMute(getResources().getInteger(R.integer.disabled));
        };
        Utils.showDialog(getActivity(), R.string.autoPlayPromptTitle, R.string.autoPlayPrompt,
                R.string.yes, R.string.no,
                onYesClicked, onNoClicked);
        prefs.setAutoPlayHintShown(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The root is cast to RelativeLayout because createPlayer and toggleFullScreen add the
        // player view straight into it.
        rootView = (RelativeLayout) inflater.inflate(R.layout.story_detail_media_fragment, container, false);
        imgView = rootView.findViewById(R.id.featureImage);
        imgView.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.vdoLoading);
        txtCastingStatus = rootView.findViewById(R.id.txtCastingStatus);

        // The image is loaded for videos as well, so it acts as the thumbnail behind the play
        // icon.
        if (!TextUtils.isEmpty(imgUrl)) {
            Glide.with(imgView).load(imgUrl).into(imgView);
        }
        // The play icon is made visible only when the video does not start by itself.
        if (isVideo) {
            if (canAutoPlayVideo()) {
                playVideo(true);
            } else
                rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * For a subscribed video, this fragment becomes the activity's active video fragment and the
     * inline player is cleared before deciding. Auto-play restarts playback; a player view still
     * visible with a network connection restores the sticky player and hands the inline player
     * back; otherwise the sticky player is removed and the play icon shown. Images and
     * unsubscribed users clear both activity references.
     */
    public void onFragmentVisible(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if (isVideo && isSubscribed) {
            StoryViewActivity activity = ((StoryViewActivity) getActivity());
            activity.setActiveVideoFragment(this);
            activity.setInlineVideoPlayer(null);
            // The casting label is hidden on every return to the page and is shown again only
            // through showCastingStatus.
            txtCastingStatus.setVisibility(View.GONE);
            if (canAutoPlayVideo()) {
                playVideo(true);
            } else {
                // Example: the user tapped play, swiped away (onFragmentHidden paused the video
                // but left its view visible), then came back online; the sticky player and inline
                // player are restored without a new play call.
                if (vdoPlayer != null && vdoPlayer.getVisibility() == View.VISIBLE && NetworkHelper.isNetworkConnected(getActivity(), false)) {
                    ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
                    activity.setInlineVideoPlayer(inlineExoPlayer);
                } else {
                    ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
                    activity.setInlineVideoPlayer(null);
                    rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
                }
            }
        } else {
            ((StoryViewActivity) getActivity()).setActiveVideoFragment(null);
            ((StoryViewActivity) getActivity()).setInlineVideoPlayer(null);
        }
    }

    /**
     * Only pauses; the player view keeps its visibility, which is what onFragmentVisible later
     * checks.
     */
    public void onFragmentHidden(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if (isVideo) {
            stopVideo();
        }
    }

    /**
     * The player view is inflated and added to rootView once per view, then reused by later plays.
     */
    private PlayerView createPlayer(Context context) {
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            // The fullscreen toggle inside the player layout is routed to this fragment's onClick.
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
        }
        return vdoPlayer;
    }

    /**
     * Both indexes must match, the story index from the activity and the media index from the
     * parent fragment.
     */
    private boolean isCurrentFragment() {
        StoryViewActivity activity = (StoryViewActivity) getActivity();
        int currStoryIndex = activity.getCurrentStoryIndex();
        int currMediaIndex = ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex();
        return storyNum == currStoryIndex && mediaIndex == currMediaIndex;
    }

    /**
     * Any exception during the lookup, including a null section, yields null, which means no ad
     * tag.
     */
    private String getPreRollAdUrl() {
        try {
            SectionHandler.NewsSection section = ((StoryViewActivity) getActivity()).getSection(storyNum);
            return section.mPrerollAdUrl;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Does nothing for non-video items. The order is: ensure the player view and player, show the
     * view with the progress bar on top, build VideoInfo, create the player, set mute for
     * auto-play, log, wire the UI views, play, and finally register the sticky player and the
     * activity references. autoPlay false means the user started playback.
     */
    private void playVideo(boolean autoPlay) {
        if (!isVideo)
            return;

        vdoPlayer = createPlayer(rootView.getContext());
        // onDestroyView sets the player to null, so it is rebuilt here if needed.
        if (inlineExoPlayer == null)
            inlineExoPlayer = new InlineVideoPlayer();
        vdoPlayer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The player view was added to rootView after the progress bar and would draw over it, so
        // the bar is moved back to the front.
        progressBar.bringToFront();

        VideoInfo mediaInfo = new VideoInfo(vdoUrl, videoTitle);
        mediaInfo.setThumbnailUrl(imgUrl);
        mediaInfo.setAdTagUrl(preRollAdUrl);

        inlineExoPlayer.create(getActivity(), vdoPlayer, progressBar, mediaInfo);
        // Routes onPlaybackError and onPlaybackComplete back to this fragment.
        inlineExoPlayer.setPlayerStateListener(this);

        if (autoPlay) {
            int autoPlayMute = new UserPrefs(getActivity()).getAutoPlayMute();
            // The stored mute choice is used unless it equals "unset", in which case
            // videoAutoPlayDefaultMute decides. Example: unset with the default-mute flag true
            // resolves to "enabled", so setAutoPlayMute(true). Manual plays never set mute here.
            if (autoPlayMute == getResources().getInteger(R.integer.unset)) {
                autoPlayMute = getResources().getBoolean(R.bool.videoAutoPlayDefaultMute) ? getResources().getInteger(R.integer.enabled) : getResources().getInteger(R.integer.disabled);
            }
            inlineExoPlayer.setAutoPlayMute(autoPlayMute == getResources().getInteger(R.integer.enabled));
            logVideoAnalytics(true);
        } else {
            logVideoAnalytics(false);
        }
        // If wiring the casting label and play icon fails, the error is printed and playback still
        // goes ahead.
        try {
            TextView castingStatusView = rootView.findViewById(R.id.txtCastingStatus);
            inlineExoPlayer.setPlayerUIViews(castingStatusView, rootView.findViewById(R.id.playIcon));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        inlineExoPlayer.play();
        ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
        ((StoryViewActivity) getActivity()).setInlineVideoPlayer(inlineExoPlayer);
        ((StoryViewActivity) getActivity()).setActiveVideoFragment(this);
    }

    /**
     * Logs an FBAnalytics event whose "method" is AutoPlay or Article, a screen view keyed by the
     * video URL, and an article video event. The asset ID stays empty if reading the story throws.
     */
    private void logVideoAnalytics(boolean autoPlay) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, vdoUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, videoTitle)
                .add(FBAnalytics.Param.SECTION_NAME, sectionLabel)
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, storyURL)
                .add("method", autoPlay ? "AutoPlay" : "Article")
                .build());
        WhizGoogleAnalytics.logScreenView(vdoUrl, sectionLabel, storyURL, null);
        String assetId = "";
        try {
            assetId = ((StoryViewActivity) getActivity()).getStory().getAssetId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (autoPlay)
            WhizGoogleAnalytics.logArticleVideoEvent(true, vdoUrl, sectionLabel, storyURL, videoTitle, assetId);
        else
            WhizGoogleAnalytics.logArticleVideoEvent(false, vdoUrl, sectionLabel, storyURL, videoTitle, assetId);


    }

    /**
     * Pauses rather than releases, so the same player can resume later; any exception, from the
     * player or from the parent lookup, is swallowed.
     */
    private void stopVideo() {
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The position of this item within its story's media, as given in the arguments.
     */
    public int getMediaIndex() {
        return mediaIndex;
    }

    /**
     * The player is released and set to null here, and the player view of the old view hierarchy is
     * dropped. The lifecycle callbacks below rely on the null checks to skip it afterwards.
     */
    @Override
    public void onDestroyView() {
        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.onDestroy();
                inlineExoPlayer = null;
            } catch (Exception e) {
            }
        }
        vdoPlayer = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (inlineExoPlayer != null) {
            if (isCurrentFragment())
                inlineExoPlayer.resumeVideo();
        }
    }

    @Override
    public void onPause() {
        // Pausing here and again in onStop stops playback as soon as the fragment leaves the
        // foreground.
        super.onPause();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    /**
     * Returns false when the content is locked (after showing the login dialog) or when an
     * exception escapes, and true otherwise. This includes a video tap made offline and an image
     * launch whose startActivity failed silently.
     */
    private boolean handleMediaLaunch() {
        try {
            if (!isSubscribed) {
                Runnable onLogin = () -> {

                    // The login type is compared case-insensitively; an empty or unrecognised type
                    // falls through to the in-app login page, just like "whiz".
                    if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                        ((StoryViewActivity) getActivity()).showLoginPage(false);
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                        // The flag is set before the external login page is opened, and also
                        // before the auth0 login below.
                        MFFragmentActivity.leaveCalled = true;
                        Utils.openLoginPage(getActivity(), AppConfig.getAuthenticationUrl(), REQUEST_CODE);
                    } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                        if (NetworkHelper.isNetworkConnected(getActivity(), true)) {
                            MFFragmentActivity.leaveCalled = true;
                            ((StoryViewActivity) getActivity()).doAuth0Login();
                        }
                    } else {
                        ((StoryViewActivity) getActivity()).showLoginPage(false);
                    }
                };
                Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg,
                        R.string.login, android.R.string.cancel,
                        onLogin, null);
                return false;
            }
            // A video tap plays only when a network connection is found, but it still reports
            // true.
            if (isVideo) {
                if (NetworkHelper.isNetworkConnected(getActivity(), true))
                    playVideo(false);
                return true;
            }

            SectionHandler.NewsSection section = ((StoryViewActivity) getActivity()).getSection(storyNum);
            Intent intent = new Intent(getActivity(), MediaViewerActivity.class);
            intent.putExtra("section", section);
            intent.putExtra("mediaIndex", mediaIndex);
            intent.putExtra("storyTitle", Utils.stripHTMLTags(storyTitle));
            intent.putExtra("storyUrl", storyURL);
            try {
                // The media list does not go through the Intent; it is set statically on
                // MediaViewerActivity before the launch.
                MediaViewerActivity.setMediaList(((StoryDetailFragment) getParentFragment()).htmlBuilder.mediaList);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
            } catch (Exception ex) {
                //ignore the error
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Clicks on any other view are ignored.
        if (view.getId() == R.id.featureImage) {
            handleMediaLaunch();
        } else if (view.getId() == R.id.exo_fullscreen_toggle) {
            toggleFullScreen();
        }
    }

    /**
     * On entering fullscreen, the view is removed from rootView before the activity takes it,
     * because an Android view can have only one parent. On exit, the activity gives it back and it
     * is re-added, and a failed re-add is only printed. The flag is flipped in both cases.
     */
    private void toggleFullScreen() {
        if (isFullScreen) {
            ((StoryViewActivity) getActivity()).exitFullScreen(vdoPlayer);
            try {
                rootView.addView(vdoPlayer);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            rootView.removeView(vdoPlayer);
            ((StoryViewActivity) getActivity()).enterFullScreen(vdoPlayer);
        }
        isFullScreen = !isFullScreen;
    }

    /**
     * Consumes Back only to leave fullscreen on the current video page; false lets the caller
     * handle Back normally.
     */
    public boolean onBackPressed() {
        if (isVideo && isFullScreen && isCurrentFragment()) {
            toggleFullScreen();
            return true;
        }
        return false;
    }

    /**
     * A null device name hides the label; any other name shows "Casting on" followed by the name,
     * drawn above the other children.
     */
    public void showCastingStatus(String deviceName, String vdoUrl) {
        if (deviceName == null)
            txtCastingStatus.setVisibility(View.GONE);
        else {
            txtCastingStatus.setVisibility(View.VISIBLE);
            txtCastingStatus.setText("Casting on " + deviceName);
            txtCastingStatus.bringToFront();
        }
    }

    @Override
    public void onPlaybackError(String message) {
        // Fullscreen is left first so the player view is back in rootView before it is hidden. The
        // player is then released, but the field is kept, so the next playVideo calls create on
        // the same InlineVideoPlayer. A null message falls back to the generic video error string.
        if (isFullScreen)
            toggleFullScreen();

        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
        if (message == null)
            message = getString(R.string.errVideoError);
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        snackbar.setTextColor(Color.RED).show();
    }

    @Override
    public void onPlaybackComplete() {
        // Uses the same teardown as the error path, with no message, leaving the play icon ready
        // for a new tap.
        if (isFullScreen)
            toggleFullScreen();
        inlineExoPlayer.onDestroy();
        vdoPlayer.setVisibility(View.GONE);
        rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
    }
}

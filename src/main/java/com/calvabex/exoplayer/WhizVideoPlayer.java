package com.calvabex.exoplayer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * The ExoPlayer core shared by InlineVideoPlayer and VideoPlayerActivity. Each create() builds a
 * new player for one VideoInfo and binds it to a PlayerView; the progress view shows while the
 * player buffers. Errors and the end of playback go to the VideoPlayerStateListener.
 */
public class WhizVideoPlayer implements Player.Listener {
    private static final String TAG = "WhizVideoPlayer";

    public interface VideoPlayerStateListener {
        void onPlaybackError(String message);

        void onPlaybackComplete();
    }

    protected ExoPlayer player;
    private PlayerView playerView;
    private View progressView;
    private VideoPlayerStateListener stateListener;
    /**
     * Set when pauseVideo stops a playing video, so resumeVideo only restarts what it paused.
     */
    private boolean resumeOnStart = false;

    public void create(Activity activity, final PlayerView playerView, View progress, VideoInfo videoInfo) {
        onDestroy();
        this.playerView = playerView;
        this.progressView = progress;
        player = new ExoPlayer.Builder(activity).build();
        player.addListener(this);
        playerView.setPlayer(player);
        // The thumbnail is the artwork shown for audio, which has no picture of its own.
        if (!TextUtils.isEmpty(videoInfo.thumbnailUrl)) {
            Glide.with(playerView).load(videoInfo.thumbnailUrl).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    playerView.setDefaultArtwork(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }
        player.setMediaItem(MediaItem.fromUri(videoInfo.url));
        player.prepare();
    }

    public void setPlayerStateListener(VideoPlayerStateListener listener) {
        stateListener = listener;
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    public void pauseVideo() {
        if (player != null && player.getPlayWhenReady()) {
            resumeOnStart = true;
            player.pause();
        }
    }

    public void resumeVideo() {
        if (player != null && resumeOnStart) {
            resumeOnStart = false;
            player.play();
        }
    }

    /**
     * Releases the player. It may be called again, and create() may follow it.
     */
    public void onDestroy() {
        resumeOnStart = false;
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
            if (playerView != null) {
                playerView.setPlayer(null);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (progressView != null) {
            progressView.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        }
        if (playbackState == Player.STATE_ENDED && stateListener != null) {
            stateListener.onPlaybackComplete();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.w(TAG, "onPlayerError: " + error.getErrorCodeName(), error);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (stateListener != null) {
            stateListener.onPlaybackError(error.getMessage());
        }
    }
}

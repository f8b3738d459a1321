package com.calvabex.exoplayer;

import android.view.View;
import android.widget.TextView;

/**
 * The player inside a page (story media, video chat, weather video). Playing hides the page's play
 * icon; an auto-play may start muted.
 */
public class InlineVideoPlayer extends WhizVideoPlayer {
    private boolean autoPlayMute = false;
    private TextView castingStatus;
    private View playIcon;

    public void setPlayerUIViews(TextView castingStatus, View playIcon) {
        this.castingStatus = castingStatus;
        this.playIcon = playIcon;
    }

    /**
     * Applies to the next play() only, which is the auto-play it was set for.
     */
    public void setAutoPlayMute(boolean mute) {
        autoPlayMute = mute;
    }

    @Override
    public void play() {
        if (player == null) {
            return;
        }
        player.setVolume(autoPlayMute ? 0f : 1f);
        autoPlayMute = false;
        if (playIcon != null) {
            playIcon.setVisibility(View.GONE);
        }
        // The video plays here, not on a cast device (the Chromecast stand-in never connects).
        if (castingStatus != null) {
            castingStatus.setVisibility(View.GONE);
        }
        super.play();
    }
}

/*
 * Checks the two ways a video item from section 17 reaches VideoPlayerActivity: a tap on its
 * section row, and the play button on a VideoDetailFragment page inside the story pager. Each way
 * must pass the main video URL and the shared preroll URL as extras. The first test also runs the
 * player and its share button, and the second checks the detail page's title, description, and the
 * mode extra.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.VideoDetailFragment;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

public class VideoPlayerActivityTest extends ContentTestBase {
    /**
     * The same preroll URL is expected for both videos.
     */
    private static final String PREROLL = "http://localhost:8089/media/preroll.mp4?sec=3";

    @Test
    public void videoFromSectionListPlaysWithItsPrerollAndShares() throws Exception {
        // Row 0 of section 17 starts the player directly; no detail page comes first.
        Intent intent = tapRow(17, 0, VideoPlayerActivity.class);
        assertEquals("http://localhost:8089/media/bridge-video.mp4?sec=8", intent.getStringExtra("url"));
        assertEquals(PREROLL, intent.getStringExtra("prerollUrl"));
        VideoPlayerActivity player = start(intent);
        assertEquals("Video: Bridge inspection explained", ((TextView) player.findViewById(R.id.videoPlayerTitle)).getText().toString());
        // The current media item of the ExoPlayer is expected to be the main video's URL.
        assertEquals("http://localhost:8089/media/bridge-video.mp4?sec=8", ((PlayerView) player.findViewById(R.id.videoPlayerView))
                .getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        player.findViewById(R.id.videoPlayerShare).performClick();
        // Shared text is the title, a blank line, and the video's story URL.
        assertEquals("Video: Bridge inspection explained\n\nhttp://localhost:8089/story/video-171", sharedText());
    }

    /** A video among the pages of the story pager shows its detail page; play opens the player. */
    @Test
    public void videoDetailPageInStoryPagerOpensThePlayer() throws Exception {
        // Opens the section's pager at row 1, whose page is a video detail page.
        StoryViewActivity pager = openStoryList(17, 1);
        // A one-element array lets the lambda store the fragment it finds, since a lambda can only
        // capture effectively final locals.
        VideoDetailFragment[] page = new VideoDetailFragment[1];
        waitUntil("the video page", () -> (page[0] = page(pager, 1)) != null);
        View view = page[0].getView();
        assertEquals("Video: Highlights from the season opener", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("All three touchdowns from Friday night.", ((TextView) view.findViewById(R.id.description)).getText().toString());

        view.findViewById(R.id.playVideo).performClick();
        Intent intent = started(VideoPlayerActivity.class);
        assertEquals("http://localhost:8089/media/football-video.mp4?sec=6", intent.getStringExtra("url"));
        assertEquals(PREROLL, intent.getStringExtra("prerollUrl"));
        // The default of -1 makes a missing mode extra fail the check instead of passing as 0.
        assertEquals(0, intent.getIntExtra("mode", -1));
    }
}

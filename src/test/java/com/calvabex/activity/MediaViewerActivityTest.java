/*
 * Tests a story's media strip and the full-screen media viewer it opens. Setup taps row 2 of
 * section 10 to open the story pager, waits for page 2's HTML so that page's fragment has its
 * view, and keeps that fragment for the tests. Two helpers read the story page: one finds the
 * child fragment showing a given media index, the other reads a text view. One test pages the
 * strip, opens the viewer on a photo, steps to the video and starts the player from there; the
 * other plays the video inline inside the story page.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;

/** The media strip of a story (two photos and a video) and the full-screen media viewer it opens. */
public class MediaViewerActivityTest extends ContentTestBase {
    /**
     * The video item's address. The player intent's url extra and the inline player's current
     * media item are both compared with it.
     */
    private static final String VIDEO = "http://localhost:8089/media/market-video.mp4?sec=5";
    private StoryViewActivity story;
    private StoryDetailFragment page;

    /**
     * The HTML wait comes first because page() returns null until the fragment has its view, and
     * both tests read that view without a null check.
     */
    @Before
    public void openStoryWithMedia() throws Exception {
        story = start(tapRow(10, 2, StoryViewActivity.class));
        storyHtml(story, 2);
        page = page(story, 2);
    }

    /**
     * Returns the view of the media pager's child fragment for this index, waiting because pager
     * children can be created after the fragment's own view. The one-slot array carries the view
     * out of the lambda, which can only capture effectively final locals.
     */
    private View media(int index) {
        View[] view = new View[1];
        waitUntil("media page " + index, () -> {
            for (Fragment f : page.getChildFragmentManager().getFragments()) {
                // A match whose view is still null ends this round as false, so the wait retries
                // rather than settling on another fragment.
                if (f instanceof StoryMediaFragment && ((StoryMediaFragment) f).getMediaIndex() == index)
                    return (view[0] = f.getView()) != null;
            }
            return false;
        });
        return view[0];
    }

    /**
     * Reads a label from the story page's view.
     */
    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * The same read done on the viewer activity's views.
     */
    private static String text(MediaViewerActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void photoInStoryOpensTheViewerWhichPagesToThePlayer() throws Exception {
        // The counter is 1-based over all three items: index 0 shows "1 of 3".
        assertEquals("1 of 3", text(R.id.photoCount));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.video).getVisibility());
        ((ViewPager) page.getView().findViewById(R.id.mediaPager)).setCurrentItem(1);
        assertEquals("2 of 3", text(R.id.photoCount));

        // Tapping the image of item index 1 starts the viewer with mediaIndex 1, which it shows as
        // "2 of 3".
        media(1).findViewById(R.id.featureImage).performClick();
        Intent intent = started(MediaViewerActivity.class);
        assertEquals(1, intent.getIntExtra("mediaIndex", -1));
        MediaViewerActivity viewer = start(intent);
        assertEquals("Farmers market returns to Main Street", text(viewer, android.R.id.title));
        assertEquals("2 of 3", text(viewer, R.id.imageIndex));
        assertEquals("Peaches from Hill Farm.", text(viewer, R.id.imageDesc));
        // The play button stays hidden on a photo and only shows on the video item, as checked
        // after next.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.play).getVisibility());

        // Next moves from index 1 to index 2, the video.
        viewer.findViewById(R.id.next).performClick();
        assertEquals("3 of 3", text(viewer, R.id.imageIndex));
        assertEquals("Opening morning at the market.", text(viewer, R.id.imageDesc));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.play).getVisibility());

        // The player receives the video's address, its caption as the title and the story's page
        // address for sharing.
        viewer.findViewById(R.id.play).performClick();
        Intent player = started(VideoPlayerActivity.class);
        assertEquals(VIDEO, player.getStringExtra("url"));
        assertEquals("Opening morning at the market.", player.getStringExtra("title"));
        assertEquals("http://localhost:8089/story/story-103", player.getStringExtra("shareUrl"));
    }

    @Test
    public void videoInStoryPlaysInline() throws Exception {
        ((ViewPager) page.getView().findViewById(R.id.mediaPager)).setCurrentItem(2);
        assertEquals("3 of 3", text(R.id.photoCount));
        View video = media(2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playIcon).getVisibility());

        // Tapping the video's image plays it in the story page itself: the page's player view
        // turns visible and the item's play icon is hidden.
        video.findViewById(R.id.featureImage).performClick();
        PlayerView player = page.getView().findViewById(R.id.my_player);
        assertNotNull(player);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The address inside the player's current media item shows the inline player was given the
        // video.
        assertEquals(VIDEO, player.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(View.GONE, video.findViewById(R.id.playIcon).getVisibility());
    }
}

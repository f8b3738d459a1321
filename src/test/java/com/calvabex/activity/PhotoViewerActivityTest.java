/*
 * Tests the photo gallery viewer in three ways: opened from a row of section 16, reopened after a
 * second gallery has been shown over it, and opened from a gallery page inside the story pager.
 * The tests check captions while paging by thumbnail and by the prev button, the shared text, the
 * tap that hides the header, an empty viewer for a story with no photos, and the extras of the
 * intent that starts the viewer.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvabex.mflib_common.R;
import com.calvabex.pager.GalleryDetailFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PhotoViewerActivityTest extends ContentTestBase {

    /**
     * Reads a text view's text from any activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryFromSectionListPagesThroughCaptionsAndShares() throws Exception {
        // Row 0 of section 16 is a gallery, so the tap starts the viewer with the section id and
        // the gallery's asset id.
        Intent intent = tapRow(16, 0, PhotoViewerActivity.class);
        assertEquals(16, intent.getLongExtra("SECTION-ID", 0));
        assertEquals("gallery-161", intent.getStringExtra("ASSET-ID"));
        PhotoViewerActivity gallery = start(intent);
        assertEquals("Photos: Fall festival on the green", text(gallery, R.id.sectionName));
        assertEquals("The parade starts at noon.", text(gallery, R.id.imageDesc));
        View strip = gallery.findViewById(R.id.thumbnails);

        // Thumbnails are tagged with their index; tapping tag 2 moves the pager to item 2 and its
        // caption.
        strip.findViewWithTag(2).performClick();
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.imagepager)).getCurrentItem());
        assertEquals("Fireworks over the river.", text(gallery, R.id.imageDesc));
        // Prev from item 2 goes to item 1.
        gallery.findViewById(R.id.prev).performClick();
        assertEquals("Pumpkin contest entries.", text(gallery, R.id.imageDesc));

        gallery.findViewById(R.id.share).performClick();
        // The shared text is the gallery title, a blank line and its page address.
        assertEquals("Photos: Fall festival on the green\n\nhttp://localhost:8089/story/gallery-161", sharedText());
    }

    /** Back from a gallery opened over another, the first shows its own photos and takes its own taps; a story
     *  with no photos shows none of the last gallery's. */
    @Test
    public void eachGalleryKeepsItsOwnPhotosAndTaps() throws Exception {
        // The first gallery is held in a controller so the test can drive its lifecycle by hand.
        ActivityController<PhotoViewerActivity> first = Robolectric.buildActivity(PhotoViewerActivity.class,
                tapRow(16, 0, PhotoViewerActivity.class)).setup();
        // The second gallery's intent is taken while the first is still resumed, as a tap inside
        // the app would do.
        Intent other = tapRow(16, 1, PhotoViewerActivity.class);
        // The first gallery is paused and stopped as if covered, then the second is set up and
        // destroyed as if the user backed out of it.
        first.pause().stop();
        ActivityController<PhotoViewerActivity> second = Robolectric.buildActivity(PhotoViewerActivity.class, other).setup();
        second.pause().stop().destroy();
        // The first gallery comes back through restart and resume, not recreation, so it must
        // still hold its own state.
        PhotoViewerActivity gallery = first.restart().resume().get();
        // Thumbnail 1 has to show the first gallery's caption; a photo list taken over from the
        // second gallery would show a different one.
        gallery.findViewById(R.id.thumbnails).findViewWithTag(1).performClick();
        assertEquals("Pumpkin contest entries.", text(gallery, R.id.imageDesc));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 20 ms apart make a tap, which hides the header.
        gallery.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        gallery.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(View.GONE, gallery.findViewById(R.id.header).getVisibility());

        // Section 10's list is loaded first; the viewer is then started directly on one of its
        // stories, which has no photos.
        showSection(10, 1);
        PhotoViewerActivity none = start(new Intent(sectionFront, PhotoViewerActivity.class)
                .putExtra("SECTION-ID", 10L).putExtra("ASSET-ID", "story-102"));
        assertEquals(0, ((ViewPager) none.findViewById(R.id.imagepager)).getAdapter().getCount());
    }

    /** A gallery among the pages of the story pager shows its cover and opens the photo viewer. */
    @Test
    public void galleryPageInStoryPagerOpensThePhotoViewer() throws Exception {
        // Opens the story pager on section 16's list at position 1, which is a gallery.
        StoryViewActivity pager = openStoryList(16, 1);
        GalleryDetailFragment[] page = new GalleryDetailFragment[1];
        // The page fragment is created after the pager starts, so the test polls until page()
        // finds it with its view.
        waitUntil("the gallery page", () -> (page[0] = page(pager, 1)) != null);
        View view = page[0].getView();
        assertEquals("Photos: First snow of the season", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // The label gives the gallery's photo count.
        assertEquals("Tap to browse the gallery (2)", ((TextView) view.findViewById(R.id.moreMediaLabel)).getText().toString());
        assertEquals("Main Street at dawn.", ((TextView) view.findViewById(R.id.photoCaption)).getText().toString());

        view.findViewById(R.id.thumb).performClick();
        // Tapping the cover starts the photo viewer for that page's gallery.
        assertEquals("gallery-162", started(PhotoViewerActivity.class).getStringExtra("ASSET-ID"));
    }
}

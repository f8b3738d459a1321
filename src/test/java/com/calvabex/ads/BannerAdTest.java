/*
 * Drives the My Home list, story pages, live audio and the search page, and checks that each ad
 * container ends up holding a filled banner view. Each test waits for the view it needs with
 * waitUntil, then reads the request log kept under "AdView" (and "FBAdView" for the Facebook
 * banner). It compares the positions of request lines to prove which unit was asked for first.
 * Sections 13 and 14 lead to story pages whose first requests go to the retired units named in the
 * asserted lines.
 */
package com.calvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

import java.util.List;

/** The banner waterfall (Ad Manager sold unit, then remnant, then Facebook) into the ad containers. */
public class BannerAdTest extends AdTestBase {
    /**
     * View type the My Home adapter reports for an ad row; the first position with this type is
     * the row the test scrolls to.
     */
    private static final int AD_CELL = 9;

    /**
     * Returns the first position whose line begins with prefix, or -1 when none does, so a result
     * of 0 or more means the request was made. Comparing two results orders the requests: lines
     * [sold, remnant] give 0 and 1, so remnant > sold holds.
     */
    private static int indexStartingWith(List<String> lines, String prefix) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(prefix)) return i;
        }
        return -1;
    }

    /**
     * Taps the first row (index 0) of the given section and starts the story activity that tap
     * launched.
     */
    private StoryViewActivity story(long sectionId) throws Exception {
        return start(tapRow(sectionId, 0));
    }

    @Test
    public void myHomeShowsSoldUnitBannerInItsAdRow() {
        openMyHome();
        // Single-element arrays let the waitUntil lambda store values the test reads afterwards,
        // since captured locals must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        int[] adRow = {-1};
        waitUntil("an ad row", () -> {
            list[0] = sectionFront.findViewById(R.id.recyclerView);
            if (list[0] == null || list[0].getAdapter() == null) return false;
            // Once an ad row is found, adRow[0] < 0 fails and later polls skip the loop, so the
            // first ad row wins.
            for (int i = 0; i < list[0].getAdapter().getItemCount() && adRow[0] < 0; i++) {
                if (list[0].getAdapter().getItemViewType(i) == AD_CELL) adRow[0] = i;
            }
            return adRow[0] >= 0;
        });
        // Scrolling brings the ad row on screen so its view is created; the banner is only looked
        // for after this.
        list[0].scrollToPosition(adRow[0]);
        waitUntil("the banner in the ad row", () -> filledAd(list[0], AdView.class) != null);
        assertTrue(indexStartingWith(logs("AdView"), "loadAd /1111/lakeside/sold 320x50") >= 0);
    }

    @Test
    public void storyPageTakesRemnantUnitWhenSoldUnitFails() throws Exception {
        StoryViewActivity story = story(13);
        FrameLayout holder = story.findViewById(R.id.dfp_banner_ad);
        waitUntil("the story banner", () -> filledAd(holder, AdView.class) != null);
        List<String> requests = logs("AdView");
        int sold = indexStartingWith(requests, "loadAd retired-sold-unit 320x50");
        int remnant = indexStartingWith(requests, "loadAd /1111/lakeside/remnant 320x50");
        // Passing the log as the message shows every request if the check fails; remnant > sold
        // requires the remnant request to come after the sold one.
        assertTrue(requests.toString(), sold >= 0 && remnant > sold);
        // After the fallback, the holder must contain exactly one view, the filled remnant banner.
        assertEquals(1, holder.getChildCount());
    }

    @Test
    public void storyPageTakesFacebookWhenBothGoogleUnitsFail() throws Exception {
        StoryViewActivity story = story(14);
        FrameLayout holder = story.findViewById(R.id.dfp_banner_ad);
        waitUntil("the Facebook banner", () -> filledAd(holder, com.facebook.ads.AdView.class) != null);
        List<String> requests = logs("AdView");
        // The remnant request must come after the sold request before the Facebook request is
        // checked.
        assertTrue(requests.toString(), indexStartingWith(requests, "loadAd retired-remnant-unit") > indexStartingWith(requests, "loadAd retired-sold-unit"));
        assertTrue(indexStartingWith(logs("FBAdView"), "loadAd 1111_2222") >= 0);
        assertEquals(View.VISIBLE, holder.getVisibility());
    }

    @Test
    public void liveAudioShowsBannerUnderPlayer() {
        sectionFront.findViewById(R.id.radioSection).performClick();
        waitUntil("the live audio banner", () -> {
            ViewGroup container = sectionFront.findViewById(R.id.radioAdContainer);
            return container != null && filledAd(container, AdView.class) != null;
        });
    }

    @Test
    public void searchPageShowsOneSearchBannerAcrossResumes() {
        // Search is opened from section 10, whose front is a ListView, and the wait confirms that
        // list is in place before openSearch.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(10), sectionFront);
        waitUntil("the News section", () -> sectionFront.findViewById(android.R.id.list) instanceof ListView);
        ViewGroup container = openSearch().findViewById(R.id.dfp_banner_ad_search);
        waitUntil("the search banner", () -> filledAd(container, AdView.class) != null);
        assertTrue(indexStartingWith(logs("AdView"), "loadAd /1111/lakeside/search 320x50") >= 0);
        // A pause and resume must not add a second banner: the child count stays at one and the
        // banner is still filled.
        front.pause().resume();
        // The always-true condition gives waitUntil one pass after the resume, before the count is
        // checked.
        waitUntil("the resumed search page", () -> true);
        assertEquals(1, container.getChildCount());
        assertNotNull(filledAd(container, AdView.class));
    }
}

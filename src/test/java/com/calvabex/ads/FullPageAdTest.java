package com.calvabex.ads;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Full-page ads: the interstitial between story views, the foreground ad on returning to the app and the
 *  app-start ad. */
public class FullPageAdTest extends AdTestBase {

    private static void close(Dialog ad) {
        find(ad.getWindow().getDecorView(), "Close").performClick();
        waitUntil("the ad closed", () -> !ad.isShowing());
    }

    /** Publication 2 shows a full-page ad on every third story view. */
    @Test
    public void fullPageAdShowsOnThirdStoryView() throws Exception {
        StoryViewActivity story = start(tapRow(10, 0));
        ViewPager pager = story.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        waitUntil("the second view", () -> true);
        assertNull(shownAdDialog());
        pager.setCurrentItem(2);
        waitUntil("the full-page ad", () -> shownAdDialog() != null);
        close(shownAdDialog());
        pager.setCurrentItem(1);
        waitUntil("the fourth view", () -> true);
        assertNull(shownAdDialog());
    }

    /** Back from the home screen: the foreground ad, at most once per interval (30 minutes); a rotation is no
     *  return. */
    @Test
    public void foregroundAdShowsOnReturnOncePerInterval() {
        waitUntil("the foreground ad loaded", () -> logs("InterstitialAd").stream().anyMatch(l -> l.startsWith("load /1111/lakeside/foreground")));
        front.recreate();
        waitUntil("the rotated section front", () -> true);
        assertNull(shownAdDialog());
        front.pause().stop().restart().resume();
        waitUntil("the foreground ad", () -> shownAdDialog() != null);
        long shownAt = new UserPrefs(sectionFront).getBgFgAdTime();
        assertTrue(shownAt > 0);
        close(shownAdDialog());
        waitUntil("the next foreground ad loaded", () -> logs("InterstitialAd").stream().filter(l -> l.startsWith("load /1111/lakeside/foreground")).count() >= 2);
        front.pause().stop().restart().resume();
        waitUntil("the second return", () -> true);
        assertNull(shownAdDialog());
    }

    /** Once push is configured, the next start shows the app-start ad, once per process. */
    @Test
    public void appStartAdShowsOnceAfterPushIsConfigured() throws Exception {
        // the section front asks for push consent one second after it is created
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        AlertDialog[] consent = new AlertDialog[1];
        waitUntil("the push consent", () -> (consent[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && consent[0].isShowing());
        assertNull(shownAdDialog());
        consent[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launch();
        waitUntil("the app-start ad", () -> shownAdDialog() != null);
        close(shownAdDialog());
        assertTrue(new UserPrefs(sectionFront).getAppStartAdTime() > 0);
        launch();
        waitUntil("the third start", () -> true);
        assertNull(shownAdDialog());
    }
}

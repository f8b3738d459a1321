package com.calvabex.ads;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does for publication 2, whose config in the feed stand-in carries the ad
 *  units and Google Analytics ids, up to the section front. */
public abstract class AdTestBase extends AppTestBase {
    protected ActivityController<SectionFrontActivity> front;
    protected SectionFrontActivity sectionFront;

    @Before
    public void openSectionFront() throws Exception {
        launch();
    }

    /** The foreground ad is a process-wide singleton holding this publication's ad unit: dropped so that
     *  later tests (other publications) start without it. */
    @After
    public void dropForegroundAd() throws Exception {
        for (String name : new String[]{"foregroundAd", "ad_unit_id"}) {
            Field f = ForegroundAd.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A start from the launcher; the splash is stopped and destroyed once it has started the section front. */
    protected void launch() throws Exception {
        new UserPrefs(RuntimeEnvironment.getApplication()).setCurrentPubId(2);
        ActivityController<SplashScreenActivity> splash = launchSplashScreen();
        Intent next = started(SectionFrontActivity.class);
        splash.pause();
        front = Robolectric.buildActivity(SectionFrontActivity.class, next).setup();
        splash.stop().destroy();
        sectionFront = front.get();
        waitUntil("the section front's start", () -> true);
        dropStarted();
    }

    /** Picks the section from the menu, taps the row at pos and returns what the app started. */
    protected Intent tapRow(long sectionId, int pos) {
        showSection(sectionFront, sectionId, pos).performClick();
        return nextStarted();
    }

    /** Taps "My Home" on the home page. */
    protected void openMyHome() {
        GridView home = sectionFront.findViewById(android.R.id.list);
        View myHome = (View) find(home, "My Home").getParent();
        home.performItemClick(myHome, home.getPositionForView(myHome), 0);
    }

    /** Opens the menu, then its search page, and returns the search page's view. */
    protected View openSearch() {
        openMenuItem(sectionFront, R.id.menuSearch);
        waitUntil("the search page", () -> sectionFront.findViewById(R.id.searchText) != null);
        return sectionFront.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView();
    }

    /** The filled "Ad" placeholder of the given ad view class under root, or null. */
    protected static View filledAd(View root, Class<? extends ViewGroup> adClass) {
        if (adClass.isInstance(root) && shows(root, "Ad")) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = filledAd(((ViewGroup) root).getChildAt(i), adClass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view under root showing this text, or null. */
    protected static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(View root, String text) {
        return find(root, text) != null;
    }

    /** The full-screen ad dialog on screen, or null. */
    protected static Dialog shownAdDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View root = d.getWindow().getDecorView();
            if (d.isShowing() && shows(root, "Ad") && find(root, "Close") instanceof Button) return d;
        }
        return null;
    }

    /** The messages logged under a tag, in order. */
    protected static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }
}

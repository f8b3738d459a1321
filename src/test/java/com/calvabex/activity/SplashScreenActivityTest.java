/*
 * Drives the splash screen through its launch paths under Robolectric against the local FeedServer
 * and checks what the app stores and which activity it opens. A stored publication id sends the
 * splash straight to SectionFrontActivity after the config and sections are fetched. A missing id
 * sends it to PaperSelectorActivity, whose result the test hands back by hand. With the server
 * stopped, the outcome depends on whether an earlier launch left sections in the database.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppTestBase;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;

public class SplashScreenActivityTest extends AppTestBase {

    /** A launch with a publication chosen: config and sections come from the feed stand-in, are stored,
     *  and the section front opens. */
    @Test
    public void launchWithPublicationLoadsConfigAndOpensSectionFront() throws Exception {
        // With a publication id stored before launch, the splash skips the paper selector that the
        // first-launch test sees, where no id is set.
        new UserPrefs(RuntimeEnvironment.getApplication()).setCurrentPubId(1);
        launchSplashScreen();
        started(SectionFrontActivity.class);

        // The sort column is double-quoted because order is an SQL reserved word; unquoted, the
        // clause would not parse.
        ArrayList<SectionTable.Section> stored = new SectionTable().getSectionList(-1, "\"order\"");
        assertNotNull(stored);
        assertTrue(stored.stream().anyMatch(s -> "News".equals(s.getSectionLabel())));
        // The search URL is read from the publication config served on localhost:8089, so it shows
        // that the config was stored and not only the sections.
        assertEquals("http://localhost:8089/feed/search/", AppConfig.getSearchUrl());
        assertEquals("My Home", SectionHandler.getDefaultSection(true).mLabel);
        assertNotNull(SectionHandler.getSection("Football"));
    }

    /** With the stand-in down a launch says so: with no stored sections it ends there, with them it opens
     *  the section front on the cached data. */
    @Test
    public void launchWhileStandInIsDownEndsOrUsesCachedSections() throws Exception {
        new UserPrefs(RuntimeEnvironment.getApplication()).setCurrentPubId(1);
        FeedServer.stop();
        // The finally block restarts the server so that later tests find it running even when an
        // assertion here fails.
        try {
            SplashScreenActivity splash = launchSplashScreen().get();
            // A failed fetch ends the splash, so the toast and the no-start check run only once it
            // is finishing.
            waitUntil("the splash to end", splash::isFinishing);
            assertEquals("Error fetching data from server. Please try again later...", ShadowToast.getTextOfLatestToast());
            // No sections have been stored yet, so nothing is started.
            assertNull(nextStarted());

            // One launch with the server up fills the section cache that the second offline launch
            // falls back on.
            FeedServer.start(Paths.get("stubs/feed-server/data"));
            launchSplashScreen();
            waitUntil("the section front", () -> nextStarted() != null);
            // The server is down again, but stored sections now exist, so the splash opens the
            // section front and uses the cached-data message instead.
            FeedServer.stop();
            launchSplashScreen();
            started(SectionFrontActivity.class);
            assertEquals("Error fetching data from server. Loading app with cached data...", ShadowToast.getTextOfLatestToast());
        } finally {
            FeedServer.start(Paths.get("stubs/feed-server/data"));
        }
    }

    /** A first launch: the group's publications are listed, the chosen one is kept and its config loaded. */
    @Test
    public void firstLaunchLetsTheReaderChooseAPublication() throws Exception {
        // No publication id is set, so this launch opens the paper selector.
        SplashScreenActivity splash = launchSplashScreen().get();
        Intent choose = started(PaperSelectorActivity.class);
        PaperSelectorActivity selector = start(choose);
        RecyclerView papers = selector.findViewById(R.id.paperList);
        List<String> names = new ArrayList<>();
        // Only the rows the RecyclerView has laid out are read, which here are both papers.
        for (int i = 0; i < papers.getChildCount(); i++)
            names.add(((TextView) papers.getChildAt(i).findViewById(R.id.tvPaperName)).getText().toString());
        assertEquals(List.of("Lakeside Courier", "Riverbend Gazette"), names);
        // Index 1 is the second listed paper, Riverbend Gazette.
        papers.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // Robolectric does not pass the selector's result back to the splash on its own, so it is
        // delivered through receiveResult with the same intent.
        shadowOf(splash).receiveResult(choose, Activity.RESULT_OK, null);
        started(SectionFrontActivity.class);
        // The paper picked at index 1 is stored as publication 1.
        assertEquals(1, new UserPrefs(RuntimeEnvironment.getApplication()).getCurrentPubId());
        assertEquals("Riverbend Gazette", AppConfig.getPaperName());
        assertTrue(new SectionTable().getSectionList(-1, "\"order\"").stream().anyMatch(s -> "News".equals(s.getSectionLabel())));
    }
}

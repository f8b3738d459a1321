package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calvabex.AppTestBase;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class SplashScreenActivityTest extends AppTestBase {

    /** A launch with a publication chosen: config and sections come from the feed stand-in, are stored,
     *  and the section front opens. */
    @Test
    public void launchWithPublicationLoadsConfigAndOpensSectionFront() throws Exception {
        new UserPrefs(RuntimeEnvironment.getApplication()).setCurrentPubId(1);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.Calrolin.Aiken");
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();

        Intent[] next = new Intent[1];
        waitUntil("the section front", () -> (next[0] = nextStarted()) != null);
        assertEquals(SectionFrontActivity.class.getName(), next[0].getComponent().getClassName());

        ArrayList<SectionTable.Section> stored = new SectionTable().getSectionList(-1, "\"order\"");
        assertNotNull(stored);
        assertTrue(stored.stream().anyMatch(s -> "News".equals(s.getSectionLabel())));
        assertEquals("http://localhost:8089/feed/search/", AppConfig.getSearchUrl());
        assertEquals("My Home", SectionHandler.getDefaultSection(true).mLabel);
        assertNotNull(SectionHandler.getSection("Football"));
    }
}

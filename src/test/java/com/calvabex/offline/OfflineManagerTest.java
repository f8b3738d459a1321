package com.calvabex.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvabex.FeedLog;
import com.calvabex.activity.ContentTestBase;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.net.BindException;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import feedserver.FeedServer;

/** Offline download of every section from the side menu: stories and images are cached with a progress
 *  notification, and read with the stand-in stopped. */
public class OfflineManagerTest extends ContentTestBase {

    @After
    public void restartStandIn() throws Exception {
        FeedLog.stop();
        try {
            FeedServer.start(Paths.get("stubs/feed-server/data"));
        } catch (BindException runByAnotherSandbox) {
            // the stand-in this sandbox stopped was not the one listening
        }
    }

    @Test
    public void downloadsAllSectionsThenReadsThemWithoutTheStandIn() throws Exception {
        // Glide's cache would still hold the previous test's images.
        Glide.get(sectionFront).clearMemory();
        Executors.newSingleThreadExecutor().submit(() -> Glide.get(sectionFront).clearDiskCache()).get();
        FeedLog.start();
        sectionFront.findViewById(R.id.sectionSelector_button).performClick();
        waitUntil("the side menu", () -> sectionFront.findViewById(R.id.downloadForOffline) != null);
        View downloadForOffline = sectionFront.findViewById(R.id.downloadForOffline);
        assertEquals(View.VISIBLE, downloadForOffline.getVisibility());
        downloadForOffline.performClick();
        NotificationManager notifications = (NotificationManager) sectionFront.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> shown = new TreeSet<>();
        waitUntil("the download", () -> {
            Notification n = shadowOf(notifications).getNotification(1);
            if (n != null)
                shown.add(n.extras.getString(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS));
            return new UserPrefs(sectionFront).isOffline();
        });
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Downloading: ")));
        Notification done = shadowOf(notifications).getNotification(1);
        assertEquals("Offline Data Download- Riverbend Gazette", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, done.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Story icons and every photo of the galleries were fetched into Glide's disk cache (read back
        // below with the stand-in stopped).
        waitUntil("the images", () -> FeedLog.text().contains("GET /media/mill.png") && FeedLog.text().contains("GET /media/festival-2.png"));
        // No stand-in and no network (the stand-in may belong to another test sandbox of this JVM).
        FeedServer.stop();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) sectionFront.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        network.clearAllNetworks();
        View row = showSection(10, 0);
        assertEquals("River Road bridge closed after inspection finds cracks",
                ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(storyHtml(openStoryList(10, 0), 0).contains("after a routine inspection found cracks"));
        File photo = Executors.newSingleThreadExecutor().submit(() -> Glide.with(sectionFront).downloadOnly()
                .load("http://localhost:8089/media/festival-2.png").onlyRetrieveFromCache(true).submit().get()).get();
        assertTrue(photo.length() > 0);
    }
}

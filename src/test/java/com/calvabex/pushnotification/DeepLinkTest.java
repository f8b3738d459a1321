package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.appwidget.WeatherWidgetOnClickReceiver;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** "scheme://" links: an alert's action (AlertTable, on the section front) and the weather widget's
 *  details link (WeatherWidgetOnClickReceiver, through SchemeUrlHandler). */
public class DeepLinkTest extends AppTestBase {
    private static final String STORY = "http://localhost:8089/story/story-101";
    private static final String VIDEO = "http://localhost:8089/media/clip.mp4?sec=5";
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
    }

    private static Intent started(Class<?> expected) {
        Intent[] next = new Intent[1];
        waitUntil(expected.getSimpleName(), () -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static String storyUri(Intent story) {
        @SuppressWarnings("unchecked")
        List<ContentTable.ContentItem> list = (List<ContentTable.ContentItem>) story.getSerializableExtra("SECTION-CONTENT");
        return list.get(story.getIntExtra("ContentIdPosition", -1)).getUri();
    }

    @Test
    public void alertActionsOpenTheirTargetsOnTheSectionFront() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        Intent[] next = new Intent[1];
        waitUntil("the section front", () -> (next[0] = nextStarted()) != null);
        SectionFrontActivity front = start(next[0]);
        while (nextStarted() != null) {
            // drops what the section front started itself
        }

        AlertTable.getSchemeDetails(front, "scheme://about");
        waitUntil("the about page", () -> front.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT") != null);
        AlertTable.getSchemeDetails(front, "scheme://settings");
        waitUntil("the settings", () -> front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT") != null);

        AlertTable.getSchemeDetails(front, "scheme://webkit?url=http://localhost:8089/pages/about");
        assertEquals("http://localhost:8089/pages/about", started(WebkitActivity.class).getStringExtra("WebKitUrl"));

        AlertTable.getSchemeDetails(front, "scheme://managenotifications");
        Intent channel = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(app.getString(R.string.notificationChannelName), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        AlertTable.getSchemeDetails(front, "scheme://video?url=" + VIDEO, "Clip");
        assertEquals(VIDEO, started(VideoPlayerActivity.class).getStringExtra("url"));

        AlertTable.getSchemeDetails(front, "scheme://content?sectionName=News&url=" + STORY);
        assertEquals(STORY, storyUri(started(StoryViewActivity.class)));

        AlertTable.getSchemeDetails(front, "scheme://section?name=Local");
        waitUntil("the Local section", () -> "Local".equals(SectionHandler.getCurrentSection().mLabel));
    }

    private void tapWidget(String url) {
        app.sendBroadcast(new Intent(app, WeatherWidgetOnClickReceiver.class)
                .setAction(app.getPackageName() + ".APPWIDGET_ONCLICKED").putExtra("url", url));
    }

    @Test
    public void widgetDetailsLinksOpenStoryAndVideo() throws Exception {
        NetworkHelper.getSections(app, true);
        waitUntil("the stored sections", () -> new SectionTable().getSectionList(-1, "\"order\"") != null);

        tapWidget("scheme://content?sectionId=10&url=" + STORY);
        assertEquals(STORY, storyUri(started(StoryViewActivity.class)));
        tapWidget("scheme://video?url=" + VIDEO);
        assertEquals(VIDEO, started(VideoPlayerActivity.class).getStringExtra("url"));
    }
}

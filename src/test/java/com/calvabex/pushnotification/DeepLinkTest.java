package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.appwidget.WeatherWidgetOnClickReceiver;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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

    @Test
    public void alertActionsOpenTheirTargetsOnTheSectionFront() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);

        AlertTable.getSchemeDetails(front, "scheme://about");
        // The test polls for the fragment tagged ABOUT_PAGE_FRAGMENT instead of asserting at once,
        // so the page may appear after getSchemeDetails returns; the settings check below works
        // the same way.
        waitUntil("the about page", () -> front.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT") != null);
        AlertTable.getSchemeDetails(front, "scheme://settings");
        waitUntil("the settings", () -> front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT") != null);

        AlertTable.getSchemeDetails(front, "scheme://webkit?url=http://localhost:8089/pages/about");
        assertEquals("http://localhost:8089/pages/about", started(WebkitActivity.class).getStringExtra("WebKitUrl"));

        AlertTable.getSchemeDetails(front, "scheme://managenotifications");
        // managenotifications opens a system settings screen rather than an app activity, so the
        // next started intent is checked by its action and by the channel id extra, which must
        // equal the app's notificationChannelName string.
        Intent channel = nextStarted();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(app.getString(R.string.notificationChannelName), channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // This call takes an extra string argument after the link; the player must get the full
        // VIDEO address, query sec=5 included, in its url extra.
        AlertTable.getSchemeDetails(front, "scheme://video?url=" + VIDEO, "Clip");
        assertEquals(VIDEO, started(VideoPlayerActivity.class).getStringExtra("url"));

        AlertTable.getSchemeDetails(front, "scheme://content?sectionName=News&url=" + STORY);
        // Here the section is named by sectionName; the story view must open exactly the story
        // given by the url parameter.
        assertEquals(STORY, openedStory(started(StoryViewActivity.class)).getUri());
        // an id that is not a number: the story is looked up in the first list section
        AlertTable.getSchemeDetails(front, "scheme://content?sectionId=news&url=" + STORY);
        assertEquals(STORY, openedStory(started(StoryViewActivity.class)).getUri());

        AlertTable.getSchemeDetails(front, "scheme://section?name=Local");
        // Switching section is checked through SectionHandler's current section label and polled,
        // because the switch may complete after the call returns.
        waitUntil("the Local section", () -> "Local".equals(SectionHandler.getCurrentSection().mLabel));
    }

    /**
     * Sends the broadcast a widget click would send. The explicit component means only
     * WeatherWidgetOnClickReceiver gets it. The action is the package name plus
     * .APPWIDGET_ONCLICKED, and the link travels in the url extra.
     */
    private void tapWidget(String url) {
        app.sendBroadcast(new Intent(app, WeatherWidgetOnClickReceiver.class)
                .setAction(app.getPackageName() + ".APPWIDGET_ONCLICKED").putExtra("url", url));
    }

    @Test
    public void widgetDetailsLinksOpenStoryAndVideo() throws Exception {
        // No section front is launched in this test, so the sections are fetched from the feed and
        // stored first. The wait polls SectionTable until getSectionList returns a list, so the
        // links below run against stored sections.
        NetworkHelper.getSections(app, true);
        waitUntil("the stored sections", () -> new SectionTable().getSectionList(-1, "\"order\"") != null);

        // A numeric sectionId (10) and a non-numeric one (news) must both open the same story from
        // a widget tap, as they do from an alert.
        tapWidget("scheme://content?sectionId=10&url=" + STORY);
        assertEquals(STORY, openedStory(started(StoryViewActivity.class)).getUri());
        tapWidget("scheme://content?sectionId=news&url=" + STORY);
        assertEquals(STORY, openedStory(started(StoryViewActivity.class)).getUri());
        tapWidget("scheme://video?url=" + VIDEO);
        assertEquals(VIDEO, started(VideoPlayerActivity.class).getStringExtra("url"));
    }
}

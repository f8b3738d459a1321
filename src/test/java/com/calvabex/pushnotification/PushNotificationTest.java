/*
 * Tests incoming push messages end to end under Robolectric. A RemoteMessage is handed to
 * MyFirebaseMessagingService, and the notification it posts is read back from the shadow
 * NotificationManager. Firing that notification's content intent must start SplashScreenActivity
 * with the PushNotification flag and then the screen the push points to. Pushes are routed by
 * their data keys (whizAppDeepLink scheme links, whizStoryXmlUrl, whizurl). Other tests cover
 * pushes that post nothing, a config-topic message, and the sound switch choosing the channel.
 * setUp turns push, sound and vibration on so every test starts from full consent.
 */
package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class PushNotificationTest extends AppTestBase {
    private static final String BASE = "http://localhost:8089/";
    private static final String STORY = BASE + "story/story-101";

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
        // The user allowed push (consent dialog), sound and vibration
        WhizFCMInterface.setPushEnabled(app, true);
        WhizFCMInterface.setSoundEnabled(app, true);
        WhizFCMInterface.setVibrationEnabled(app, true);
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the FCM data map from alternating keys and values, e.g. data("title", "T", "message",
     * "M") gives {title=T, message=M}. A repeated key keeps its last value, and an odd number of
     * arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private void deliver(RemoteMessage msg) {
        // A fresh service is built for each delivery; create() runs its onCreate before
        // onMessageReceived is called directly on the test thread.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(msg);
    }

    /** Delivers a push as FCM would and returns the notification it posts. */
    private Notification push(String... kv) {
        deliver(new RemoteMessage.Builder("0@fcm.googleapis.com").setMessageId("m1").setData(data(kv)).build());
        // The wait is for exactly one notification, so a test must not have posted any before
        // calling push; the one returned is the first in the shadow's list.
        waitUntil("the notification", () -> shadowOf(nm()).getAllNotifications().size() == 1);
        return shadowOf(nm()).getAllNotifications().get(0);
    }

    /** Taps the notification: the receiver starts the splash, which routes the push; returns what it opens,
     *  checking its class. */
    private Intent tap(Notification n, Class<?> target) throws Exception {
        // Sending the content PendingIntent does what a tap on the notification does. The intent
        // it starts must be the splash screen carrying the PushNotification flag; start(splash)
        // then runs it so it can route onward to target.
        n.contentIntent.send();
        Intent splash = started(SplashScreenActivity.class);
        assertTrue(splash.getBooleanExtra("PushNotification", false));
        start(splash);
        return started(target);
    }

    @Test
    public void storyPushShowsTitleMessageAndPictureAndTapOpensTheStory() throws Exception {
        // The push carries a scheme link, title, message, sound and a whizMedia image that the
        // local feed serves as a 64 by 32 PNG. The EXTRA_PICTURE assertion therefore needs that
        // image fetched and attached to the notification.
        Notification n = push("whizAppDeepLink", "scheme://content?sectionId=10&url=" + STORY,
                "title", "Bridge closed", "message", "River Road bridge closed", "sound", "default",
                "whizMedia", BASE + "media/bridge.png?w=64&h=32");
        assertEquals("Bridge closed", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("River Road bridge closed", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("big picture", n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // With sound on (from setUp), the notification goes to the channel named by
        // notificationChannelName; the last test shows the other channel when sound is off.
        assertEquals(app.getString(R.string.notificationChannelName), n.getChannelId());

        Intent story = tap(n, StoryViewActivity.class);
        // A story opened from a push must carry isLaunchedFromUA set to true, and the opened story
        // must match the link's url parameter.
        assertTrue(story.getBooleanExtra("isLaunchedFromUA", false));
        assertEquals(STORY, openedStory(story).getUri());
        // the notification is gone once opened
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }

    @Test
    public void sectionPushOpensTheSection() throws Exception {
        Intent front = tap(push("whizAppDeepLink", "scheme://section?id=12", "message", "Playoffs tonight"), SectionFrontActivity.class);
        // id=12 in the link must reach SectionFrontActivity as the int extra SectionId. The
        // default 0 is what the assertion would read if the extra were missing. The
        // PushNotification flag must be carried along as well.
        assertEquals(12, front.getIntExtra("SectionId", 0));
        assertTrue(front.getBooleanExtra("PushNotification", false));
    }

    @Test
    public void singleStoryXmlPushFetchesTheStoryAndTapOpensIt() throws Exception {
        // whizStoryXmlUrl points at the feed's single-story RSS for story-102. The story view must
        // receive both the URL and the parsed item under StoryFromPush. The expected title comes
        // from the feed data, not from the push's message "Library hours".
        String xml = BASE + "feed/story/story-102";
        Intent story = tap(push("whizStoryXmlUrl", xml, "message", "Library hours"), StoryViewActivity.class);
        assertEquals(xml, story.getStringExtra("whizStoryXmlUrl"));
        ContentTable.ContentItem item = (ContentTable.ContentItem) story.getSerializableExtra("StoryFromPush");
        assertEquals("School board approves new library hours", item.getTitle());
    }

    @Test
    public void videoPushOpensThePlayer() throws Exception {
        String video = BASE + "media/clip.mp4?sec=5";
        // A video link in the push must open the player with the whole media address, query sec=5
        // included, in its url extra.
        Intent player = tap(push("whizAppDeepLink", "scheme://video?url=" + video, "message", "Watch"), VideoPlayerActivity.class);
        assertEquals(video, player.getStringExtra("url"));
    }

    @Test
    public void webUrlPushOpensThePage() throws Exception {
        String page = BASE + "pages/about";
        // A plain whizurl push opens the web view on that address, passed in the WebKitUrl extra.
        Intent web = tap(push("whizurl", page, "message", "About us"), WebkitActivity.class);
        assertEquals(page, web.getStringExtra("WebKitUrl"));
    }

    @Test
    public void pushWithoutMessageOrWithPushOffPostsNothing() throws Exception {
        // Two cases in one test. First comes a push with a title but no message. Then, after push
        // is switched off, comes one with a message. Neither may post a notification.
        deliver(new RemoteMessage.Builder("0@fcm.googleapis.com").setData(data("whizurl", STORY, "title", "T")).build());
        WhizFCMInterface.setPushEnabled(app, false);
        deliver(new RemoteMessage.Builder("0@fcm.googleapis.com").setData(data("whizurl", STORY, "message", "M")).build());
        // No notification is expected, so there is nothing to poll for; the fixed sleep means a
        // notification posted late by either delivery would still be counted.
        Thread.sleep(1500);
        waitUntil("idle", () -> true);
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }

    @Test
    public void configTopicMessageRefreshesRemoteConfigAndPostsNothing() throws Exception {
        // BaseUrl is first set to a wrong value, so the assertion below passes only if the config
        // message made RemoteConfig load the setting again; the expected value is the feed's base
        // address.
        setRemoteConfig("BaseUrl", "stale");
        Bundle b = new Bundle();
        // Built from a Bundle so that the from key can carry the /topics/UPDATE_CONFIG path; even
        // with a message present, the test expects no notification.
        b.putString("from", "/topics/UPDATE_CONFIG");
        b.putString("message", "config changed");
        deliver(new RemoteMessage(b));
        assertEquals(BASE, RemoteConfig.getString("BaseUrl"));
        Thread.sleep(500);
        waitUntil("idle", () -> true);
        assertEquals(0, shadowOf(nm()).getAllNotifications().size());
    }

    @Test
    public void soundSwitchInSettingsPicksTheSilentChannel() {
        // A bare FragmentActivity hosts the settings fragment, so no app activity starts up.
        // commitNow adds the fragment synchronously, which makes getView usable on the next line.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NotificationSettingsFragment settings = new NotificationSettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        Switch sound = settings.getView().findViewById(R.id.soundSwitch);
        // The sound switch must start checked and enabled because setUp turned both push and sound
        // on.
        assertTrue(sound.isChecked() && sound.isEnabled());
        sound.performClick();
        assertFalse(WhizFCMInterface.isSoundEnabled(app));
        // Once sound is switched off, even a push asking for sound "default" must go to the
        // channel named notificationChannelDND instead of notificationChannelName.
        assertEquals(app.getString(R.string.notificationChannelDND),
                push("whizurl", STORY, "message", "quiet", "sound", "default").getChannelId());
    }
}

/*
 * Checks which FCM topic operations the app requests, reading FirebaseMessaging's pending queue by
 * reflection. Each test records mark, the queue length before the step under test. opsUntil then
 * waits for the wanted entry past mark and returns everything added since, minus the UPDATE_CONFIG
 * topic. The tests produce operations through a new token, publication config changes to the push
 * tags, FCMTopicManager calls, the notification settings switches and the first-run consent
 * dialog.
 */
package com.calvabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** Topic subscriptions go to FirebaseMessaging, which queues each one ("S!topic", "U!topic") until Google
 *  confirms it; Google cannot be reached here, so the queue shows what the app asked for. */
public class PushTopicsTest extends AppTestBase {
    private Context app;
    /**
     * Queue length before the step being checked; tests move it just before each step so that
     * opsUntil compares only that step's operations.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
        // Taken in setUp so operations already queued when the test starts are not counted.
        mark = topicOps().size();
    }

    /**
     * Reads the queue through private members of TopicsStore: the static weak reference to the
     * store, the store's operation queue, and that queue's internalQueue collection. Each entry is
     * turned into its string form, such as S!sports or U!weather. The fields are looked up by
     * name, so getDeclaredField throws NoSuchFieldException if the Firebase Messaging library on
     * the class path names them differently.
     */
    private static List<String> topicOps() throws Exception {
        waitUntil("queued topic operations", () -> true);
        Class<?> store = Class.forName("com.google.firebase.messaging.TopicsStore");
        Object s = ((WeakReference<?>) field(store, "topicsStoreWeakReference").get(null));
        // The static field holds a WeakReference whose referent is itself a WeakReference, so the
        // store is unwrapped twice; a null at either level gives an empty list.
        s = s == null ? null : ((WeakReference<?>) s).get();
        if (s == null) return new ArrayList<>();
        Object queue = field(store, "topicOperationsQueue").get(s);
        Collection<?> ops = (Collection<?>) field(queue.getClass(), "internalQueue").get(queue);
        // The entries are copied while holding the collection's monitor, and the copy is returned
        // so callers never iterate the live queue.
        synchronized (ops) {
            List<String> out = new ArrayList<>();
            for (Object o : ops) out.add(String.valueOf(o));
            return out;
        }
    }

    /**
     * getDeclaredField finds private fields but searches only the given class, not its
     * superclasses; setAccessible lets the reads above get past private access.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The operations asked for since the test began (the config topic aside), once they include last. */
    private HashSet<String> opsUntil(String last) throws Exception {
        // One-element array so the polling lambda can hand back the last list it read.
        List<String>[] ops = new List[1];
        waitUntil(last, () -> {
            try {
                ops[0] = topicOps();
                // Math.min keeps subList in range while polling if the queue is shorter than mark;
                // the wait ends as soon as last appears after mark.
                return ops[0].subList(Math.min(mark, ops[0].size()), ops[0].size()).contains(last);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        HashSet<String> out = new HashSet<>(ops[0].subList(mark, ops[0].size()));
        // The config topic is removed so tests can compare whole sets, e.g. [S!UPDATE_CONFIG,
        // S!breaking] after mark gives {S!breaking}.
        out.removeIf(o -> o.endsWith("UPDATE_CONFIG"));
        return out;
    }

    private static HashSet<String> set(String... ops) {
        return new HashSet<>(Arrays.asList(ops));
    }

    @Test
    public void newTokenIsSavedAndTheConfigTopicSubscribed() throws Exception {
        // Counts the S!UPDATE_CONFIG entries before the new token, so the wait below needs one
        // more than that, not merely one that an earlier subscription may already have queued.
        int before = (int) topicOps().stream().filter("S!UPDATE_CONFIG"::equals).count();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-42");
        assertEquals("token-42", new UserPrefs(app).getPushToken());
        waitUntil("the config topic", () -> {
            try {
                return topicOps().stream().filter("S!UPDATE_CONFIG"::equals).count() > before;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void configPushTagsSubscribeDefaultTopicsAndFollowTheirChanges() throws Exception {
        NetworkHelper.getSections(app, true);
        // From the feed's config, the expected result is breaking, weather, all and all_android
        // subscribed and sports unsubscribed. Set comparison ignores order and duplicates, and the
        // wait ends once S!all_android appears.
        assertEquals(set("S!breaking", "U!sports", "S!weather", "S!all", "S!all_android"), opsUntil("S!all_android"));

        // The next config drops "weather" and adds a default "traffic" tag
        JSONObject config = publicationConfig();
        config.put("push_notification", new JSONObject().put("maxTags", 4).put("tags", new JSONArray()
                .put(new JSONObject().put("name", "Breaking News").put("tag", "breaking").put("default", "1"))
                .put(new JSONObject().put("name", "Sports").put("tag", "sports").put("default", "0"))
                .put(new JSONObject().put("name", "Traffic").put("tag", "traffic").put("default", "1"))));
        // mark is moved after the first round, so only this change's operations count. weather, no
        // longer listed, is unsubscribed and the new default traffic is subscribed. breaking and
        // sports are unchanged and queue nothing.
        mark = topicOps().size();
        AppConfig.readFromJson(config);
        assertEquals(set("U!weather", "S!traffic"), opsUntil("S!traffic"));
    }

    /** The publication config with these push tags, each given as "tag:default". */
    private static JSONObject configWithTags(String... tags) throws Exception {
        JSONArray list = new JSONArray();
        for (String t : tags)
            list.put(new JSONObject().put("name", t).put("tag", t.split(":")[0]).put("default", t.split(":")[1]));
        return publicationConfig().put("push_notification", new JSONObject().put("tags", list));
    }

    @Test
    public void configChangesWhilePushIsOffSubscribeNothingAndKeepTheSavedTopicsCurrent() throws Exception {
        NetworkHelper.getSections(app, true);
        FCMTopicManager.enablePush(false);
        mark = topicOps().size();
        AppConfig.readFromJson(configWithTags("breaking:1", "sports:0", "traffic:1"));
        // With push off, dropping weather still queues U!weather, but traffic, a new default, is
        // not subscribed.
        assertEquals(set("U!weather"), opsUntil("U!weather"));

        // the user's saved choices (sports on), then push off; the next config drops traffic, adds weather
        FCMTopicManager.enablePush(true);
        // Index 1 is taken to be sports, the second tag in the config; marking it userSelected and
        // saving while push is on records the user's choice.
        List<FCMTopicManager.Topic> topics = FCMTopicManager.getPushTopicList();
        topics.get(1).userSelected = true;
        FCMTopicManager.saveUserPushTopicPrefs(topics);
        FCMTopicManager.enablePush(false);
        mark = topicOps().size();
        AppConfig.readFromJson(configWithTags("breaking:1", "sports:0", "weather:1"));
        // Push is off again: the dropped traffic is unsubscribed, while the newly listed weather
        // is not subscribed yet.
        assertEquals(set("U!traffic"), opsUntil("U!traffic"));
        mark = topicOps().size();
        FCMTopicManager.enablePush(true);
        // Turning push back on subscribes the general topics, the current defaults breaking and
        // weather, and sports from the saved choice; traffic, already dropped, does not reappear.
        assertEquals(set("S!all", "S!all_android", "S!breaking", "S!sports", "S!weather"), opsUntil("S!weather"));
    }

    @Test
    public void notificationSettingsFollowTheUsersChoices() throws Exception {
        NetworkHelper.getSections(app, true);
        WhizFCMInterface.setPushEnabled(app, true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NotificationSettingsFragment settings = new NotificationSettingsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        LinearLayout topics = settings.getView().findViewById(R.id.topicList);
        // One switch per tag in the feed's config, three in all; the second is Sports, which
        // starts unchecked because its default is 0.
        assertEquals(3, topics.getChildCount());
        Switch sports = (Switch) topics.getChildAt(1);
        assertEquals("Sports", sports.getText().toString());
        assertFalse(sports.isChecked());

        mark = topicOps().size();
        sports.performClick();
        // A tap on Sports must both queue S!sports and save the choice as userSelected at index 1
        // of the stored topic prefs.
        assertTrue(opsUntil("S!sports").contains("S!sports"));
        JSONArray saved = new UserPrefs(app).getNotificationTopicsUserPrefs();
        assertEquals("sports", saved.getJSONObject(1).getString("tag"));
        assertTrue(saved.getJSONObject(1).getBoolean("userSelected"));

        // Turning the master push switch off must store the pushDisabled value and queue
        // unsubscribes for every topic, waiting on U!weather. It must also disable the topic
        // switches.
        mark = topicOps().size();
        ((Switch) settings.getView().findViewById(R.id.pushSwitch)).performClick();
        assertEquals(app.getResources().getInteger(R.integer.pushDisabled), new UserPrefs(app).getWhizPushEnabled());
        assertTrue(opsUntil("U!weather").containsAll(set("U!all", "U!all_android", "U!breaking", "U!sports")));
        assertFalse(sports.isEnabled());
    }

    @Test
    public void consentDialogAllowTurnsOnPushSoundVibrationAndDefaultTopics() throws Exception {
        launchSplashScreen();
        SectionFrontActivity front = start(started(SectionFrontActivity.class));
        // Advances the main looper 1.1 seconds of virtual time, after which the consent dialog is
        // expected to be showing under its class name as tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        DialogFragment consent = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag(PushNotificationConsentDialogFragment.class.getName());
        // mark is set just before Allow, the dialog's positive button, so opsUntil counts only the
        // subscriptions that follow from it.
        mark = topicOps().size();
        ((AlertDialog) consent.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog closed", () -> !consent.isAdded());

        UserPrefs prefs = new UserPrefs(app);
        int on = app.getResources().getInteger(R.integer.pushEnabled);
        assertEquals(on, prefs.getWhizPushEnabled());
        assertEquals(on, prefs.getWhizPushSoundEnabled());
        assertEquals(on, prefs.getWhizPushVibrationEnabled());
        // The first-time flag is expected to read 1, while the other three settings use the
        // pushEnabled resource value.
        assertEquals(1, prefs.getWhizPushEnabledFirstTime());
        assertTrue(opsUntil("S!weather").containsAll(set("S!all", "S!all_android", "S!breaking")));
        assertTrue(PushMessageHandler.isPushEnabled());
    }
}

/*
 * Runs the app's audio services under Robolectric the way Android would run them, so tests can
 * drive playback through taps, intents and notifications. Before each test, every MediaPlayer is
 * made to report a 30-second stream, each player's shadow is recorded in creation order, and
 * AudioService is created and bound to any bindService call for it. runServices then hands each
 * queued startService intent to its service, creating that service on first use. After each test
 * every created service is destroyed. The Bools map and the MediaPlayer provider and listener are
 * static, so the before step resets them for each test.
 */
package com.calvabex.audioplayer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvabex.AppTestBase;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Audio tests: the app's services run as Android would run them, every stream "plays" for 30 s. */
@Config(qualifiers = "w400dp-h1400dp")
public abstract class AudioTestBase extends AppTestBase {
    /**
     * The application that every shadow lookup and service start goes through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the fully qualified class name, as an intent's component gives it, so runServices
     * and service() find the same controller.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Includes players that never received a data source; lastPlayer skips those by scanning from
     * the end.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Resources whose bools a test sets, as a build with other values would have them. */
    @Implements(Resources.class)
    public static class Bools extends ShadowResources {
        /**
         * Static so a test can fill it before the activity reads its resources; runAudioServices
         * clears it so one test's values never reach the next.
         */
        static final Map<Integer, Boolean> VALUES = new HashMap<>();
        @RealObject Resources real;

        /**
         * A mapped id returns the test's value. Any other id falls through to the real Resources
         * method, so bools the test did not set keep their built values.
         */
        @Implementation
        protected boolean getBoolean(int id) {
            Boolean value = VALUES.get(id);
            return value != null ? value : reflector(Real.class, real).getBoolean(id);
        }

        /**
         * Calls Resources.getBoolean directly rather than through this shadow, which would
         * otherwise call itself again.
         */
        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    /**
     * The provider and listener are set before anything can create a player, so no player goes
     * unrecorded.
     */
    @Before
    public void runAudioServices() {
        Bools.VALUES.clear();
        // Duration 30000 ms and preparation delay 0, so prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        // Any bindService the app makes for AudioService receives this binder, taken from the
        // already created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    @After
    public void stopServices() {
        // Destroys every controller, including those runServices added, so each service's
        // onDestroy runs at the end of the test.
        services.values().forEach(ServiceController::destroy);
    }

    /** Starts the app with publication 1 and opens the section as a notification would. */
    SectionFrontActivity openSection(int sectionId) throws Exception {
        // The publication must be stored before the splash screen launches so the launch reads it.
        new UserPrefs(app).setCurrentPubId(1);
        launchSplashScreen();
        return start(started(SectionFrontActivity.class).putExtra("PushNotification", true).putExtra("SectionId", sectionId));
    }

    /** Android's part: each startService the app asked for reaches its service (created on first use). */
    void runServices() {
        Intent intent;
        // Loops until the queue is empty. A start that a service requests while handling a command
        // is queued too, and the same loop picks it up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // A component name that is not a loadable class fails the test with an
                    // AssertionError.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Every command is delivered with flags 0 and start id 1.
            services.get(name).withIntent(intent).startCommand(0, 1);
            // Lets main-looper work posted by this command finish before the next intent is
            // delivered.
            idle();
        }
    }

    Service service(Class<? extends Service> cls) {
        // A class that was never created yields null from the map, and the get() call then throws
        // a NullPointerException.
        return services.get(cls.getName()).get();
    }

    /** A button of the service's notification as the shade shows it. */
    View notificationButton(Class<? extends Service> cls, int id) {
        Notification n = shadowOf(service(cls)).getLastForegroundNotification();
        // Inflates a fresh copy of the last foreground notification's remote views into a new
        // parent on each call, so the returned button reflects that notification.
        return n.contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    /** Players made from now on answer a call in a wrong state as a device does: an error, or an exception. */
    void playersAsOnADevice() {
        // Replaces the base listener but still records each shadow, so lastPlayer keeps working.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(shadow);
        });
    }

    /** The last player given a stream (LiveAudioService also creates bare ones). */
    ShadowMediaPlayer lastPlayer() {
        // For example, with players [A given a stream, B bare], the scan passes over B and returns
        // A.
        for (int i = players.size() - 1; i >= 0; i--) {
            if (players.get(i).getDataSource() != null) {
                return players.get(i);
            }
        }
        // Null when no player has received a stream, as happens when the paywall stops playback.
        return null;
    }

    /**
     * Depth-first and pre-order. A view that is not VISIBLE is skipped together with its whole
     * subtree. Matches are appended to out, which is also returned.
     */
    static List<View> find(View v, Predicate<View> p, List<View> out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (p.test(v)) {
                out.add(v);
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), p, out);
            }
        }
        return out;
    }

    static int icon(View v) {
        // Expects an ImageView and returns the resource id its drawable was created from.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }
}

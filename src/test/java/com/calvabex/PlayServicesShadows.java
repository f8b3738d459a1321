package com.calvabex;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Test-only stand-ins for Google Play services that this host lacks (use with @Config(shadows=...)). */
public class PlayServicesShadows {

    /** Analytics' app instance id never answers here; this answers as a device without the service. */
    @Implements(FirebaseAnalytics.class)
    public static class NoAnalyticsService {
        @Implementation
        public final Task<String> getAppInstanceId() {
            return Tasks.forException(new IllegalStateException("no measurement service"));
        }
    }

    /** The Play Store's update service: the library's own fake when a test sets one up, else the real
     *  library (which finds no Play Store here). */
    @Implements(AppUpdateManagerFactory.class)
    public static class PlayStoreUpdates {
        public static FakeAppUpdateManager store;

        @Implementation
        public static AppUpdateManager create(Context context) {
            return store != null ? store : reflector(Real.class).create(context);
        }

        @ForType(AppUpdateManagerFactory.class)
        interface Real {
            @Static
            @Direct
            AppUpdateManager create(Context context);
        }
    }
}

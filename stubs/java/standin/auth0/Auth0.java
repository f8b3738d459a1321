// Stand-in for the Auth0 sign-in service (its hosted login page and session check), which is not rebuilt.
// It refuses every sign-in and every session check; it keeps no session, so a logout always succeeds.
// Like the service, it answers on the main thread.
package standin.auth0;

import android.os.Handler;
import android.os.Looper;

public final class Auth0 {
    private Auth0() {
    }

    public static void login(Runnable onRefused) {
        new Handler(Looper.getMainLooper()).post(onRefused);
    }

    public static void checkSession(Runnable onRefused) {
        new Handler(Looper.getMainLooper()).post(onRefused);
    }

    public static void logout(Runnable onLoggedOut) {
        new Handler(Looper.getMainLooper()).post(onLoggedOut);
    }
}

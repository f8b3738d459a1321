// Stand-in for the Piano sign-in service (its hosted sign-in page), which is not rebuilt.
// It refuses every sign-in, on the main thread, and hands out no tokens.
package standin.piano;

import android.os.Handler;
import android.os.Looper;

public final class Piano {
    private Piano() {
    }

    public static void signIn(Runnable onRefused) {
        new Handler(Looper.getMainLooper()).post(onRefused);
    }
}

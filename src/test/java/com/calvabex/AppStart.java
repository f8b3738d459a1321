package com.calvabex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric as the app's host. It starts the launcher intent, lets the main looper
 * and the app's threads run, starts each activity the app asks for, and for each screen prints its title
 * and visible texts and saves a screenshot under target/screens/. Not a test: surefire's default includes
 * leave it out; run it with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    private static final long QUIET_MS = 8000;

    @Test
    public void start() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int n = 1; intent != null && n <= 10; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("\n== " + n + ". " + cls.getSimpleName() + " (" + intent + ")");
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            intent = runUntilNextActivity();
            show(activity, new File(screens, n + "-" + cls.getSimpleName() + ".png"));
        }
    }

    /** Runs the looper and the app's threads until the app asks for an activity, or it is quiet for a while. */
    private static Intent runUntilNextActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + QUIET_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = nextStarted();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void show(Activity activity, File png) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle());
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

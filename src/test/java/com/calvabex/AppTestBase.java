package com.calvabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import androidx.startup.InitializationProvider;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import feedserver.FeedServer;

/** Base of the tests: the feed stand-in runs on this machine, its HTTPS key is trusted, and the
 *  main looper and the app's own threads are left to run. */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

    /** Robolectric's runner, with one feed stand-in per JVM: its package is loaded outside the sandboxes
     *  (tests with other shadows get sandboxes of their own), so stop() and start() reach the running one. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("feedserver.")
                    .build();
        }
    }

    @BeforeClass
    public static void startFeedServer() throws Exception {
        Path keyStore;
        try (Socket running = new Socket("localhost", FeedServer.HTTP_PORT)) {
            // Started on its own, as the README's start command does: its key store is in target/.
            keyStore = Paths.get("target", "feed-server", "feed-server.p12");
        } catch (IOException notRunning) {
            FeedServer.start(Paths.get("stubs/feed-server/data"));
            keyStore = FeedServer.keyStorePath();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, FeedServer.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** The host's part at process start: Android creates the manifest's content providers (here
     *  androidx.startup's, which initialises WorkManager); Robolectric does not. */
    @Before
    public void createProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
    }

    /** The host's part at the end: a test's windows close with it. Robolectric keeps them open, and a later
     *  test's frames would lay out an old screen against that test's sections. */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
    }

    /** Runs the main looper until the condition holds (the app's threads run meanwhile); fails after 20 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app asked to start, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts what the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    /** Waits for the next activity the app asks to start and checks its class. */
    protected static Intent started(Class<?> expected) {
        Intent[] next = new Intent[1];
        waitUntil(expected.getSimpleName(), () -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The story a story pager intent opens: the item at its position in the list it carries. */
    @SuppressWarnings("unchecked")
    protected static ContentTable.ContentItem openedStory(Intent story) {
        List<ContentTable.ContentItem> list = (List<ContentTable.ContentItem>) story.getSerializableExtra("SECTION-CONTENT");
        return list.get(story.getIntExtra("ContentIdPosition", -1));
    }

    /** Drops what the app asked to start so far. */
    protected static void dropStarted() {
        while (nextStarted() != null) {
            // not looked at
        }
    }

    /** Starts the splash screen as the launcher does. */
    protected static ActivityController<SplashScreenActivity> launchSplashScreen() {
        Application app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SplashScreenActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Launches the app for the publication and starts the section front the splash asks for; drops what
     *  the section front itself started. */
    protected static SectionFrontActivity launchSectionFront(int pubId) throws Exception {
        new UserPrefs(RuntimeEnvironment.getApplication()).setCurrentPubId(pubId);
        launchSplashScreen();
        SectionFrontActivity front = start(started(SectionFrontActivity.class));
        dropStarted();
        return front;
    }

    /** Picks the section from the menu and waits for its list; returns the cell of row pos. */
    protected static View showSection(SectionFrontActivity front, long sectionId, int pos) {
        SectionSelectorFragment.loadSection(SectionHandler.getSection(sectionId), front);
        View[] cell = new View[1];
        waitUntil("row " + pos + " of section " + sectionId, () -> {
            ListView list = front.findViewById(android.R.id.list);
            return list != null && (cell[0] = list.findViewWithTag(pos)) != null;
        });
        return cell[0];
    }

    /** Opens the side menu and taps its item. */
    protected static void openMenuItem(SectionFrontActivity front, int itemId) {
        front.findViewById(R.id.sectionSelector_button).performClick();
        idle();
        front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView()
                .findViewById(itemId).performClick();
        idle();
    }

    /** Publication 1's config as the feed stand-in serves it, for a test to change and hand to AppConfig.readFromJson. */
    protected static JSONObject publicationConfig() throws Exception {
        try (InputStream in = new URL("http://localhost:8089/publication/1?limit=0").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("response").getJSONObject("config");
        }
    }

    /** Sets one remote-config value over the defaults, as a fetched config would; RemoteConfig.init() restores them. */
    @SuppressWarnings("unchecked")
    protected static void setRemoteConfig(String key, String value) throws Exception {
        RemoteConfig.getString(key); // loads the defaults first
        Field values = RemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(null)).put(key, value);
    }

    /** A tap on a link inside the WebView; returns whether the app took it over. */
    protected static boolean tapLink(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }
}

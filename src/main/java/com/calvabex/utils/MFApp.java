package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audioplayer.AudioService;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineManager;
import com.calvabex.presenter.Auth0LoginListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;

/**
 * The application: holds the process-wide context, tells phones from tablets and runs the
 * start-up work that no activity does (config, database, notification channels).
 */
public class MFApp extends Application {

    private static final String TAG = "MFApp";

    private static MFApp sInstance;
    private static boolean sAppStartAdFlag = true;

    public static boolean loadWSIWithOldValues = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Log.d(TAG, "onCreate()");

        // Firebase is set up from res/values/firebase.xml when nothing else did it.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.firebase_app_id))
                    .setApiKey(getString(R.string.firebase_api_key))
                    .setProjectId(getString(R.string.firebase_project_id))
                    .setGcmSenderId(getString(R.string.firebase_sender_id))
                    .build();
            FirebaseApp.initializeApp(this, options);
        }

        AppConfig.init();

        // An upgrade drops every table, so the cached config markers are reset to force a reload.
        Database.setDatabaseChangeListener(() -> {
            UserPrefs prefs = new UserPrefs(this);
            prefs.setCacheAvailable(false);
            prefs.setLastModified(0);
            prefs.setTimelineLastUpdated(0);
        });
        Database.initDatabase(this);

        WhizGoogleAnalytics.initCustomDimensions(this);
        CCPAHelper.setDefaultsForAppStart();

        FCMTopicManager.createDefaultChannel(this);
        FCMTopicManager.createCustomSoundChannel(this);
        FCMTopicManager.createDNDChannel(this);
        AudioService.createNotificationChannel(this);
        OfflineManager.createNotificationChannel(this);

        sAppStartAdFlag = true;
    }

    public static Context getContext() {
        return sInstance;
    }

    // Phone layouts are used below 600dp smallest width (tablet layouts are in layout-sw600dp).
    public static boolean isPhone() {
        return sInstance.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean is7InchTab() {
        return !isPhone() && sInstance.getResources().getConfiguration().smallestScreenWidthDp < 720;
    }

    /**
     * Sections the app adds to the feed's own: the reader's saved stories.
     */
    public static SectionHandler.NewsSection[] createSections() {
        SectionHandler.NewsSection saved = new SectionHandler.NewsSection();
        saved.mLabel = sInstance.getString(R.string.saved_stories);
        return new SectionHandler.NewsSection[]{saved};
    }

    // Drops the user's push topic choices, so the next config starts from its default topics.
    public static void resetPushTopicPrefs(Context context) {
        FCMTopicManager.unsubscribeAllTopics();
        new UserPrefs(context).setNotificationTopicsUserPrefs(null);
    }

    public static boolean getAppStartAdFlag() {
        return sAppStartAdFlag;
    }

    public static void setAppStartAdFlag(boolean flag) {
        sAppStartAdFlag = flag;
    }

    // Hooks for the section front's life cycle; this app has nothing to attach to them.
    public static void onCreateDefaultActivity() {
    }

    public static void onResumeDefaultActivity() {
    }

    public static void onPauseDefaultActivity() {
    }

    public static void onDestroyDefaultActivity() {
    }

    // App-pinned sections (type 12) come here: the saved stories open in the story pager as the saved
    // folder (type 4), which reads them from saved_content.
    public static void onSectionSelected(SectionHandler.NewsSection section) {
        ArrayList<ContentTable.ContentItem> saved = new ContentTable().getSavedContentList();
        if (saved == null || saved.isEmpty()) {
            Toast.makeText(sInstance, R.string.no_saved_stories, Toast.LENGTH_SHORT).show();
            return;
        }
        SectionHandler.NewsSection folder = new SectionHandler.NewsSection();
        folder.mSectionId = section.mSectionId;
        folder.mLabel = section.mLabel;
        folder.mSectionType = 4;
        StoryViewActivity.launchActivity(sInstance, folder, saved, 0);
    }

    public void baronSdkBeginStartup(SectionFrontActivity activity) {
        standin.baron.BaronWeather.beginStartup(activity);
    }

    public boolean baronSdkInitialize() {
        return standin.baron.BaronWeather.initialize(this);
    }

    public void baronSdkLaunchForecastActivity(Context context, String dfpCode) {
        standin.baron.BaronWeather.launchForecast(context, dfpCode);
    }

    public void baronSdkLaunchAlertsActivity(Context context) {
        standin.baron.BaronWeather.launchAlerts(context);
    }

    public void baronSdkLaunchMapActivity(Context context, String dfpCode) {
        standin.baron.BaronWeather.launchMap(context, dfpCode);
    }

    public void baronSdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        standin.baron.BaronWeather.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void doAuth0Login(Activity activity, Auth0LoginListener listener, boolean isLoggedIn) {
        standin.auth0.Auth0.login(listener::onLoginFailure);
    }

    public void doAuth0Logout(Activity activity, Auth0LoginListener listener) {
        standin.auth0.Auth0.logout(() -> {
            UserPrefs prefs = new UserPrefs(this);
            prefs.setAuth0LoggedInStatus(false);
            prefs.setAuth0AccessToken("");
            prefs.setAuth0UserEmailID("");
            prefs.setAuth0UserName("");
            prefs.setAuth0UserID("");
            listener.onLogoutSuccess();
        });
    }

    public void validateAuth0Credentials(Activity activity, Auth0LoginListener listener, boolean option) {
        standin.auth0.Auth0.checkSession(listener::onLoginFailure);
    }
}

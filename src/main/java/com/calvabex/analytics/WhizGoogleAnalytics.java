/*
 * Sends Google Analytics screen-view, event and social hits, each tagged with custom dimensions
 * for login state and subscriber status, plus optional content fields. startTracking creates a
 * primary tracker from either a bundled resource ID or the app config key. When the config
 * supplies a rollup key it also creates a second tracker, and both trackers are held in static
 * fields shared by every log method. initCustomDimensions reads three dimension indices from
 * resources and must run before logging. Each log method writes a log line, returns early while no
 * primary tracker exists, builds its hit and hands the map to send, which forwards it to both
 * trackers.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WhizGoogleAnalytics
{
    // Constants to store the index of the custom dimensions as set in your GA account
    private static final int LOGGED_IN = 2;
    private static final int SUBSCRIBER_STATUS = 3;
    private static final int PLATFORM = 10;
    private static final int CONTENT_TITLE = 11;
    private static final int CONTENT_GUID = 12;

    private static final String LOG_TAG = "WhizGAV";
    /**
     * Dimension indices loaded by initCustomDimensions; until that runs they hold Java's default
     * 0, so hits would be tagged with index 0 for these three fields.
     */
    private static int CATEGORY;
    private static int STORY_URL;
    private static int SEARCH_TERM;

    /**
     * Primary tracker; it is null until startTracking finds a usable ID, and every log method
     * treats null as tracking off and drops the hit. mTracker2 is the optional rollup tracker that
     * gets a copy of each hit.
     */
    private static Tracker mTracker;
    private static Tracker mTracker2;

    public static void initCustomDimensions(Context context)
    {
        CATEGORY = context.getResources().getInteger(R.integer.gaCategory);
        STORY_URL = context.getResources().getInteger(R.integer.gaStoryUrl);
        SEARCH_TERM = context.getResources().getInteger(R.integer.gaSearchTerm);
    }

    static void startTracking(Context context)
    {
        // Only the first successful call builds trackers; a call that found no usable ID leaves
        // mTracker null, so a later call can try again.
        if (mTracker != null) return;   //  De-dupe check.

        Log.i(LOG_TAG, "startTracking: "+context.getPackageName());

        String trackingId = null;
        String trackingId2 = null;
        // The hardcoded-ID branch never sets trackingId2, so no rollup tracker is made on that
        // path.
        if (context.getResources().getBoolean(R.bool.usehardcodedgaid))
        {
            trackingId = context.getString(R.string.ga_trackingId);
        }
        else
        {
            trackingId = AppConfig.getGoogleAnalyticsKey();
            trackingId2 = AppConfig.getGoogleAnalyticsKeyRollup();
        }

        // Rejects null, empty and the literal text "null" in any letter case, so a config value of
        // "NULL" leaves tracking off.
        if (trackingId != null && trackingId.length() > 0
            && !trackingId.equalsIgnoreCase("null"))
        {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            mTracker = ga.newTracker(trackingId);

            // The rollup tracker shares the same GoogleAnalytics instance and is only created
            // alongside a valid primary tracker.
            if (!StringUtils.isEmpty(trackingId2))
            {
                mTracker2 = ga.newTracker(trackingId2);
            }
        }
    }

    public static String getClientId()
    {
        // Reads the client ID field from the primary tracker, or returns null before tracking has
        // started.
        return mTracker != null ? mTracker.get("&cid") : null;
    }

    private static String isLoggedIn()
    {
        // Dimension values are the strings "True" or "False", because custom dimensions carry
        // text.
        return TextUtils.isEmpty(LoginManager.getLoggedInUserName()) ? "False" : "True";
    }

    private static String isSubscriber()
    {
        return AnalyticsData.isSubscriber() ? "True" : "False";
    }

    /**
     * Precondition: mTracker is non-null, which every caller checks before building the map. Each
     * key and value is logged first, then the same map goes to the primary tracker and, if
     * present, the rollup tracker.
     */
    private static void send(Map<String, String> map)
    {
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            Log.i(LOG_TAG, "Key: \"" + entry.getKey() + "\" Value: \"" + entry.getValue() + "\"");
        }
        mTracker.send(map);
        if (mTracker2 != null) mTracker2.send(map);
    }

    public static void logScreenView(String p_PageTitle, String category, String searchTerm, String storyUrl)
    {
        Log.i(LOG_TAG, "logPageView('"+p_PageTitle+"')");
        if (mTracker == null) return;

        // The screen name is set on the tracker itself, so it also stays attached to later hits
        // from this tracker until it is changed.
        mTracker.setScreenName(p_PageTitle);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        // Optional dimensions are added only when non-null; login, subscriber and platform are
        // always set.
        if (category != null) builder.setCustomDimension(CATEGORY, category);
        if (searchTerm != null) builder.setCustomDimension(SEARCH_TERM, searchTerm);
        if (storyUrl != null) builder.setCustomDimension(STORY_URL, storyUrl);

        builder.setCustomDimension(LOGGED_IN, isLoggedIn());
        builder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        builder.setCustomDimension(PLATFORM, "Android");

        send(builder.build());
    }


    public static void logEvent(String category, String action, String label)
    {
        Log.i(LOG_TAG, "logEvent('"+category+"', '"+action+"', '"+label+"')");
        if (mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());

        send(builder.build());
    }

    /**
     * sectionName goes into the CATEGORY custom dimension, which is separate from the event
     * category argument.
     */
    public static void logEvent(String category, String action, String label, String sectionName, String storyUrl, String searchTerm)
    {
        Log.i(LOG_TAG, "logEvent('"+category+"', '"+action+"', '"+label+"')");
        if (mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (sectionName != null) builder.setCustomDimension(CATEGORY, sectionName);
        if (storyUrl != null) builder.setCustomDimension(STORY_URL, storyUrl);
        if (searchTerm != null) builder.setCustomDimension(SEARCH_TERM, searchTerm);

        send(builder.build());
    }

    public static void logSectionVideoEvent(String label, String sectionName, String storyUrl, String contentTitle, String contentGuid)
    {
        Log.d(LOG_TAG, "logEvent('Video Interactions', 'Section Video Played', '" + label + "')");
        if (mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Video Interactions")
                .setAction("Section Video Played")
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (sectionName != null) builder.setCustomDimension(CATEGORY, sectionName);
        if (storyUrl != null) builder.setCustomDimension(STORY_URL, storyUrl);
        if (contentTitle != null) builder.setCustomDimension(CONTENT_TITLE, contentTitle);
        if (contentGuid != null) builder.setCustomDimension(CONTENT_GUID, contentGuid);

        send(builder.build());
    }

    public static void logArticleVideoEvent(boolean isAutoStart, String label, String sectionName, String storyUrl, String contentTitle, String contentGuid)
    {
        // For example, isAutoStart true gives the action "Article Video Played + With Autoplay",
        // and false gives plain "Article Video Played".
        String action = "Article Video Played" + (isAutoStart ? " + With Autoplay" : "");
        Log.i(LOG_TAG, "logEvent('Video Interactions', 'Article Video Played', '" + label + "')");
        if (mTracker == null) return;

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory("Video Interactions")
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (sectionName != null) builder.setCustomDimension(CATEGORY, sectionName);
        if (storyUrl != null) builder.setCustomDimension(STORY_URL, storyUrl);
        if (contentTitle != null) builder.setCustomDimension(CONTENT_TITLE, contentTitle);
        if (contentGuid != null) builder.setCustomDimension(CONTENT_GUID, contentGuid);

        send(builder.build());
    }

    public static void logSocialEvent(String network, String target, String sectionName, String searchTerm)
    {
        Log.i(LOG_TAG, "logEvent('"+network+"', '"+target+"')");
        if (mTracker == null) return;

        // Social hits always use the action "Share"; network and target come from the caller.
        HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
                .setNetwork(network)
                .setAction("Share")
                .setTarget(target)
                .setCustomDimension(LOGGED_IN, isLoggedIn())
                .setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
        if (sectionName != null) builder.setCustomDimension(CATEGORY, sectionName);
        if (searchTerm != null) builder.setCustomDimension(SEARCH_TERM, searchTerm);

        send(builder.build());
    }

}

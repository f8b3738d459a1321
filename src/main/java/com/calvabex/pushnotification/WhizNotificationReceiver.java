package com.calvabex.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.utils.Utils;

/**
 * Receives the tap on a push notification (action "<package>.WHIZ_PUSH_OPENED", built by
 * PushMessageHandler), reports it to the push's "opened" URL and hands the push to
 * SplashScreenActivity, which cancels the notification and routes the push.
 */
public class WhizNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logPush("WhizNotificationReceiver.onReceive()");

        String messageId = intent.getStringExtra("messageId");
        Analytics.logEvent("Notification", "Opened", messageId);
        WhizGoogleAnalytics.logEvent("Notification", "Opened", messageId);
        PushAnalyticsWhiz.logPushAnalytics(intent.getStringExtra("analyticsUrl"));

        Intent splashIntent = new Intent(context, SplashScreenActivity.class);
        splashIntent.putExtras(intent);
        splashIntent.putExtra("PushNotification", true);
        // A single-story push carries its XML URL as WhizStoryUrl; Splash reads it as whizStoryXmlUrl.
        if (intent.getIntExtra("PushType", 1) == 3) {
            splashIntent.putExtra(StoryViewActivity.KEY_PUSH_STORY_XML_URL, intent.getStringExtra("WhizStoryUrl"));
        }
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(splashIntent);
    }
}

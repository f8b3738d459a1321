/*
 * Handles Firebase Cloud Messaging events. On each new token it subscribes to the UPDATE_CONFIG
 * topic and stores the token in user preferences. On each message it first sends topic messages to
 * a remote config reload, then drops the rest if the user turned push off, and otherwise passes
 * data payloads to PushMessageHandler to build a notification.
 */
package com.dorvanix.whizfcmlib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The subscription is requested again with every new token.
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");

        Log.d(TAG, "onNewToken() " + token);
        new UserPrefs(this).setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived()");

        String from = remoteMessage.getFrom();
        // Topic messages carry the topic name in their sender; this check comes before the
        // push-enabled check, so config reloads still happen when push is off.
        if( from != null && from.contains("UPDATE_CONFIG")) {
            RemoteConfig.init();
            return;
        }

        if(PushMessageHandler.isPushEnabled() == false) {
            Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived(DATA): " + remoteMessage.getData());

            try {
                // Errors are caught and printed so one bad message does not end message handling.
                PushMessageHandler.sendNotification(getApplicationContext(), remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "onMessageReceived(NOTIFICATION) " + remoteMessage.getNotification().getBody());
        }
    }
}

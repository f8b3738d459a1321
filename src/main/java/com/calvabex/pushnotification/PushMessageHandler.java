/*
 * Turns an incoming Firebase data message into a system notification. sendNotification starts a
 * worker thread that calls readPushData, which copies the message's data keys into a PushData,
 * logs analytics and classifies the tap target. downloadStoryImage then loads an optional image
 * with Glide and hands the bitmap, or null, to showNotificationV24Native. That method picks a
 * channel and style from the sound preference and the image. It attaches a broadcast PendingIntent
 * to WhizNotificationReceiver carrying the PushData fields, so the tap itself is handled
 * elsewhere; each message travels in its own PushData.
 */
package com.calvabex.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

public class PushMessageHandler {

    private final String LOG_TAG = this.getClass().getSimpleName();

    /**
     * Push counts as enabled only when the stored preference equals the pushEnabled resource
     * integer exactly.
     */
    public static boolean isPushEnabled() {
        UserPrefs prefs = new UserPrefs(MFApp.getContext());
        int pushEnabled = prefs.getWhizPushEnabled();
        int enabled = MFApp.getContext().getResources().getInteger(R.integer.pushEnabled);
        return (enabled == pushEnabled);
    }

    /**
     * Carries one parsed message to the notification and, as intent extras, to the receiver.
     * pushType codes set in this class: 1 when no target is found, 2 a story, 3 a single story
     * fetched from its own URL, 4 a section, 5 a video. sectionId 0 means no section.
     */
    public static class PushData implements Serializable {
        long timestamp;
        boolean mutable;
        String whizMediaUrl;        // image or video url
        String thumbnailUrl;        // video thumbnail url
        String storyUrl;            // url of story
        int sectionId = 0;
        String category;            // news/weather/sports etc.
        String sound;               // custom sound or default sound
        String msgId;               // message id for system notification
        String message;             // notification text
        String title;               // notification title
        String analyticsUrl_Received;
        String analyticsUrl_Opened;

        int pushType = 1;           // default push type
        ContentTable.ContentItem pushStory;
    }

    /**
     * A non-empty whizAppDeepLink takes priority over the whizStoryXmlUrl and whizurl keys, and
     * urlStoryStr records whichever URL was used so the Facebook event can carry it. Received
     * events are logged even for messages that later have no text and are not shown.
     */
    private static PushData readPushData(Context context, final RemoteMessage remoteMessage) {

        Utils.logPush("PushMessageHandler.readPushData()");

        Analytics.logEvent("Notification", "Received", remoteMessage.getMessageId());
        WhizGoogleAnalytics.logEvent("Notification", "Received", remoteMessage.getMessageId());

        PushData pushData = new PushData();

        String mutable = remoteMessage.getData().get("mutable-content");
        // Any positive integer sets mutable, e.g. "1" gives true and "0" false; a non-numeric
        // value throws NumberFormatException out of this method.
        if(!TextUtils.isEmpty(mutable)) {
            pushData.mutable = Integer.parseInt(mutable) > 0;
        }

        pushData.whizMediaUrl = remoteMessage.getData().get("whizMedia");
        // Without whizMedia the image URL falls back to the big_picture field of a JSON style
        // string; malformed JSON or a missing field is logged and leaves the URL null.
        if (pushData.whizMediaUrl == null) {
            final String urbanAirshipStyle = remoteMessage.getData().get("com.urbanairship.style");
            if (urbanAirshipStyle != null && urbanAirshipStyle.length() > 0) {
                try {
                    final JSONObject styleJson = new JSONObject(urbanAirshipStyle);
                    pushData.whizMediaUrl = styleJson.getString("big_picture");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String urlStoryStr = null;
        String deepLink = remoteMessage.getData().get("whizAppDeepLink");
        boolean isDeepLink = !TextUtils.isEmpty(deepLink);
        String strSectionId = null;
        // Deep links are classified by URI authority: authority section with id=12 gives pushType
        // 4 and sectionId 12, while an unknown authority keeps pushType 1 but still takes the url
        // parameter as storyUrl.
        if(isDeepLink) {
            urlStoryStr = deepLink;
            Uri uriDeepLink = Uri.parse(deepLink);
            try {
                pushData.storyUrl = uriDeepLink.getQueryParameter("url");
            } catch(Exception e) { e.printStackTrace(); }
            String authority = uriDeepLink.getAuthority();
            if(authority != null) {
                if (authority.equalsIgnoreCase("content")) {
                    pushData.pushType = 2;  // story
                    strSectionId = uriDeepLink.getQueryParameter("sectionId");

                } else if (authority.equalsIgnoreCase("section")) {
                    pushData.pushType = 4;  // section
                    strSectionId = uriDeepLink.getQueryParameter("id");

                } else if (authority.equalsIgnoreCase("video")) {
                    pushData.pushType = 5;  // video
                }
            }
            // A section id that is not an integer throws here. A missing id, or one that parses to
            // 0, falls back to the first list section when one exists.
            if(TextUtils.isEmpty(strSectionId) == false)
                pushData.sectionId = Integer.parseInt(strSectionId);
            if(pushData.sectionId == 0) {
                SectionHandler.NewsSection firstSection = SectionHandler.getFirstListSection();
                if(firstSection != null)
                    pushData.sectionId = firstSection.mSectionId;
            }

        } else {
            pushData.storyUrl = remoteMessage.getData().get("whizStoryXmlUrl");
            if (TextUtils.isEmpty(pushData.storyUrl) == false) {
                urlStoryStr = pushData.storyUrl;
                pushData.pushType = 3;  // single story

                // get the push story as item
                SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(context, pushData.storyUrl);
                // The fetched item reaches the receiver as the StoryFromPush extra.
                pushData.pushStory = NetworkHelper.getSingleStoryPushContent(context, section);

            } else {
                pushData.storyUrl = remoteMessage.getData().get("whizurl");
                if (TextUtils.isEmpty(pushData.storyUrl) == false) {
                    urlStoryStr = pushData.storyUrl;
                    pushData.pushType = 2;  // story
                } else {
                    urlStoryStr = null;
                }
            }
            // Only deep links supply a section; every other message carries sectionId 0.
            pushData.sectionId = 0;
        }

        pushData.msgId = remoteMessage.getMessageId();
        pushData.sound = remoteMessage.getData().get("sound");
        pushData.title = remoteMessage.getData().get("title");

        String urbanAirshipMessageTag = MFApp.getContext().getResources().getString(R.string.pushMessageTagName);
        pushData.message = remoteMessage.getData().get(urbanAirshipMessageTag);
        pushData.analyticsUrl_Received = remoteMessage.getData().get("receivedUrl");
        pushData.analyticsUrl_Opened = remoteMessage.getData().get("openedUrl");
        pushData.category = remoteMessage.getData().get("category");
        // Send time in milliseconds, later the notification's timestamp and, truncated, its id.
        pushData.timestamp = remoteMessage.getSentTime();

        logPushData(pushData);

        // log for facebook analytics
        if(TextUtils.isEmpty(urlStoryStr)) {
            FBAnalytics.logEvent("NotificationReceived");
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationReceived")
                    .add(FBAnalytics.Param.CONTENT_URL, urlStoryStr)
                    .build());
        }

        // Push analytics
        PushAnalyticsWhiz.logPushAnalytics(pushData.analyticsUrl_Received);

        return pushData;
    }

    /**
     * The catch keeps a logging failure from aborting readPushData.
     */
    private static void logPushData(PushData pushData) {
        try {
            Utils.logPush("PushMessageHandler.logPushData - mutable = " + pushData.mutable);
            Utils.logPush("PushMessageHandler.logPushData - timestamp = " + pushData.timestamp);
            Utils.logPush("PushMessageHandler.logPushData - whizMediaUrl = " + pushData.whizMediaUrl);
            Utils.logPush("PushMessageHandler.logPushData - thumbnailUrl = " + pushData.thumbnailUrl);
            Utils.logPush("PushMessageHandler.logPushData - storyUrl = " + pushData.storyUrl);
            Utils.logPush("PushMessageHandler.logPushData - sectionId = " + pushData.sectionId);
            Utils.logPush("PushMessageHandler.logPushData - category = " + pushData.category);
            Utils.logPush("PushMessageHandler.logPushData - sound = " + pushData.sound);
            Utils.logPush("PushMessageHandler.logPushData - msgId = " + pushData.msgId);
            Utils.logPush("PushMessageHandler.logPushData - message = " + pushData.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * @method downloadStoryImage
     *
     * @description download bitmap image from url and call showNotification
     */
    private static void downloadStoryImage(Context context, PushData data) {

        // A thumbnail is used only when whizMediaUrl is also set, and then the notification gets a
        // play button; with whizMedia set and no thumbnail, whizMedia itself is loaded with
        // doVideo false.
        boolean doVideo = false;
        String mediaUrl = null;
        if(TextUtils.isEmpty(data.whizMediaUrl) == false) {
            if(TextUtils.isEmpty(data.thumbnailUrl) == false) {
                doVideo = true;
                mediaUrl = data.thumbnailUrl;
            } else {
                mediaUrl = data.whizMediaUrl;
            }
        }

        if (mediaUrl != null && mediaUrl.length() > 0) {
            final boolean finalDoVideo = doVideo;
            Glide.with(context)
                    .asBitmap()
                    .load(mediaUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showNotificationV24Native(context, data, resource, finalDoVideo);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // A failed download still posts the notification, text-only, so a bad
                            // image URL does not drop the message.
                            showNotificationV24Native(context, data, null, finalDoVideo);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });

        } else {
            showNotificationV24Native(context, data, null, false);
        }
    }

    /*
     * @method showNotificationV24Native
     *
     * @description show push notification with image
     */
    private static void showNotificationV24Native(Context context, PushData data, Bitmap imgBitmap, boolean doVideo) {
        Utils.logPush("PushMessageHandler.showNotificationV24Native()");

        // Zero or less means no send time, so the current time is used.
        long when;
        if(data.timestamp > 0) {
            when = data.timestamp;
        } else {
            when =  System.currentTimeMillis();
        }

        final String packageName = context.getPackageName();
        String channelId;
        // With sound off, or no sound key, the DND channel is used; with customNotificationSound
        // on and a sound other than "default", e.g. "chime", the custom-sound channel; otherwise,
        // including "default", the default channel. From Android O the channel decides the sound.
        if(WhizFCMInterface.isSoundEnabled(context)) {
            if (TextUtils.isEmpty(data.sound)) {
                // DND
                channelId = context.getString(R.string.notificationChannelDND);
            } else if (context.getResources().getBoolean(R.bool.customNotificationSound) &&
                    (data.sound.equalsIgnoreCase("default") == false)) {
                // Custom Sound
                channelId = context.getString(R.string.notifCustomSoundChannelId);
            } else {
                // Default Sound
                channelId = context.getString(R.string.notificationChannelName);
            }
        } else {
            channelId = context.getString(R.string.notificationChannelDND);
        }

        // setGroup with the package name bundles all of this app's push notifications together.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentText(data.message)
                .setGroup(packageName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setShowWhen(true)
                .setWhen(when);

        if (TextUtils.isEmpty(data.title) == false) {
            mBuilder.setContentTitle(data.title);
        }

        boolean customSoundSet = false;
        // Below Android O channels do not exist, so the custom raw sound is set directly under the
        // same conditions that choose the custom channel above.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(TextUtils.isEmpty(data.sound) == false) {
                if(WhizFCMInterface.isSoundEnabled(context)) {
                    if (context.getResources().getBoolean(R.bool.customNotificationSound) &&
                            (data.sound.equalsIgnoreCase("default") == false)) {
                        mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
                        customSoundSet = true;
                    }
                }
            }
        }

        // No image shows the full text as expandable big text; with an image it is the collapsed
        // large icon and the expanded big picture, where bigLargeIcon(null) hides the large icon.
        if (imgBitmap == null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(data.message);
            mBuilder.setStyle(bigTextStyle);

        } else {
            mBuilder.setLargeIcon(imgBitmap);

            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(imgBitmap)
                    .bigLargeIcon((Bitmap) null);
            mBuilder.setStyle(bigPictureStyle);
        }

        // The cast keeps only the low 32 bits of the millisecond time, so the id can be negative
        // and messages sent in the same millisecond share it. notify keys on tag plus id, so the
        // random UUID tag keeps each notification separate.
        int notificationId = (int) when;
        final String tag = UUID.randomUUID().toString();
        Utils.log("showNotification(" + notificationId + ", " + tag + ") ");

        // share pending intent for all buttons
        Intent childIntent = new Intent(context, WhizNotificationReceiver.class);
        // These extras are all the receiver learns of the message: target, section, type, text,
        // id, prefetched story and the openedUrl for analytics.
        childIntent.putExtra("WhizStoryUrl", data.storyUrl);
        childIntent.putExtra("SectionId", data.sectionId);
        childIntent.putExtra("PushType", data.pushType);
        childIntent.putExtra("message", data.message);
        childIntent.putExtra("title", data.title);
        childIntent.putExtra("messageId", data.msgId);

        // for media
        childIntent.putExtra("StoryFromPush", data.pushStory);
        childIntent.putExtra("analyticsUrl", data.analyticsUrl_Opened);

        childIntent.setAction(packageName + ".WHIZ_PUSH_OPENED");

        childIntent.putExtra("NotificationId", notificationId);
        childIntent.putExtra("NotificationTag", tag);
        // The notification id is the request code; FLAG_UPDATE_CURRENT replaces the extras of a
        // matching PendingIntent with the same code, so a repeated id carries the newest data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, childIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        // The play button reuses the content intent, so both send the same broadcast.
        if (doVideo) {
            // Add play button
            mBuilder.addAction(R.drawable.play_button, "PLAY VIDEO", pendingIntent);
        }

        Notification notification = mBuilder.build();
        // Unless the custom sound was set: sound off, or a null sound key, means silence; any
        // non-null key, even an empty one, adds the default sound.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if(customSoundSet == false) {
                if (WhizFCMInterface.isSoundEnabled(context)) {
                    if (data.sound == null) {
                        notification.sound = null;
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                } else {
                    notification.sound = null;
                }
            }

            if(WhizFCMInterface.isVibrationEnabled(context)) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Lights are always on below O, while vibration follows its own preference.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        // Notify
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(tag, notificationId, notification);
    }

    /**
     * Returns at once; reading, any single-story fetch and the image load run on a new thread.
     * Messages with empty text are read and logged but never shown.
     */
    public static void sendNotification(final Context context, final RemoteMessage remoteMessage) {

        new Thread() {
            public void run() {
                PushData data = readPushData(context, remoteMessage);
                if (TextUtils.isEmpty(data.message) == false) {
                    downloadStoryImage(context, data);
                }
            }
        }.start();

    }

}

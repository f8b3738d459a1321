/*
 * Shows and removes the tagged playback notification for the live audio stream and turns its
 * button taps back into LiveAudioService calls. showNotification builds a custom layout whose
 * play/pause, stop and body PendingIntents all broadcast back to this receiver, each with an
 * action made from the package name plus a fixed suffix. onReceive matches those same strings and
 * forwards play, pause and stop to the static LiveAudioService helpers. A body tap opens or
 * switches to the radio section and then re-posts the notification. The tag and id pair is shared
 * with removeNotification, so any call can replace or cancel what another posted.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

public class LiveAudioPlayerNotificationReceiver extends BroadcastReceiver
{
    /**
     * The same string as LiveAudioService.NOTIFICATION_TAG ("notificationTag-" + 2011), so
     * LiveAudioService.playAudio cancels this notification before it starts a stream.
     */
    private static final String notificationTag = "notificationTag-2011";
    /**
     * Notifications are keyed by tag and id together. LiveAudioService posts the same id with no
     * tag, so cancelling this pair never removes the service's notification.
     */
    private static final int notificationId = 2011;

    /**
     * Cancels by the same tag and id that showNotification posts under; a null context is only
     * logged.
     */
    public static void removeNotification(Context context)
    {
        if (context == null) {
            Utils.log("showNotification::removeNotification()::context is null");
            return;
        }
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null)
            notifManager.cancel(notificationTag, notificationId);
    }

    /**
     * The section must be non-null because its mLabel is read for the text and title. playerState
     * uses the service's codes: 2 preparing, 3 playing, 4 to 6 paused, completed or error.
     */
    public static void showNotification(Context context, int playerState, NewsSection section)
    {
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver::showNotification()::context is null");
            return;
        }
        Notification.Builder builder = new Notification.Builder(context);
        // Local-only keeps the notification from being bridged to other devices, and ongoing stops
        // the user from swiping it away.
        builder.setLocalOnly(true);
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));
        builder.setContentTitle(context.getResources().getString(R.string.appName));
        builder.setContentText(section.mLabel);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Channels exist only from Android O, where the builder needs one; older platforms skip
        // this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(context.getString(R.string.notificationChannelAudioPlayer));
        }

        //create custom view
        final RemoteViews notificationLayout = new RemoteViews(context.getPackageName(), R.layout.notif_audio_player);
        // Hidden by default and shown only in the preparing case below. Each call builds a fresh
        // RemoteViews, so no visibility from an earlier state carries over.
        notificationLayout.setViewVisibility(R.id.busyIcon, View.GONE);
        //show playPause buttons
        if (playerState > 0) {
            // States 0 and below skip this block, and state 1 or any code outside 2 to 6 matches
            // no case. Either way the buttons keep the layout's default visibility, with no
            // play/pause action set.
            final Intent playPauseIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
            //process playerState
            switch (playerState) {
                case 2: //preparing
                    notificationLayout.setViewVisibility(R.id.playPause, View.GONE);
                    notificationLayout.setViewVisibility(R.id.stopPlayback, View.GONE);
                    notificationLayout.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
                case 3: //playing
                    notificationLayout.setViewVisibility(R.id.playPause, View.VISIBLE);
                    notificationLayout.setViewVisibility(R.id.stopPlayback, View.VISIBLE);
                    playPauseIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PAUSE");
                    // All three button PendingIntents share request code 2011 but stay distinct
                    // because their actions differ. FLAG_UPDATE_CURRENT reuses an existing one and
                    // replaces its extras.
                    PendingIntent pauseIntent = PendingIntent.getBroadcast(context, notificationId, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationLayout.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_pause);
                    notificationLayout.setOnClickPendingIntent(R.id.playPause, pauseIntent);
                    break;
                case 4: //paused
                case 5: //completed
                case 6: //error
                    // Paused, completed and error all offer Play. The button visibility is left to
                    // the layout.
                    playPauseIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_PLAY");
                    PendingIntent playIntent = PendingIntent.getBroadcast(context, notificationId, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationLayout.setImageViewResource(R.id.playPause, android.R.drawable.ic_media_play);
                    notificationLayout.setOnClickPendingIntent(R.id.playPause, playIntent);
                break;
            }
        }

        //close intent
        final Intent stopPlaybackIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        // The stop action is wired up in every state, even while the preparing case hides the
        // button.
        stopPlaybackIntent.setAction(context.getPackageName() + ".LIVE_AUDIO_STOP");
        final PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, notificationId, stopPlaybackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationLayout.setOnClickPendingIntent(R.id.stopPlayback, closePendingIntent);
        notificationLayout.setTextViewText(R.id.audioTitle, section.mLabel);
        builder.setCustomContentView(notificationLayout);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        //open intent
        Intent openIntent = new Intent(context, LiveAudioPlayerNotificationReceiver.class);
        // The whole NewsSection travels as a serializable extra. onReceive reads it back under the
        // same "SectionId" key.
        openIntent.putExtra("SectionId", section)
                .setAction(context.getPackageName() + ".OPEN_RADIO_SECTION")
                .putExtra("NotificationId", notificationId)
                .putExtra("NotificationTag", notificationTag);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The OPEN_RADIO_SECTION branch
        // of onReceive posts the notification again, which creates a new one for the next tap.
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, notificationId,  openIntent, PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(openPendingIntent);

        Notification notification = builder.build();
        notification.when = Long.MAX_VALUE;
        // DEFAULT_SOUND, DEFAULT_VIBRATE and DEFAULT_LIGHTS share no bit, so ANDing with all three
        // in turn leaves defaults at 0. The notification then plays no sound, vibration or lights.
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            notifManager.notify(notificationTag, notificationId, notification);
        }
    }

    /**
     * Any exception, such as a missing section extra, is only printed, so a failed launch does not
     * stop onReceive from re-posting the notification.
     */
    private void launchAppInRadioSection(Context context, Intent intent)
    {
        try {
            NewsSection newsSection = (NewsSection) intent.getSerializableExtra("SectionId");
            // Zero means no activity of the app is counted as visible. A new task is then started
            // on the section, and otherwise the section is switched in place.
            final int visibilityCount = MFFragmentActivity.getVisibilityCount();
            //start app mainactivity in radio section
            if (visibilityCount == 0) {
                final Intent startIntent = new Intent(context, SectionFrontActivity.class); //set main activity
                startIntent.putExtra("SectionId", newsSection.mSectionId)
                        .putExtra("PushNotification", true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(startIntent);
            }
            else { //switch the visible app to the radio section
                SectionHandler.setCurrentSection(newsSection);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context == null) {
            Utils.log("LiveAudioPlayerNotificationReceiver.onReceive()::context is null");
            return;
        }
        // Actions that match none of the four package-prefixed strings are logged and ignored.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        Utils.log("LiveAudioPlayerNotificationReceiver.onReceive(" + action + ")");
        if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PLAY")) {
            // Passing no section makes LiveAudioService take its ACTION_PLAY branch, which resumes
            // the current stream. playAudio first checks the network and shows a toast instead
            // when offline.
            LiveAudioService.playAudio(context, null);
        }
        else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_PAUSE")) {
            LiveAudioService.pauseAudio(context);
        }
        else if (action.equals(context.getPackageName() + ".LIVE_AUDIO_STOP")) {
            LiveAudioService.closeAudio(context);
        }
        else if (action.equals(context.getPackageName() + ".OPEN_RADIO_SECTION")) {
            launchAppInRadioSection(context, intent);

            // Read again from the same extra, so a missing section here reaches showNotification
            // as null.
            NewsSection newsSection = (NewsSection) intent.getSerializableExtra("SectionId");
            // Re-posted with the stream's state, so play/pause keeps its icon and click action.
            showNotification(context, LiveAudioService.isPlaying() ? 3 : 4, newsSection);
        }
    }
}

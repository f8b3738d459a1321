/*
 * Plays one network audio stream in a started, foreground Service and keeps its notification and
 * listeners in step with a numeric player state. The static helpers send the service intents whose
 * action is the package name plus an ACTION_ constant, and onStartCommand strips the prefix and
 * dispatches. play() prepares asynchronously, and onPrepared starts playback. Every state change
 * runs updateNotification, which broadcasts ".PLAYER_STATE" and then sends ACTION_UPDATE back to
 * the service so the foreground notification is rebuilt from playerState. Audio focus pauses and
 * resumes playback through isPausedByUser, and closing, unbinding or destroying releases the
 * static MediaPlayer.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;

public class LiveAudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    //actions
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String ACTION_OPEN_RADIO_SECTION = "ACTION_OPEN_RADIO_SECTION";
    //notification
    private static final int NOTIFICATION_ID = 2011;
    /**
     * Evaluates to the same tag LiveAudioPlayerNotificationReceiver posts under. startForeground
     * here uses only the id, so the foreground notification is a separate entry from the tagged
     * one.
     */
    private static final String NOTIFICATION_TAG = "notificationTag-" + NOTIFICATION_ID;

    /**
     * Static so that the static isPlaying() can read it. destroyPlayer sets it to null, and
     * onStartCommand creates a new one on the next start.
     */
    private static MediaPlayer player;
    private NewsSection audioSection;
    private final IBinder audioBind = new AudioBinder();
    /**
     * Set by pause() and cleared by play(), resume() and a pause on a transient focus loss.
     * Regaining audio focus resumes only while this is false.
     */
    private boolean isPausedByUser = false;
    // 1 idle, 2 preparing, 3 playing, 4 paused, 5 completed, 6 error
    private int playerState = 1;

    /**
     * Does nothing but show a toast when offline. A null newsSection makes the service resume
     * instead of starting a new stream.
     */
    public static void playAudio(Context context, NewsSection newsSection)
    {
        if (isNetworkConnected(context)) {
            //cancel any playback notification still shown
            NotificationManager notificationManager = (NotificationManager) MFApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the receiver's tagged notification. The untagged foreground notification
            // posted by startForeground is not affected.
            notificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);

            final Intent intent = new Intent(context, LiveAudioService.class);
            // No separator is added, so a package "pkg" gives the action "pkgACTION_PLAY".
            // onStartCommand removes the package name to get back "ACTION_PLAY".
            intent.setAction(context.getPackageName() + ACTION_PLAY); //action
            intent.putExtra("AUDIO_SECTION", newsSection);
            //call onStartCommand(intent, flags, startId);
            context.startService(intent);
        }
    }

    public static void pauseAudio(Context context)
    {
        final Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_PAUSE); //action
        context.startService(intent);
    }

    public static void closeAudio(Context context)
    {
        final Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_CLOSE); //action
        context.startService(intent);
    }

    /**
     * Goes through startService so that the ACTION_UPDATE branch of onStartCommand rebuilds the
     * foreground notification when updateNotif is true and always rebroadcasts the state.
     */
    public static void updateButtonState(Context context, boolean updateNotif)
    {
        final Intent intent = new Intent(context, LiveAudioService.class);
        intent.setAction(context.getPackageName() + ACTION_UPDATE); //action
        intent.putExtra("updateNotification", updateNotif);
        context.startService(intent);
    }

    /**
     * False while no player exists, for example after destroyPlayer.
     */
    public static boolean isPlaying() {
        return (player != null) && (player.isPlaying() || player.isLooping());
    }

    private static boolean isNetworkConnected(Context context)
    {
        final boolean connected = NetworkHelper.isNetworkConnected(context, false);
        if (!connected) {
            showToast(context, context.getString(R.string.err_no_connection));
        }
        return connected;
    }
    /**
     * Posting to the main looper lets the toast be raised from any thread that calls the network
     * check.
     */
    private static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Broadcasting after destroyPlayer reports state 1 (idle) to listeners.
     */
    @Override
    public void onDestroy() {
        try {
            destroyPlayer();
            sendPlayerStateChangedBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void sendPlayerStateChangedBroadcast()
    {
        final Intent intent = new Intent(); //broadcast
        intent.setAction(getPackageName() + ".PLAYER_STATE");
        intent.putExtra("playerState", playerState);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        initPlayer();
    }

    /**
     * reset() returns the player to the idle state, so play() can call setDataSource again on a
     * reused player. The partial wake lock keeps the CPU running while the stream plays with the
     * screen off.
     */
    private void initPlayer() {
        try {
            playerState = 1;
            player.reset();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build();
            player.setAudioAttributes(attributes);

            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //called after service is started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The player is null here after an ACTION_CLOSE or onUnbind has released it.
        if (player == null) {
            player = new MediaPlayer();
            initPlayer();
        }

        boolean fSuccess = false;
        String action = null;
        NewsSection section = null;

        if (intent != null) {
            action = intent.getAction();
            section = (NewsSection) intent.getSerializableExtra("AUDIO_SECTION");
            // Handles a request for the section that is already loaded. A playing stream is left
            // alone, a paused one (4) is resumed, and any other state falls through to restart it
            // with play().
            if (section != null && audioSection != null && section.mSectionId == audioSection.mSectionId) {
                fSuccess = true;
                if (player.isPlaying() || player.isLooping()) {
                    return super.onStartCommand(intent, flags, startId);
                }
                else if (playerState == 4) {
                    resume();
                    startForeground(NOTIFICATION_ID, createNotification());
                }
                else {
                    fSuccess = false;
                }
            }
        }
        if (!fSuccess) {
            // A new section, or the same section in a state other than playing or paused, replaces
            // the stream and prepares it from scratch.
            if (section != null) { //start new playback
                audioSection = section;

                play();
                sendPlayerStateChangedBroadcast();
                startForeground(NOTIFICATION_ID, createNotification());
            }
            else if (action != null) {
                // Only reached without a section extra, for example from the notification buttons
                // or from playAudio(context, null). A null intent leaves both action and section
                // null, so nothing is done.
                action = action.replace(getPackageName(), "");
                switch (action)
                {
                    // The notification's open intent carries the section under "SectionId" rather
                    // than "AUDIO_SECTION", so it always arrives in this branch.
                    case ACTION_OPEN_RADIO_SECTION:
                        launchAppInRadioSection(this);
                        break;
                    case ACTION_CLOSE:
                        try {
                            destroyPlayer();
                            sendPlayerStateChangedBroadcast();
                            stopSelf();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        break;
                    case ACTION_PLAY:
                        // The notification is posted first with the old state, for example 4
                        // (paused). resume() then sets 3, and its updateNotification sends
                        // ACTION_UPDATE, which replaces the notification with the Pause button.
                        startForeground(NOTIFICATION_ID, createNotification());
                        resume();
                        break;
                    case ACTION_PAUSE:
                        startForeground(NOTIFICATION_ID, createNotification());
                        pause();
                        break;
                    case ACTION_UPDATE:
                        // The intent is non-null here because its action was read from it.
                        boolean updateNotif = intent.getBooleanExtra("updateNotification", false);
                        if (updateNotif) {
                            startForeground(NOTIFICATION_ID, createNotification());
                        }
                        sendPlayerStateChangedBroadcast();
                        break;
                }
            }
        }
        // Every path, including the early return for an already-playing stream, uses the base
        // class's start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return audioBind;
    }

    /**
     * Also resets playerState to 1 and gives up audio focus, so a later focus gain cannot resume a
     * released player. With no player it does nothing.
     */
    private void destroyPlayer()
    {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            playerState = 1;
            //remove AudioFocus
            abandonAudioFocus();
        }
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        destroyPlayer();
        return false;
    }

    //on media player prepared
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The check covers a player already released by destroyPlayer before preparation finished.
        if (player != null) {
            player.start();
            playerState = 3;
            updateNotification();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion ends the session: closeAudio sends ACTION_CLOSE, which releases the player,
        // broadcasts state 1 and stops the service.
        playerState = 5;
        updateNotification();
        closeAudio(this);
    }

    //error in playback
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so an error also ends in
        // closeAudio after state 6 is reported.
        playerState = 6;
        updateNotification();
        return false;
    }

    public void play()
    {
        if (isNetworkConnected(this)) {
            if (audioSection == null || player == null) {
                return;
            }
            //set data source
            try {
                // initPlayer sets playerState back to 1 before the new data source is set.
                initPlayer(); //reset player
                player.setDataSource(audioSection.mUrl);
                Log.d("LiveAudioService", "play() " + audioSection.mUrl);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a data source the player cannot be prepared: the error is shown instead.
                playerState = 6;
                updateNotification();
                return;
            }
            isPausedByUser = false;

            // Focus is requested before preparation, and the result of the request does not stop
            // playback from going ahead.
            getAudioFocus();
            //prepare player
            //start MediaPlayer is done in the method onPrepared()
            player.prepareAsync();
            // The state is set to 2 after prepareAsync returns, so the notification shows the busy
            // icon until onPrepared sets 3.
            playerState = 2;
            updateNotification();
        }
    }

    public void pause()
    {
        // A player that is not playing, including one still preparing, is left unchanged, and no
        // state update is sent.
        if (player != null && player.isPlaying()) {
            player.pause();
            isPausedByUser = true;
            playerState = 4;
            updateNotification();
        }
    }

    public void resume()
    {
        // When offline, a toast is shown and the state stays as it is.
        if (isNetworkConnected(this)) {
            // A preparing player (2) is left to onPrepared, which starts it.
            if (player != null && !player.isPlaying() && playerState != 2) {
                player.start();
                isPausedByUser = false;
                getAudioFocus();
                playerState = 3;
                updateNotification();
            }
        }
    }

    /**
     * A failed broadcast is only printed, so the notification refresh still runs. The refresh
     * happens later, when onStartCommand handles the ACTION_UPDATE intent.
     */
    private void updateNotification()
    {
        try {
            sendPlayerStateChangedBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateButtonState(this, true);
    }

    /**
     * Created once by getAudioFocus and kept until abandonAudioFocus sets it to null, so repeated
     * requests reuse the same listener.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private void getAudioFocus()
    {
        if (afChangeListener == null) {
            afChangeListener = focusChange -> {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Utils.log("getAudioFocus()", "loss transient");
                    // Not a user pause, so the focus gain resumes playback.
                    if (player != null && player.isPlaying()) {
                        pause();
                        isPausedByUser = false;
                    }
                    sendPlayerStateChangedBroadcast();
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Utils.log("getAudioFocus()", "gain");
                    if (!isPausedByUser) { //paused by framework
                        resume();
                        sendPlayerStateChangedBroadcast();
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    pause();
                    sendPlayerStateChangedBroadcast();
                    abandonAudioFocus();
                    Utils.log("getAudioFocus()", "lost");
                }
            };
        }
        final AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        //request audio focus and get result
        if (audioManager != null) {
            // The result is only logged, so playback goes on even when focus is not granted.
            int ret = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Utils.log("requestAudioFocus() result: " + ret);
        }
    }

    /**
     * Setting the listener to null makes the next getAudioFocus create and register a fresh one.
     */
    private void abandonAudioFocus()
    {
        if (afChangeListener != null) {
            final AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(afChangeListener);
            }
            afChangeListener = null;
        }
    }

    /**
     * Builds the notification from playerState and audioSection, with the same layout rules as
     * LiveAudioPlayerNotificationReceiver.showNotification but with PendingIntents that start this
     * service. A null audioSection shows an empty label.
     */
    private Notification createNotification()
    {
        Utils.log("createNotification()");

        Notification.Builder builder = new Notification.Builder(this);
        builder.setGroup(getPackageName());

        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        builder.setContentTitle(getResources().getString(R.string.appName));
        builder.setContentText(audioSection == null ? "" : audioSection.mLabel);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }

        //create content view
        final RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notif_audio_player);
        notificationLayout.setViewVisibility(R.id.busyIcon, View.GONE);
        //show playPause buttons
        if (playerState > 0) {
            Utils.log("createNotification(): " + playerState);
            final Intent playPauseIntent = new Intent(this, LiveAudioService.class);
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
                    playPauseIntent.setAction(getPackageName() + ACTION_PAUSE);
                    // Every PendingIntent here uses request code 0 with no flags. They stay
                    // distinct because their actions differ, and an existing matching one is
                    // reused as is.
                    PendingIntent pauseIntent = PendingIntent.getService(this, 0, playPauseIntent, 0);
                    notificationLayout.setImageViewResource(R.id.playPause, R.drawable.pause);
                    notificationLayout.setOnClickPendingIntent(R.id.playPause, pauseIntent);
                    break;
                case 4: //paused
                case 5: //completed
                case 6: //error
                    playPauseIntent.setAction(getPackageName() + ACTION_PLAY);
                    PendingIntent playIntent = PendingIntent.getService(this, 0, playPauseIntent, 0);
                    notificationLayout.setImageViewResource(R.id.playPause, R.drawable.play);
                    notificationLayout.setOnClickPendingIntent(R.id.playPause, playIntent);
                    break;
            }
        }

        //close intent
        final Intent stopPlaybackIntent = new Intent(this, LiveAudioService.class);
        stopPlaybackIntent.setAction(getPackageName() + ACTION_CLOSE);
        final PendingIntent closePendingIntent = PendingIntent.getService(this, 0, stopPlaybackIntent, 0);
        notificationLayout.setOnClickPendingIntent(R.id.stopPlayback, closePendingIntent);
        notificationLayout.setTextViewText(R.id.audioTitle, audioSection == null ? "" : audioSection.mLabel);
        builder.setCustomContentView(notificationLayout);

        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        //open intent
        Intent openIntent = new Intent(this, LiveAudioService.class);
        // The section is attached under "SectionId", but onStartCommand only reads
        // "AUDIO_SECTION". The open action is handled with the service's own audioSection.
        openIntent.putExtra("SectionId", audioSection)
                .setAction(getPackageName() + ACTION_OPEN_RADIO_SECTION)
                .putExtra("NotificationId", NOTIFICATION_ID)
                .putExtra("NotificationTag", NOTIFICATION_TAG);
        PendingIntent openPendingIntent = PendingIntent.getService(this,0,  openIntent, 0);
        builder.setContentIntent(openPendingIntent);

        Notification notification = builder.build();
        notification.when = Long.MAX_VALUE;
        // The three masks share no bit, so these ANDs clear defaults entirely: no default sound,
        // vibration or lights.
        notification.defaults &= Notification.DEFAULT_SOUND;
        notification.defaults &= Notification.DEFAULT_VIBRATE;
        notification.defaults &= Notification.DEFAULT_LIGHTS;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Uses the service's audioSection. When it is null, the exception is caught and printed, and
     * nothing opens.
     */
    private void launchAppInRadioSection(Context context)
    {
        try {
            final int visibilityCount = MFFragmentActivity.getVisibilityCount();

            //start app mainactivity in radio section
            if (visibilityCount == 0) {
                final Intent startIntent = new Intent(context, SectionFrontActivity.class); //set main activity
                startIntent.putExtra("SectionId", audioSection.mSectionId)
                        .putExtra("PushNotification", true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(startIntent);
            }
            else { //switch the visible app to the radio section
                SectionHandler.setCurrentSection(audioSection);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returned from onBind so bound clients can reach this instance through getService, which is
     * visible only within the package.
     */
    public class AudioBinder extends Binder {
        LiveAudioService getService() {
            return LiveAudioService.this;
        }
    }
}

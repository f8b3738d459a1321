/*
 * Plays one audio stream or stored file in a started, bindable service whose single MediaPlayer is
 * held in a static field, so the static isActive and isPlaying can query it without an instance.
 * Bound clients get the instance through AudioBinder, call setAudioStream and
 * setAudioPlayerUpdatesListener, and then drive playback with intents built by sendPlayerCommand,
 * which onStartCommand maps back to resume, pause, stopPlayback, rewind, forward or seekTo.
 * Playback starts lazily: play creates the player from the stored URL, prepares it asynchronously,
 * and onPrepared starts it. Most changes of playerState go through sendPlayerStateChangedCallback,
 * which reposts a foreground notification whose buttons send the same intents back, and reports
 * the state code to the listener. Audio focus changes pause and resume the player, and unbinding
 * or destroying the service releases it.
 */
package com.calvabex.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.text.TextUtils;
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
import com.calvabex.utils.Utils;

import java.io.IOException;

public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener {

    /**
     * The same id is passed to every startForeground call, so each state change replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2020;

    /**
     * Suffixes only: the full intent action is the package name plus a suffix, and onStartCommand
     * strips the package name before matching these.
     */
    private static final String ACTION_PLAY_AUDIO   = ".ACTION_PLAY_AUDIO";
    private static final String ACTION_PAUSE_AUDIO  = ".ACTION_PAUSE_AUDIO";
    private static final String ACTION_STOP_AUDIO   = ".ACTION_STOP_AUDIO";
    private static final String ACTION_REWIND_AUDIO = ".ACTION_REWIND_AUDIO";
    private static final String ACTION_FORWARD_AUDIO= ".ACTION_FORWARD_AUDIO";
    private static final String ACTION_SEEK_AUDIO   = ".ACTION_SEEK_AUDIO";
    private static final String ACTION_OPEN_AUDIO_SECTION = ".ACTION_OPEN_AUDIO_SECTION";

    /**
     * Static, so the static isActive and isPlaying can check it. Null means no player exists, and
     * play then builds one from audioUrl.
     */
    private static MediaPlayer player;

    /**
     * Lengths are whole seconds, and the state codes are the ones listed at playerState.
     */
    public interface AudioPlayerUpdatesListener
    {
        public void onAudioLengthReceived(int length);
        public void onPlaybackComplete();
        public void onPlayerStateChanged(int playerState);
    }

    private final IBinder audioBind = new AudioBinder();

    /**
     * Stays 0 until setAudioStream finds a current section. It goes into the notification's open
     * intent and the SectionFrontActivity extras.
     */
    private int sectionId = 0;
    private String audioUrl = null;
    private String audioTitle = null;
    private String segmentTitle = null;

    /**
     * Set only by pause, and cleared again for focus-driven pauses, so that regaining audio focus
     * resumes only pauses the user did not ask for.
     */
    private boolean isPausedByUser = false;

    // 1 idle, 2 busy, 3 playing, 4 paused, 5 stopped/completed, 6 error
    private int playerState = 1;

    /**
     * When set, launchAppInAudioSection starts the activity from this context and reorders it to
     * the front instead of opening a new task.
     */
    private Context clientFragmentContext;
    private AudioService.AudioPlayerUpdatesListener playerUpdatesListener;
    /**
     * Built lazily in getAudioFocus and cleared in abandonAudioFocus; non-null means a focus
     * request was made with it.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener;

    public AudioService() {
        Log.d("AudioService", "constructor");
    }

    /**
     * Needs to run before any notification is posted on API 26 and later, because
     * createNotification uses the same string resource as the channel id. The channel is built
     * with IMPORTANCE_HIGH but switched to IMPORTANCE_LOW before registration, so it is registered
     * as low importance with no lights, vibration or sound.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            Utils.logPush("AudioService.createNotificationChannel()");

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

            String nameAudioPlayerNotifChannel = context.getString(R.string.notificationChannelAudioPlayer);

            // IMPORTANCE_HIGH = Makes a sound and appears as a heads-up notification.
            NotificationChannel notificationChannelAudioPlayer = new NotificationChannel(nameAudioPlayerNotifChannel, nameAudioPlayerNotifChannel, NotificationManager.IMPORTANCE_HIGH);
            notificationChannelAudioPlayer.setDescription("Channel: " + nameAudioPlayerNotifChannel);
            notificationChannelAudioPlayer.enableLights(false);
            notificationChannelAudioPlayer.enableVibration(false);
            notificationChannelAudioPlayer.setSound(null, null);
            notificationChannelAudioPlayer.setImportance(NotificationManager.IMPORTANCE_LOW);

            // Register the channel with the system
            notificationManager.createNotificationChannel(notificationChannelAudioPlayer);
        }
    }

    /**
     * Shorthand for commands that need no position; a position of 0 adds no extra.
     */
    public static void sendPlayerCommand(Context context, int action) {
        sendPlayerCommand(context, action, 0);
    }

    /**
     * Codes 1 to 6 map to play, pause, stop, rewind, forward and seek. Any other code leaves the
     * suffix empty, so the action is just the package name, which onStartCommand reduces to an
     * empty string that matches no case. seekPosition is in seconds: code 6 with 90 sends SEEKTO
     * 90, and seekTo then seeks to 90000 ms.
     */
    public static void sendPlayerCommand(Context context, int action, int seekPosition) {

        String strCommand = "";
        switch(action) {
            case 1:   // play
                strCommand = ACTION_PLAY_AUDIO;
                break;

            case 2:   // pause
                strCommand = ACTION_PAUSE_AUDIO;
                break;

            case 3:   // stop
                strCommand = ACTION_STOP_AUDIO;
                break;

            case 4:   // rewind
                strCommand = ACTION_REWIND_AUDIO;
                break;

            case 5:   // forward
                strCommand = ACTION_FORWARD_AUDIO;
                break;

            case 6:   // seek
                strCommand = ACTION_SEEK_AUDIO;
                break;

            default:
                break;
        }
        Log.d("AudioService", "sendPlayerCommand(" + strCommand + ")");
        Intent audioServiceIntent = new Intent(context, AudioService.class);
        // Only positive positions are attached; a missing extra reads back as 0 in onStartCommand,
        // which is the same value.
        if(seekPosition > 0) {
            audioServiceIntent.putExtra("SEEKTO", seekPosition);
        }
        audioServiceIntent.setAction(context.getPackageName() + strCommand);
        context.startService(audioServiceIntent);
    }

    public void setClientContext(Context context) {
        this.clientFragmentContext = context;
    }

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("AudioService", "onStartCommand()");

        // With a null intent no command runs, and only the superclass result is returned.
        if(intent == null) {
            Log.d("AudioService", "onStartCommand() intent is null... something wrong!");
        } else {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Removes the package name, so "<package>.ACTION_PAUSE_AUDIO" becomes
                // ".ACTION_PAUSE_AUDIO" and matches the constant.
                action = action.replace(getPackageName(), "");
                Log.d("AudioService", "onStartCommand() - " + action);
                switch (action) {
                    case ACTION_PLAY_AUDIO:
                        // Play goes to resume rather than play, so a paused or finished player
                        // restarts in place and only a missing or unprepared one is rebuilt.
                        resume();
                        break;

                    case ACTION_PAUSE_AUDIO:
                        pause();
                        break;

                    case ACTION_STOP_AUDIO:
                        stopPlayback();
                        break;

                    case ACTION_REWIND_AUDIO:
                        rewind(getApplicationContext());
                        break;

                    case ACTION_FORWARD_AUDIO:
                        forward(getApplicationContext());
                        break;

                    case ACTION_SEEK_AUDIO:
                        int seekPosition = intent.getIntExtra("SEEKTO", 0);
                        seekTo(getApplicationContext(), seekPosition);
                        break;

                    // Sent only by the notification's content intent built in createNotification;
                    // sendPlayerCommand has no code for it.
                    case ACTION_OPEN_AUDIO_SECTION:
                        launchAppInAudioSection(this);
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("AudioService", "onDestory()");
        try {
            // isPlaying and stop can throw IllegalStateException on a player in an invalid state;
            // catching it lets super.onDestroy still run.
            destroyPlayer();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return audioBind;
    }

    @Override
    public boolean onUnbind(Intent intent){
        Log.d("AudioService", "onUnbind()");
        // Releases the player when the last client unbinds, even if the service was also started.
        // Returning false means onRebind will not be called on a later bind.
        destroyPlayer();
        return false;
    }

    /**
     * Does nothing without a player. It resets the state to idle (1) and drops audio focus, but
     * leaves the notification; stopPlayback removes that with stopForeground.
     */
    private void destroyPlayer() {
        Log.d("AudioService", "destroyPlayer()");
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            playerState = 1;
            abandonAudioFocus();
        }
    }

    private void abandonAudioFocus() {
        if(afChangeListener != null) {
            AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(afChangeListener);
            }
            // Clearing the listener makes the next getAudioFocus build a fresh one and marks focus
            // as no longer held.
            afChangeListener = null;
        }
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("AudioService", "onPrepared()");
        // The player may have been released between prepareAsync and this callback, for example by
        // onUnbind.
        if(player != null) {
            player.start();
            playerState = 3;
            // Duration is in milliseconds and integer division truncates, so 185400 ms is reported
            // as 185 seconds.
            int audioLengthSec = player.getDuration() / 1000;
            if (playerUpdatesListener != null) {
                playerUpdatesListener.onAudioLengthReceived(audioLengthSec);
            }

            sendPlayerStateChangedCallback();
        }
    }

    private void sendPlayerStateChangedCallback() {
        Log.d("AudioService", "sendPlayerStateChangedCallback()");
        // Stopped or completed (5) does not re-enter the foreground; stopPlayback follows this
        // call with stopForeground to remove the notification.
        if(playerState != 5) {
            startForeground(NOTIFICATION_ID, createNotification());
        }
        if (playerUpdatesListener != null) {
            playerUpdatesListener.onPlayerStateChanged(playerState);
        }
    }

    private Notification createNotification() {
        Log.d("AudioService", "createNotification()");

        Notification.Builder builder = new Notification.Builder(this);
        builder.setGroup(getPackageName());
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        builder.setContentTitle(getResources().getString(R.string.appName));
        builder.setContentText(audioTitle != null ? audioTitle : "");
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            builder.setChannelId(getString(R.string.notificationChannelAudioPlayer));
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notif_audio_player);

        contentView.setViewVisibility(R.id.busyIcon, View.GONE);

        // Idle (1) matches no case below, so the layout keeps its defaults apart from the hidden
        // busy icon.
        if(playerState > 0) {
            Utils.log("createNotification(): " + playerState);
            PendingIntent pendingIntent;
            Intent intent = new Intent(this, AudioService.class);
            switch (playerState) {
                case 3:   // playing
                    contentView.setViewVisibility(R.id.playPause, View.VISIBLE);
                    contentView.setViewVisibility(R.id.stopPlayback, View.VISIBLE);
                    intent.setAction(getPackageName() + ACTION_PAUSE_AUDIO);
                    // All pending intents here use request code 0 and target this service, but
                    // their actions differ, so the system treats them as distinct and none
                    // replaces another.
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                    contentView.setImageViewResource(R.id.playPause, R.drawable.pause);
                    contentView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                // Paused, completed and error states all show a play button whose intent reaches
                // resume through onStartCommand.
                case 4:   // paused
                case 5:   // stopped / completed
                case 6:   // error
                    intent.setAction(getPackageName() + ACTION_PLAY_AUDIO);
                    pendingIntent = PendingIntent.getService(this, 0, intent, 0);
                    contentView.setImageViewResource(R.id.playPause, R.drawable.play);
                    contentView.setOnClickPendingIntent(R.id.playPause, pendingIntent);
                    break;
                // While preparing, both buttons are hidden and only the busy icon shows.
                case 2:   // busy
                    contentView.setViewVisibility(R.id.playPause, View.GONE);
                    contentView.setViewVisibility(R.id.stopPlayback, View.GONE);
                    contentView.setViewVisibility(R.id.busyIcon, View.VISIBLE);
                    break;
            }
        }

        // The stop button is wired in every state, even when it is hidden.
        Intent intent = new Intent(this, AudioService.class);
        intent.setAction(getPackageName() + ACTION_STOP_AUDIO);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
        contentView.setOnClickPendingIntent(R.id.stopPlayback, pendingIntent);

        contentView.setTextViewText(R.id.audioTitle, audioTitle != null ? audioTitle : "");

        // TextUtils.isEmpty covers both null and "", so either hides the segment line.
        if(TextUtils.isEmpty(segmentTitle)) {
            contentView.setViewVisibility(R.id.segmentTitle, View.GONE);
        } else {
            contentView.setViewVisibility(R.id.segmentTitle, View.VISIBLE);
            contentView.setTextViewText(R.id.segmentTitle, segmentTitle);
        }


        builder.setCustomContentView(contentView);

        // set priority for heads-up notification
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setShowWhen(true);

        // The content tap goes back to this service, which either opens SectionFrontActivity for
        // sectionId or switches the current section.
        intent = new Intent(this, AudioService.class);
        intent.putExtra("SectionId", sectionId).setAction(getPackageName() + AudioService.ACTION_OPEN_AUDIO_SECTION);
        builder.setContentIntent(PendingIntent.getService(this, 0, intent, 0));

        Notification notification = builder.build();
        notification.when = Long.MAX_VALUE;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("AudioService", "onError(" + what + ", " + extra + ")");
        playerState = 6;
        sendPlayerStateChangedCallback();
        // Returning false makes MediaPlayer call onCompletion next, so the error state 6 is
        // reported and then replaced by 5.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("AudioService", "onCompletion()");
        // State 5 makes sendPlayerStateChangedCallback skip startForeground, so the notification
        // is not reposted for completion.
        playerState = 5;
        if (playerUpdatesListener != null) {
            playerUpdatesListener.onPlaybackComplete();
        }
        sendPlayerStateChangedCallback();
    }

    private void stopPlayback() {
        // Without a player the command does nothing, and the notification is left as it is.
        if(player == null) return;

        Log.d("AudioService", "stopPlayback()");
        try {
            // Reports 5 before destroyPlayer resets the state to 1, so the listener sees the stop
            // rather than the idle state.
            playerState = 5;
            sendPlayerStateChangedCallback();
            destroyPlayer();
            stopForeground(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves player null when no URL has been set, or when setDataSource throws an IOException.
     */
    private void initPlayer() {
        Log.d("AudioService", "initPlayer()");
        try {
            if(audioUrl == null) return;

            // Called only from play when player is null, so a new MediaPlayer is built from
            // whatever URL setAudioStream stored last.
            player = new MediaPlayer();
            playerState = 1;

            player.reset();
            // Keeps the CPU awake while audio plays with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            try {
                // Only sets the source; preparation happens later in play via prepareAsync, which
                // reports back through onPrepared.
                player.setDataSource(audioUrl);
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAudioPlayerUpdatesListener(AudioPlayerUpdatesListener audioPlayerUpdatesListener) {
        // Only one listener is kept; a new call replaces the previous one, and null stops all
        // callbacks.
        playerUpdatesListener = audioPlayerUpdatesListener;
    }

    /**
     * Only stores the values. An existing player keeps its old source, because play builds a new
     * player only when player is null. If no section is current, sectionId keeps its previous
     * value.
     */
    public void setAudioStream(String url, String title, String segment, String length) {
        Log.d("AudioService", "setAudioStream()");
        audioUrl = url;
        audioTitle = title;
        segmentTitle = segment;
        // The notification opens the section that set the stream.
        if(SectionHandler.getCurrentSection() != null) {
            sectionId = SectionHandler.getCurrentSection().mSectionId;
        }
    }

    private boolean isNetworkConnected(Context context) {
        // On no connection a toast explains why nothing happens, and the caller skips playback.
        if(NetworkHelper.isNetworkConnected(context, false)) {
            return true;
        }
        showToast(context, context.getString(R.string.err_no_connection));
        return false;
    }

    private void showToast(final Context context, final String message) {
        // Posts to the main looper so the toast can be shown whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Stored local files play without a network check. Streams need a connection, and otherwise
     * only the toast appears. The player is busy (2) until onPrepared starts it. Without a player
     * (no stream set, or its source could not be set) the listener is told of the error (6).
     */
    private void play() {
        Log.d("AudioService", "play()");
        // Lazily creates the player; it stays null when no URL is set or the source failed.
        if(player == null) initPlayer();

        if(player == null) {
            playerState = 6;
            if (playerUpdatesListener != null) {
                playerUpdatesListener.onPlayerStateChanged(playerState);
            }
        } else if(isAvailableOffline() || isNetworkConnected(this)) {
            isPausedByUser = false;
            // Requests focus before preparing so the listener is in place when onPrepared starts
            // playback.
            getAudioFocus();
            player.prepareAsync();
            // Marked busy (2) right after prepareAsync returns, and the notification shows the
            // busy icon until onPrepared moves the state to 3.
            playerState = 2;
            sendPlayerStateChangedCallback();
            LiveAudioService.closeAudio(getApplicationContext());
        }
    }

    private void pause() {
        Log.d("AudioService", "pause()");
        // Only a player that is actually playing pauses, so a pause while preparing (2) or already
        // paused does nothing.
        if(player != null && player.isPlaying()) {
            player.pause();
            isPausedByUser = true;
            playerState = 4;
            sendPlayerStateChangedCallback();
        }
    }

    public static boolean isActive() {
        // True for any existing player, whatever its state, including paused or completed.
        return player != null;
    }

    private void resume() {
        Log.d("AudioService", "resume()");
        // A paused or finished player (4 to 6) starts again. When no player exists, or it was never
        // prepared (1), play() creates and prepares one. A preparing or playing player is left as is.
        if(player != null && playerState > 3) {
            Log.d("AudioService", "resume() calling player.start()");
            // For a completed player (5), MediaPlayer.start plays again from the beginning.
            player.start();
            isPausedByUser = false;
            playerState = 3;
            sendPlayerStateChangedCallback();
        } else if(player == null || playerState == 1) {
            play();
        }
    }

    public int getCurrentPosition() {
        if(player != null) {
            try {
                // Milliseconds truncated to whole seconds, so 61500 gives 61. Any exception or
                // missing player gives 0.
                return player.getCurrentPosition() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private void getAudioFocus() {
        if(afChangeListener == null) {
            // Built once and reused by later requests. Ducking changes match none of the branches
            // and are ignored.
            afChangeListener = focusChange -> {

                if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Utils.log("getAudioFocus()", "loss transient");
                    // Pause playback; not a user pause, so the focus gain resumes it
                    if(player != null && player.isPlaying()) {
                        // pause sets isPausedByUser to true, so it is cleared here to let the
                        // matching focus gain resume playback.
                        pause();
                        isPausedByUser = false;
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                    Utils.log("getAudioFocus()", "gain");
                    // A pause the user asked for stays paused when focus returns.
                    if(!isPausedByUser) {
                        resume();
                    }
                }
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Stop playback
                    pause();
                    // After a permanent loss the listener is dropped, so no later gain can resume.
                    // If the player was playing, pause has set isPausedByUser as well.
                    abandonAudioFocus();
                    Utils.log("getAudioFocus()", "lost");
                }
            };
        }

        AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The result is only logged; play goes on to prepareAsync whether focus was granted or
            // not.
            int result = audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            Utils.log("requestAudioFocus() result: " + result);
        }
    }


    private void launchAppInAudioSection(Context context) {
        Log.d("AudioService", "launchAppInAudioSection()");
        try {
            // A count of 0 is taken to mean no MFFragmentActivity is showing, so an activity is
            // started; otherwise the visible one is switched to the section.
            if(MFFragmentActivity.getVisibilityCount() == 0) {
                if(clientFragmentContext != null) {
                    context = clientFragmentContext;
                }
                Intent intent = new Intent(context, SectionFrontActivity.class);
                intent.putExtra("SectionId", sectionId);
                intent.putExtra("PushNotification", true);
                if(clientFragmentContext == null) {
                    // Starting from the service context needs a new task; CLEAR_TOP also removes
                    // any activities above an existing SectionFrontActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                }

                context.startActivity(intent);

            } else {
                SectionHandler.setCurrentSection(sectionId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("AudioService", "onSeekComplete()");
        // Marks the player as playing (3) and reposts the notification.
        if(player != null) {
            playerState = 3;
            sendPlayerStateChangedCallback();
        }
    }

    public static boolean isPlaying() {
        // Counts a looping player as playing as well.
        return player != null && (player.isPlaying() || player.isLooping());
    }

    /**
     * Steps back 10 seconds in milliseconds, so 25000 ms becomes 15000 ms. A stream without a
     * connection is skipped silently, with no toast and no state callback.
     */
    private void rewind(Context context) {
        Log.d("AudioService", "rewind()");
        if(player != null) {
            if (isAvailableOffline()) {
                player.seekTo(player.getCurrentPosition() - 10000);
            } else {
                if(NetworkHelper.isNetworkConnected(context, false)) {
                    player.seekTo(player.getCurrentPosition() - 10000);
                }
            }
        }
    }

    /**
     * Steps forward 10 seconds in milliseconds, so 25000 ms becomes 35000 ms. As with rewind, a
     * stream without a connection is skipped without a toast.
     */
    private void forward(Context context) {
        Log.d("AudioService", "forward()");
        if(player != null) {
            if (isAvailableOffline()) {
                player.seekTo(player.getCurrentPosition() + 10000);
            } else {
                if(NetworkHelper.isNetworkConnected(context, false)) {
                    player.seekTo(player.getCurrentPosition() + 10000);
                }
            }
        }
    }

    /**
     * Takes seconds and converts to milliseconds. The state callback and notification repost
     * happen even when the network check skipped the seek.
     */
    public void seekTo(Context context, int seekPosition) {
        Log.d("AudioService", "seekTo()");
        if(player != null) {
            if (isAvailableOffline()) {
                player.seekTo(seekPosition * 1000);
            } else {
                if(NetworkHelper.isNetworkConnected(context, false)) {
                    player.seekTo(seekPosition * 1000);
                }
            }
            sendPlayerStateChangedCallback();
        }
    }

    /**
     * A URL counts as local when it contains the app's files directory path, so
     * "<filesDir>/episode.mp3" is local while an http URL is not. An empty or null URL is never
     * local.
     */
    private boolean isAvailableOffline() {
        if(!TextUtils.isEmpty(audioUrl)) {
            return audioUrl.contains(MFApp.getContext().getFilesDir().getPath());
        }
        return false;
    }

    /**
     * Hands bound clients the running service instance so they can call its public methods
     * directly.
     */
    public class AudioBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
}

/*
 * Tests the live radio section (20). Each test clicks the section's play or pause views,
 * notification buttons or receiver broadcasts, or changes audio focus. It then runs the queued
 * service commands and checks LiveAudioService.isPlaying() and which of play or pause is shown.
 * Other tests cover a stream that fails to open, removal of the volume observer when the section
 * is left, and a resource bool that starts the radio at app launch, with the listener able to turn
 * that off.
 */
package com.calvabex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;

/** Live radio (section 20): LiveAudioService, its player screen, notification, receiver and auto start. */
public class LiveRadioTest extends AudioTestBase {
    /**
     * The data source the service is expected to give its player.
     */
    static final String STREAM = "http://localhost:8089/media/radio.wav?sec=30";
    /**
     * Tag of the receiver's own notification. Its id, 2011, is the same id the service uses for
     * its foreground notification.
     */
    static final String RECEIVER_TAG = "notificationTag-2011";

    SectionFrontActivity activity;

    /**
     * Looks the view up on the current activity, so a missing id throws instead of returning
     * false.
     */
    boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A tap on the receiver's notification, as its pending intent sends it. */
    void broadcast(String action, SectionHandler.NewsSection section) {
        // The action is the package name followed by the suffix, and the intent is limited to this
        // package. idle delivers the broadcast, and runServices then runs any service start the
        // receiver queued.
        app.sendBroadcast(new Intent(app.getPackageName() + action).setPackage(app.getPackageName())
                .putExtra("SectionId", section));
        idle();
        runServices();
    }

    @Test
    public void playAndPauseTheStreamWithItsNotification() throws Exception {
        activity = openSection(20);
        assertTrue(shows(R.id.play));
        // Hidden here, where no bool is overridden; the auto-start test sees it shown with its
        // bool set.
        assertFalse(shows(R.id.autoPlaySettings));
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(toDataSource(STREAM), lastPlayer().getDataSource());
        assertTrue(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The foreground notification carries the station text and id 2011.
        Notification n = shadowOf(service(LiveAudioService.class)).getLastForegroundNotification();
        assertEquals(2011, shadowOf(service(LiveAudioService.class)).getLastForegroundNotificationId());
        assertEquals("Live Radio", n.extras.getString(Notification.EXTRA_TEXT));

        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(LiveAudioService.isPlaying());
        // The notification's stop button must end playback and bring back the activity's play
        // view.
        notificationButton(LiveAudioService.class, R.id.stopPlayback).performClick();
        runServices();
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void aTransientFocusLossPausesTheRadioUntilTheFocusReturns() throws Exception {
        // EMULATE makes calls in a wrong state behave as on a device. A 1000 ms preparation delay
        // keeps the player preparing while focus changes.
        playersAsOnADevice();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 1000));
        activity = openSection(20);
        activity.findViewById(R.id.play).performClick();
        runServices();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // lost and back while the stream prepares: it plays once prepared
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Idling 2 s passes the 1 s preparation delay, so the player finishes preparing and
        // playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runServices();
        assertTrue(LiveAudioService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        runServices();
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runServices();
        assertTrue(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void aStreamThatCannotBeOpenedShowsPlayAgain() throws Exception {
        playersAsOnADevice();
        activity = openSection(20);
        // Registered after the section opens and before the tap, so setting this data source
        // throws an IOException.
        ShadowMediaPlayer.addException(toDataSource(STREAM), new IOException("unreadable"));
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void leavingTheRadioEndsItsVolumeObserver() throws Exception {
        activity = openSection(20);
        // One observer on the system settings URI while the radio is shown, and none once section
        // 10 is current.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        SectionHandler.setCurrentSection(10);
        idle();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void theNotificationReceiverOpensTheSectionAndPausesPlaysAndStops() throws Exception {
        // Starting in section 10 means the receiver's open action has to switch to the radio
        // section.
        activity = openSection(10);
        broadcast(".OPEN_RADIO_SECTION", SectionHandler.getLiveAudioSection());
        assertEquals("Live Radio", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
        assertTrue(shows(R.id.play));
        // Before playback starts, the receiver posts its own tagged notification.
        assertEquals("Live Radio", shadowOf(notifications()).getNotification(RECEIVER_TAG, 2011)
                .extras.getString(Notification.EXTRA_TEXT));
        activity.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(LiveAudioService.isPlaying());
        // Once the service is playing, the tagged notification is gone.
        assertNull(shadowOf(notifications()).getNotification(RECEIVER_TAG, 2011));
        broadcast(".OPEN_RADIO_SECTION", SectionHandler.getLiveAudioSection());
        // A new open broadcast during playback posts the tagged notification again, now with a
        // pause icon.
        View playPause = shadowOf(notifications()).getNotification(RECEIVER_TAG, 2011).contentView
                .apply(app, new FrameLayout(app)).findViewById(R.id.playPause);
        assertEquals(android.R.drawable.ic_media_pause, icon(playPause));
        playPause.performClick();
        // The click's pending intent reaches the receiver only after idle, and the service start
        // it queues runs only after runServices.
        idle();
        runServices();
        assertFalse(LiveAudioService.isPlaying());

        // These actions carry a null section.
        broadcast(".LIVE_AUDIO_PAUSE", null);
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
        broadcast(".LIVE_AUDIO_PLAY", null);
        assertTrue(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.pause));
        broadcast(".LIVE_AUDIO_STOP", null);
        assertFalse(LiveAudioService.isPlaying());
        assertTrue(shows(R.id.play));
    }

    @Test
    @Config(shadows = Bools.class)
    public void theRadioStartsWithTheAppWhenEnabledUntilTheListenerTurnsItOff() throws Exception {
        // Set before the app opens, so startup reads the overridden value.
        Bools.VALUES.put(R.bool.enableAutoPlayRadioOnAppStart, true);
        activity = openSection(10);
        // Delivers the start that the app queued at launch, with no tap involved.
        runServices();
        assertEquals(toDataSource(STREAM), lastPlayer().getDataSource());
        assertTrue(LiveAudioService.isPlaying());

        SectionHandler.setCurrentSection(20);
        idle();
        CheckBox autoPlay = activity.findViewById(R.id.chkAutoPlayAudio);
        assertTrue(shows(R.id.autoPlaySettings));
        assertTrue(autoPlay.isChecked());
        // Unchecking the box before pausing is what keeps the relaunch below from starting the
        // radio and leaves the preference false.
        autoPlay.performClick();
        activity.findViewById(R.id.pause).performClick();
        runServices();
        assertFalse(LiveAudioService.isPlaying());

        // Relaunches the activity to check that startup now leaves the radio off.
        start(new Intent(app, SectionFrontActivity.class));
        runServices();
        assertFalse(LiveAudioService.isPlaying());
        assertFalse(new UserPrefs(app).isLiveAudioAutoPlayEnabled());
    }
}

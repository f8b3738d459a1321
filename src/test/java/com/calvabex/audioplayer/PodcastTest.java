/*
 * Tests the podcasts section (18). Before each test it opens the section and waits for its two
 * episode rows. Segment rows are found by caption, and each tap is followed by runServices so
 * AudioService handles the command. Assertions read the player bar, the foreground notification,
 * the last player's data source and icon resource ids. The download tests stand in for the device:
 * they grant storage, register free space and make the app's request id 1. They then write the
 * file and send the completion broadcast that the app's receiver handles.
 */
package com.calvabex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.PayMeterFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Podcasts (section 18): the episode list with its segments, the player bar with AudioService, downloads. */
public class PodcastTest extends AudioTestBase {
    /**
     * The first segment's stream. BRIDGE is the segment played after it.
     */
    static final String INTRO = "http://localhost:8089/media/week-intro.wav?sec=4";
    static final String BRIDGE = "http://localhost:8089/media/week-bridge.wav?sec=10";
    /**
     * The stored file's name: section, segment caption and file name joined by double colons.
     */
    static final String PODCAST = "Podcasts::Intro::week-intro.wav";
    SectionFrontActivity activity;

    @Before
    public void openPodcasts() throws Exception {
        activity = openSection(18);
        // Every test looks up segment rows, so both episode rows must exist first.
        waitUntil("the episodes", () -> list().getChildCount() == 2);
    }

    ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /** The segment row (play icon, caption, download icon) with this caption. */
    View segment(String caption) {
        // Matches visible content_title views whose text equals the caption and returns the first
        // match's parent, which is the whole row. With no match, get(0) throws, so an absent
        // caption fails the test.
        return (View) find(list(), v -> v.getId() == R.id.content_title
                && caption.equals(((TextView) v).getText().toString()), new ArrayList<>()).get(0).getParent();
    }

    /** A text of the player bar. */
    String text(int id) {
        // Searches only inside the player bar container, because ids such as title also occur in
        // the list rows.
        return ((TextView) activity.findViewById(R.id.audioPlayerContainer).findViewById(id)).getText().toString();
    }

    void tap(String caption) {
        segment(caption).findViewById(R.id.content_title).performClick();
        // The click only queues the service start; runServices delivers it.
        runServices();
    }

    DownloadManager startDownload() {
        return startDownload(segment("Intro").findViewById(R.id.download_icon));
    }

    /** Grants storage and room as the user and the device would, and taps the download icon. */
    DownloadManager startDownload(View downloadIcon) {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers 200000 blocks on the data directory, with 100000 of them free and available,
        // so the app finds room for the file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200000, 100000, 100000);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The dummy request takes the shadow's first id, so the app's request gets id 1, the id
        // the tests read back.
        dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")))); // ids start at 1 on Android
        downloadIcon.performClick();
        // Waits for both the request and the app's stored download queue, since the app records
        // the queue separately from DownloadManager.
        waitUntil("the queued download", () -> shadowOf(dm).getRequestCount() == 1
                && new UserPrefs(app).getDownloadQueue() != null && !new UserPrefs(app).getDownloadQueue().isEmpty());
        return dm;
    }

    @Test
    public void listsEpisodesWithTheirSegments() {
        // Titles come in list order: the first episode, then the second.
        List<View> titles = find(list(), v -> v.getId() == R.id.title, new ArrayList<>());
        assertEquals("Podcast: The week in Riverbend", ((TextView) titles.get(0)).getText().toString());
        Spanned locked = (Spanned) ((TextView) titles.get(1)).getText();
        assertEquals("  Podcast: Interview with the mayor", locked.toString());
        // The second title begins with two spaces, and its first character carries exactly one
        // ImageSpan.
        assertEquals(1, locked.getSpans(0, 1, ImageSpan.class).length);
        assertNotNull(segment("Intro"));
        assertNotNull(segment("The bridge closure"));
        assertNotNull(segment("Full interview"));
        assertEquals(R.drawable.ic_action_download, icon(segment("Intro").findViewById(R.id.download_icon)));
    }

    @Test
    @Config(shadows = Bools.class)
    public void withoutTheSegmentsUiARowPlaysAndDownloadsTheWholeEpisode() throws Exception {
        // The bool is set before the refresh. Waiting for a new adapter instance guarantees the
        // rows checked below come from the rebuilt list and not the segments one.
        Bools.VALUES.put(R.bool.useSegmentsUIForPodCasts, false);
        ListAdapter segmentsUi = list().getAdapter();
        activity.onRefresh();
        waitUntil("the episodes", () -> list().getAdapter() != segmentsUi && list().getChildCount() == 2);
        View row = list().getChildAt(0);
        assertEquals("Podcast: The week in Riverbend", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The row shows 00:04, not the 30 s every player reports, so the value does not come from
        // a player.
        assertEquals("00:04", ((TextView) row.findViewById(R.id.txtDuration)).getText().toString());
        // This layout has no segment rows at all.
        assertTrue(find(list(), v -> v.getId() == R.id.content_title, new ArrayList<>()).isEmpty());
        // Playing the whole episode starts with the intro's stream.
        row.findViewById(R.id.col1).performClick();
        runServices();
        assertEquals(toDataSource(INTRO), lastPlayer().getDataSource());
        assertEquals("Podcast: The week in Riverbend", text(R.id.title));

        DownloadManager dm = startDownload(list().getChildAt(0).findViewById(R.id.downloadIcon));
        // Here the middle part of the name is cut from the episode title, where the segment layout
        // uses the segment caption.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "Podcasts::Podcast: The week in Rive::week-intro.wav").getPath(),
                shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath());
    }

    @Test
    public void tappingASegmentPlaysItWithPlayerBarAndNotification() {
        tap("Intro");
        assertEquals(toDataSource(INTRO), lastPlayer().getDataSource());
        assertTrue(AudioService.isPlaying());
        assertEquals("Podcast: The week in Riverbend", text(R.id.title));
        assertEquals("Intro", text(R.id.segmentTitle));
        // The provider's 30000 ms, formatted as minutes and seconds.
        assertEquals("00:30", text(R.id.txtDuration));
        assertEquals(android.R.drawable.ic_media_pause, icon(activity.findViewById(R.id.playPause)));
        // The list row keeps its play icon while the bar shows pause.
        assertEquals(android.R.drawable.ic_media_play, icon(segment("Intro").findViewById(R.id.play_icon)));
        Notification n = shadowOf(service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Podcast: The week in Riverbend", n.extras.getString(Notification.EXTRA_TEXT));
        // AudioService uses 2020, apart from the radio's 2011.
        assertEquals(2020, shadowOf(service(AudioService.class)).getLastForegroundNotificationId());

        activity.findViewById(R.id.playPause).performClick();
        runServices();
        assertFalse(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(activity.findViewById(R.id.playPause)));
        activity.findViewById(R.id.playPause).performClick();
        runServices();
        assertTrue(AudioService.isPlaying());

        notificationButton(AudioService.class, R.id.playPause).performClick();
        runServices();
        assertFalse(AudioService.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon(activity.findViewById(R.id.playPause)));
        notificationButton(AudioService.class, R.id.stopPlayback).performClick();
        runServices();
        // Stop leaves the service inactive and out of the foreground, not just paused.
        assertFalse(AudioService.isActive());
        assertTrue(shadowOf(service(AudioService.class)).isForegroundStopped());
    }

    @Test
    public void theNotificationOpensThePodcastsSection() throws Exception {
        // Snapshot of existing threads, so threads started by this test can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap("Intro");
        Notification n = shadowOf(service(AudioService.class)).getLastForegroundNotification();
        SectionHandler.setCurrentSection(10);
        idle();
        // The notification is used from section 10, and it must bring section 18 back.
        n.contentIntent.send();
        runServices();
        assertEquals(18, SectionHandler.getCurrentSection().mSectionId);
        // The two section loads end here, and not in the next test.
        waitUntil("the section loads", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
    }

    @Test
    public void audioFocusPausesAndResumesAndPlayWhilePlayingKeepsPlaying() {
        playersAsOnADevice();
        tap("Intro");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A focus gain and a command with code 1 both arrive while already playing, and playback
        // must continue.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AudioService.sendPlayerCommand(app, 1);
        runServices();
        assertTrue(AudioService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        runServices();
        assertFalse(AudioService.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        runServices();
        assertTrue(AudioService.isPlaying());
    }

    @Test
    public void playAfterAPlayWithoutNetworkPreparesTheStream() {
        playersAsOnADevice();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The click only queues the start. Networks are cleared before runServices, so the service
        // handles the command offline and does not play.
        segment("Intro").findViewById(R.id.content_title).performClick();
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        runServices();
        assertFalse(AudioService.isPlaying());
        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, playPause must set up the stream itself and start it.
        activity.findViewById(R.id.playPause).performClick();
        runServices();
        assertEquals(toDataSource(INTRO), lastPlayer().getDataSource());
        assertTrue(AudioService.isPlaying());
    }

    @Test
    public void playWithNoStreamOrAnUnreadableOneShowsTheError() {
        playersAsOnADevice();
        // playPause with no stream chosen yet is handled with nothing to play. The unreadable
        // stream is then registered before the tap.
        activity.findViewById(R.id.playPause).performClick();
        runServices();
        ShadowMediaPlayer.addException(toDataSource(INTRO), new IOException("unreadable"));
        tap("Intro");
        assertFalse(AudioService.isActive());
        // After both failures the bar stays visible with the play icon, so the user can try again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playPause).getVisibility());
        assertEquals(android.R.drawable.ic_media_play, icon(activity.findViewById(R.id.playPause)));
    }

    @Test
    public void leavingThePodcastsEndsTheProgressWatcher() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap("Intro");
        List<Thread> watchers = new ArrayList<>();
        // A thread just started may not be inside the executor yet.
        waitUntil("the watcher", () -> watchers.addAll(Thread.getAllStackTraces().entrySet().stream().filter(e -> !before.contains(e.getKey())
                && Arrays.toString(e.getValue()).contains("ScheduledThreadPoolExecutor")).map(e -> e.getKey()).collect(Collectors.toList())));
        SectionHandler.setCurrentSection(10);
        // Switching to section 10 must let every watcher thread end.
        waitUntil("the watcher's end", () -> watchers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void seekForwardAndRewindMoveThePlayback() {
        // 7325000 ms is 7325 s, which is 2 h 2 min 5 s and is shown as 02:02:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(7325000, 0));
        tap("Intro");
        assertEquals("02:02:05", text(R.id.txtDuration));
        SeekBar bar = activity.findViewById(R.id.playProgress);
        // One DPAD_RIGHT then moves progress by 3725. The player position divided by 1000 equals
        // that progress, so bar units are seconds, and 3725 s reads 01:02:05.
        bar.setKeyProgressIncrement(3725);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        runServices();
        ShadowMediaPlayer player = lastPlayer();
        assertEquals(3725, player.getCurrentPositionRaw() / 1000);
        waitUntil("the elapsed time", () -> "01:02:05".equals(text(R.id.txtElapsedTime)));
        // Forward adds 10 s (3725 to 3735), and rewind takes the same 10 s back.
        activity.findViewById(R.id.forward).performClick();
        runServices();
        assertEquals(3735, player.getCurrentPositionRaw() / 1000);
        activity.findViewById(R.id.rewind).performClick();
        runServices();
        assertEquals(3725, player.getCurrentPositionRaw() / 1000);
    }

    @Test
    public void theNextSegmentPlaysWhenOneEnds() {
        tap("Intro");
        // 31 s passes the 30 s stream's end, so completion moves playback to the next segment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        runServices();
        assertEquals(toDataSource(BRIDGE), lastPlayer().getDataSource());
        assertTrue(AudioService.isPlaying());
        assertEquals("The bridge closure", text(R.id.segmentTitle));
    }

    @Test
    public void aDownloadIsMovedByTheReceiverShownAsDownloadedAndPlaysFromTheFile() throws Exception {
        DownloadManager dm = startDownload();
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_cancel_download, icon(segment("Intro").findViewById(R.id.download_icon)));
        // The first id went to the dummy request in startDownload.
        long id = 1;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(INTRO, shadowOf(request).getUri().toString());
        File dest = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), PODCAST), dest);

        // The system's download service writes the file and announces it.
        dest.getParentFile().mkdirs();
        try (InputStream in = new URL(INTRO).openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();

        // After the move the file must be in the app's files dir with all the fetched bytes, and
        // the downloads-folder copy must be gone.
        File stored = new File(app.getFilesDir(), PODCAST);
        assertEquals(32044, stored.length());
        assertFalse(dest.exists());
        // Completion empties the stored queue, and the row's icon turns to a check.
        assertTrue(new UserPrefs(app).getDownloadQueue().isEmpty());
        assertEquals("Download complete.", ShadowToast.getTextOfLatestToast());
        waitUntil("the redrawn list", () -> list().getChildCount() == 2);
        assertEquals(R.drawable.ic_action_check, icon(segment("Intro").findViewById(R.id.download_icon)));

        // With no network, playback must use the stored file's URI.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap("Intro");
        assertEquals(toDataSource(stored.toURI().toString()), lastPlayer().getDataSource());
        assertTrue(AudioService.isPlaying());
    }

    @Test
    public void aDownloadThatCannotBeMovedStaysInTheDownloadsFolder() throws Exception {
        DownloadManager.Request request = shadowOf(startDownload()).getRequest(1);
        File dest = new File(shadowOf(request).getDestination().getPath());
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), new byte[100]);
        // A directory at the target path makes the move fail, so the 100-byte file stays where it
        // was downloaded.
        assertTrue(new File(app.getFilesDir(), PODCAST).mkdirs()); // the copy cannot be written
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals(100, dest.length());
        assertEquals("Download cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingADownloadRemovesItFromDownloadManager() {
        DownloadManager dm = startDownload();
        // A second tap on the same icon cancels: the request and the queue entry are removed at
        // once.
        segment("Intro").findViewById(R.id.download_icon).performClick();
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertTrue(new UserPrefs(app).getDownloadQueue().isEmpty());
        assertEquals(R.drawable.ic_action_download, icon(segment("Intro").findViewById(R.id.download_icon)));
        // Android announces the cancelled download too; the receiver finds no row for it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        idle();
        assertEquals("Download cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(new UserPrefs(app).getDownloadQueue().isEmpty());
        waitUntil("the redrawn list", () -> list().getChildCount() == 2);
        assertEquals(R.drawable.ic_action_download, icon(segment("Intro").findViewById(R.id.download_icon)));
        // A cancelled download leaves no file in the files dir.
        assertFalse(new File(app.getFilesDir(), PODCAST).exists());
    }

    @Test
    public void theDownloadsListShowsAndDeletesFiles() throws Exception {
        File file = new File(app.getFilesDir(), PODCAST);
        // Placed where a completed download ends up, so the downloads screen lists it.
        Files.write(file.toPath(), new byte[100]);
        activity.findViewById(R.id.manage_downloads).performClick();
        idle();
        AudioDownloadsFragment downloads = (AudioDownloadsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AudioDownloadsFragment.class.getName());
        ListView files = downloads.requireView().findViewById(android.R.id.list);
        waitUntil("the downloads", () -> files.getChildCount() == 1);
        View cell = files.getChildAt(0);
        assertEquals("Podcasts", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        String name = ((TextView) cell.findViewById(R.id.fileName)).getText().toString();
        // The shown name must contain both the segment caption and the file name.
        assertTrue(name, name.contains("Intro") && name.contains("week-intro.wav"));

        cell.findViewById(R.id.delete_icon).performClick();
        // Deletion happens only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, downloads.requireView().findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void aLockedEpisodeGoesThroughThePaywall() {
        UserPrefs prefs = new UserPrefs(app);
        // Five free views are recorded for the current month before the locked segment is tapped.
        prefs.setFreeStoryViewedCount(5);
        prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
        tap("Full interview");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PayMeterFragment.TAG));
        // The paywall stops playback before any player is given a stream.
        assertNull(lastPlayer());

        // A free segment still plays after the paywall was shown.
        tap("Intro");
        assertTrue(AudioService.isPlaying());
    }
}

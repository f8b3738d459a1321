/*
 * Drives the section front as the launcher opens it for publication 1, on a tall screen so lists
 * lay out many rows, against the feed server. Before each test some statics are reset and the
 * current publication is set; a test that needs different data calls useData, which edits a copy
 * of the server's data and restarts the server on it, and the after step puts the default data
 * back. The tests cover menu navigation, back order, pull to refresh, the timeline filter, My Home
 * editing, settings, first-run dialogs, a publication change and an offline start. The helpers at
 * the end find the content fragment, collect visible texts, tap adapter rows and wait for lists to
 * load.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.AppTestBase;
import com.calvabex.PlayServicesShadows;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.LiveAudioPlayerFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import feedserver.FeedServer;
import standin.baron.BaronWeatherActivity;

/** The section front as the launcher opens it for publication 1, and its menu, refresh, timeline,
 *  My Home, settings and first-run dialogs. */
@Config(qualifiers = "w360dp-h2000dp")
public class SectionFrontActivityTest extends AppTestBase {

    /**
     * The test application, used to build preferences and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by useData; when it is non-null, the after step restores the default server data.
     * JUnit builds a new instance for each test, so it starts out null every time.
     */
    private Path data;

    @Before
    public void freshProcess() throws Exception {
        // One JVM runs every test; a real launch starts with these statics unset.
        setStatic(SectionHandler.class, "showHomePage", false);
        // The My Home helper is cached in a static, so it would otherwise carry one test's
        // sections into the next.
        setStatic(MyHomeSectionModel.class, "myHomeSectionHelper", null);
        // Every test starts on publication 1, since the publication-change test leaves 2 saved.
        prefs().setCurrentPubId(1);
    }

    @After
    public void defaultData() throws Exception {
        // Only a test that swapped the data restarts the server, back on the default directory.
        if (data != null) {
            FeedServer.stop();
            FeedServer.start(Paths.get("stubs/feed-server/data"));
        }
    }

    /** The stand-in serves a copy of its data, edited: config.json values and categories left out. */
    private void useData(String[][] configValues, String... droppedCategories) throws Exception {
        // Works on a temporary copy, so the shared data directory is never edited.
        data = Files.createTempDirectory("feed-t7");
        try (Stream<Path> files = Files.list(Paths.get("stubs/feed-server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator)
                Files.copy(f, data.resolve(f.getFileName()));
        }
        String config = Files.readString(data.resolve("config.json"));
        // Only a key written exactly as "key": "" is replaced, and its value goes in as raw JSON,
        // so a string needs its own quotes: {"timeline", "\"Latest\""} turns "timeline": "" into
        // "timeline": "Latest". A key not written that way is left as it was, with no error.
        for (String[] kv : configValues)
            config = config.replace("\"" + kv[0] + "\": \"\"", "\"" + kv[0] + "\": " + kv[1]);
        Files.writeString(data.resolve("config.json"), config);
        StringBuilder categories = new StringBuilder();
        // Filters line by line: a line is dropped when it contains any of the given strings, so
        // each category must sit on its own line. With no strings given, every line is kept.
        for (String line : Files.readAllLines(data.resolve("categories.json"))) {
            if (Stream.of(droppedCategories).noneMatch(line::contains))
                categories.append(line).append('\n');
        }
        Files.writeString(data.resolve("categories.json"), categories);
        // Restarted so that requests from the app are answered from the edited copy.
        FeedServer.stop();
        FeedServer.start(data);
    }

    @Test
    public void launchShowsHomePageAndMyHomeWithStoriesFromTheStandIn() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        assertEquals("Home", text(front, R.id.sectionName));
        // The home page's content view is an adapter of tiles, one per section.
        AdapterView<?> tiles = (AdapterView<?>) content(front).getView();
        assertTrue(texts(tiles).containsAll(List.of("My Home", "News", "Local", "Football", "Basketball", "Obituaries")));
        // The parent Sports entry is not a tile, even though Football and Basketball are.
        assertFalse(texts(tiles).contains("Sports"));

        pick(tiles, "My Home");
        assertTrue(content(front) instanceof MyHomeFragment);
        assertEquals("My Home", text(front, R.id.sectionName));
        List<String> cells = myHomeCells(front);
        assertTrue(cells.toString(), cells.containsAll(List.of("News", "Local", "Football",
                "River Road bridge closed after inspection finds cracks", "Library volunteers sort 10,000 donated books",
                "Riverbend High wins season opener 21-14")));
        // Only the prefix is checked, because the rest of the label is a time.
        assertTrue(text(front, R.id.lastUpdated).startsWith("Updated: "));
    }

    @Test
    public void menuOpensEachSectionTypeInPlace() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        pick(openMenu(front), "News");
        // Picking a section closes the menu page.
        assertNull(front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertEquals("News", text(front, R.id.sectionName));
        List<String> rows = sectionRows(front);
        assertEquals("River Road bridge closed after inspection finds cracks", rows.get(0));
        assertTrue(rows.contains("School board approves new library hours"));
        assertTrue(text(front, R.id.lastUpdated).startsWith("Updated: "));
        // Intents started earlier are dropped so that started() sees the story pager.
        dropStarted();
        ((ViewGroup) row(content(front).getView().findViewById(android.R.id.list), rows.get(1))).getChildAt(0).performClick();
        Intent story = started(StoryViewActivity.class);
        assertEquals(1, story.getIntExtra("ContentIdPosition", -1));
        // a row's share button, tagged with its position, shares the item
        View share = new View(front);
        share.setId(R.id.share);
        share.setTag(1);
        front.onClick(share);
        // The share goes out as a chooser wrapping the send intent.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("School board approves new library hours"));

        pick(openMenu(front), "Sports");
        // Sports has children, so picking it opens their list inside the menu page, where Football
        // is then picked.
        pick(front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView().findViewById(R.id.childList), "Football");
        assertEquals("Football", text(front, R.id.sectionName));
        assertTrue(sectionRows(front).contains("Riverbend High wins season opener 21-14"));

        pick(openMenu(front), "Live Radio");
        assertTrue(content(front) instanceof LiveAudioPlayerFragment);
        assertEquals("Live Radio", text(front, R.id.sectionName));

        pick(openMenu(front), "Live Chat");
        assertTrue(content(front) instanceof VideoChatFragment);
        assertEquals("Live Chat", text(front, R.id.sectionName));

        pick(openMenu(front), "My Home");
        assertTrue(content(front) instanceof MyHomeFragment);
        assertTrue(myHomeCells(front).contains("River Road bridge closed after inspection finds cracks"));
    }

    /** The home page shown while a section still loads stays the home page, with no crash. */
    @Test
    public void homePageShownWhileASectionLoadsStaysTheHomePage() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        Throwable[] crash = new Throwable[1];
        // The default handler receives exceptions from background threads, so a crash during the
        // load is recorded here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            // The load of section 10 starts and the home icon is tapped right away, before that
            // load can finish.
            SectionSelectorFragment.loadSection(SectionHandler.getSection(10), front);
            front.findViewById(R.id.appIcon).performClick();
            // The wait stops on a crash, on a content list being set, or after 3 seconds; the test
            // passes only when the time runs out with neither.
            long end = System.currentTimeMillis() + 3000;
            waitUntil("the section's load", () -> crash[0] != null || front.mContentList != null || System.currentTimeMillis() > end);
        } finally {
            // The handler is cleared even if the wait fails, so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertNull(crash[0]);
        assertNull(front.mContentList);
        assertEquals("Home", text(front, R.id.sectionName));
    }

    /** Each return to the home page keeps one floating iSay button, and runs no first start again. */
    @Test
    public void resumingTheHomePageKeepsOneSubmitButton() throws Exception {
        // The splash screen is launched so that the front goes through its first-start path.
        launchSplashScreen();
        // Turns on the custom iSay button; the finally block re-inits the remote config so later
        // tests see the default.
        setRemoteConfig("UseCustomISay", "true");
        try {
            ActivityController<SectionFrontActivity> front = Robolectric.buildActivity(SectionFrontActivity.class,
                    started(SectionFrontActivity.class)).setup();
            idle();
            // Two full pause-to-resume cycles, each of which could add another button if a resume
            // added one.
            front.pause().stop().restart().resume().pause().stop().restart().resume();
            idle();
            ViewGroup container = front.get().findViewById(R.id.section_front_container);
            int buttons = 0;
            // Counts only direct children of the container that carry the button's id.
            for (int i = 0; i < container.getChildCount(); i++)
                buttons += container.getChildAt(i).getId() == R.id.btnSubmit ? 1 : 0;
            assertEquals(1, buttons);
        } finally {
            RemoteConfig.init();
        }
    }

    @Test
    public void backGoesFromASectionToMyHomeThenToTheHomePageThenCloses() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        pick((AdapterView<?>) content(front).getView(), "My Home");
        myHomeCells(front);
        pick(openMenu(front), "News");
        sectionRows(front);
        // Back from News goes to My Home, then back again goes to the home page.
        for (String screen : List.of("My Home", "Home")) {
            front.onBackPressed();
            idle();
            assertEquals(screen, text(front, R.id.sectionName));
        }
        // A third back on the home page finishes the activity.
        front.onBackPressed();
        assertTrue(front.isFinishing());
    }

    @Test
    public void menuOpensScreensOfOtherSectionTypes() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        pick(openMenu(front), "iSay");
        // iSay opens a dialog fragment rather than a section page.
        DialogFragment isay = (DialogFragment) front.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT");
        assertTrue(isay.getDialog().isShowing());
        isay.dismiss();
        idle();

        pick(openMenu(front), "Obituaries");
        // Obituaries opens a web page, whose address comes from the intent data or the extra.
        assertEquals("http://localhost:8089/pages/obituaries", webPage(nextStarted()));

        pick(openMenu(front), "Weather");
        Intent weather = started(NativeWeatherActivity.class);
        assertEquals("http://localhost:8089/weather?zip_code=12345", weather.getStringExtra("weatherUrl"));

        // The radar needs the location: an info sheet first, then the system's question.
        pick(openMenu(front), "Radar");
        // No activity starts before the location permission is granted.
        assertNull(nextStarted());
        DialogFragment sheet = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag("com.calvabex.fragments.LocationPermissionDialogFragment");
        assertTrue(texts(sheet.getDialog().getWindow().getDecorView()).contains("Share location"));
        sheet.getDialog().findViewById(R.id.btnShareLocation).performClick();
        idle();
        // The system request asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(front).getLastRequestedPermission().requestedPermissions[0]);
        // With the permission granted, a second Radar pick goes straight to the radar activity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pick(openMenu(front), "Radar");
        Intent baron = started(BaronWeatherActivity.class);
        assertEquals("Map", texts(start(baron).getWindow().getDecorView()).get(0));
    }

    @Test
    public void pullToRefreshShowsTheStandInsNewStories() throws Exception {
        // No edits are made; the copy only lets the test change stories.json afterwards.
        useData(new String[0][0]);
        SectionFrontActivity front = launchSectionFront(1);
        pick(openMenu(front), "News");
        assertFalse(sectionRows(front).contains("Council passes the budget"));

        // replaceFirst on the escaped bracket matches the first [ in the file and puts the new
        // story first in its array.
        String stories = Files.readString(data.resolve("stories.json")).replaceFirst("\\[",
                "[{\"id\": 109, \"section\": 10, \"type\": \"story\", \"age\": 1, \"title\": \"Council passes the budget\", \"body\": [\"Yes.\"]},");
        Files.writeString(data.resolve("stories.json"), stories);
        SwipeRefreshLayout swipe = content(front).getView().findViewById(R.id.swipeRefreshLayout);
        // setRefreshing(true) does not call the listener, so the private listener is read by
        // reflection and called directly, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first so the test can check that finishing the load turns it
        // off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("the new story", () -> sectionRows(front).contains("Council passes the budget"));
        assertFalse(swipe.isRefreshing());
        assertTrue(text(front, R.id.lastUpdated).startsWith("Updated: "));
    }

    @Test
    public void timelineListsAllSectionsAndItsFilterNarrowsIt() throws Exception {
        // Sets the timeline key and drops the category lines containing "menu" and "myhome"; the
        // front then opens on the timeline named Latest.
        useData(new String[][]{{"timeline", "\"Latest\""}}, "\"menu\"", "\"myhome\"");
        SectionFrontActivity front = launchSectionFront(1);
        assertEquals("Latest", text(front, R.id.sectionName));
        // The rows arrive after launch, so the test waits for more than five of them.
        waitUntil("the timeline", () -> sectionRows(front).size() > 5);
        List<String> rows = sectionRows(front);
        assertTrue(rows.toString(), rows.containsAll(List.of("River Road bridge closed after inspection finds cracks",
                "Library volunteers sort 10,000 donated books", "Riverbend High wins season opener 21-14")));

        front.findViewById(R.id.selectTimelineSections).performClick();
        idle();
        DialogFragment filter = (DialogFragment) front.getSupportFragmentManager().findFragmentByTag("TimelineSettingsFragment");
        View filterView = filter.getView();
        // The label counts the chosen sections and uses the singular form for one.
        assertEquals("0 sections selected", ((TextView) filterView.findViewById(R.id.label2)).getText().toString());
        AdapterView<?> grid = filterView.findViewById(R.id.sectionList);
        pick(grid, "Football");
        assertEquals("1 section selected", ((TextView) filterView.findViewById(R.id.label2)).getText().toString());
        // Cancelling the dialog still saves the choice, which is stored as the text "13 ".
        filter.getDialog().cancel();
        idle();
        assertEquals("13 ", prefs().getUserSections());
        // The timeline reloads after the filter changes, so the test waits until the News story
        // has left it.
        waitUntil("the filtered timeline", () -> !sectionRows(front).contains("River Road bridge closed after inspection finds cracks"));
        assertTrue(sectionRows(front).contains("Riverbend High wins season opener 21-14"));
    }

    /** A saved My Home section that the config no longer has is left out; the others still show. */
    @Test
    public void myHomeLeavesOutASavedSectionThatIsGone() throws Exception {
        // Id 99 is missing from the config, while 10 is not; My Home has to still show section
        // 10's story.
        prefs().setMyHomeUserSectionIds("[99,10]");
        SectionFrontActivity front = launchSectionFront(1);
        pick((AdapterView<?>) content(front).getView(), "My Home");
        assertTrue(myHomeCells(front).contains("River Road bridge closed after inspection finds cracks"));
    }

    @Test
    public void myHomeEditKeepsTheChosenSectionsInOrder() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        pick((AdapterView<?>) content(front).getView(), "My Home");
        myHomeCells(front);
        RecyclerView grid = content(front).getView().findViewById(R.id.recyclerView);
        // The edit screen opens from the grid cell labelled Add sections.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains("Add sections"))
                grid.getChildAt(i).performClick();
        }
        idle();
        // The edit dialog belongs to the My Home fragment's child manager, not the activity's.
        DialogFragment edit = (DialogFragment) content(front).getChildFragmentManager()
                .findFragmentByTag("com.calvabex.fragments.MyHomeEditPageFragment");
        AdapterView<?> sections = edit.getDialog().findViewById(android.R.id.list);
        // Sections under a parent show the parent's name in brackets.
        assertEquals(List.of("News", "Local", "[Sports] Football", "Weather", "[Sports] Basketball", "Business"), texts(sections).subList(0, 6));
        // Each tap toggles its box: Local is dropped and Business is added, as the saved ids and
        // the missing Local story then show.
        row(sections, "Local").findViewById(R.id.sectionCheckBox).performClick();
        row(sections, "Business").findViewById(R.id.sectionCheckBox).performClick();
        // Business is moved up twice, with an idle after each move so the list rebinds before the
        // next row lookup.
        for (int i = 0; i < 2; i++) {
            row(sections, "Business").findViewById(R.id.moveUp).performClick();
            idle();
        }
        edit.getDialog().findViewById(R.id.save).performClick();
        idle();
        // The choice is saved as a JSON array of ids in the new order.
        assertEquals("[10,13,15,21]", prefs().getMyHomeUserSectionIds());
        waitUntil("the new My Home", () -> texts(grid).contains("Paper mill plans expansion, 80 new jobs"));
        List<String> cells = texts(grid);
        assertFalse(cells.contains("Library volunteers sort 10,000 donated books"));
        // Business was moved ahead of the weather cell, so its cell comes first.
        assertTrue(cells.indexOf("Business") < cells.indexOf("Partly Cloudy"));
    }

    @Test
    public void settingsPageShowsItsItemsAndKeepsTheReadersChoices() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        View settings = openSettings(front);
        TextView about = settings.findViewById(R.id.aboutApp);
        assertEquals("About Riverbend Gazette", about.getText().toString());
        about.performClick();
        idle();
        AboutFragment aboutPage = (AboutFragment) front.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT");
        assertEquals("Riverbend Gazette", ((TextView) aboutPage.getView().findViewById(R.id.pubName)).getText().toString());
        front.onBackPressed();
        idle();

        dropStarted();
        settings.findViewById(R.id.terms).performClick();
        assertEquals("http://localhost:8089/pages/terms", webPage(nextStarted()));
        settings.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("http://localhost:8089/pages/privacy", webPage(nextStarted()));

        SeekBar font = settings.findViewById(R.id.seekBar);
        // The listener is called with fromUser true, as a drag would call it; step 3 is stored as
        // font size 140.
        font.setProgress(3);
        shadowOf(font).getOnSeekBarChangeListener().onProgressChanged(font, 3, true);
        assertEquals(140, prefs().getFontSize());
        EditText interval = settings.findViewById(R.id.refrershCnt);
        assertEquals("15", interval.getText().toString());
        // The new interval is saved on the text change, with no confirm step.
        interval.setText("30");
        assertEquals(30, prefs().getUpdateInterval());
        // Autoplay starts on, so one tap turns it off.
        settings.findViewById(R.id.chkAutoPlayVdo).performClick();
        assertFalse(prefs().isAutoPlayEnabled());

        settings.findViewById(R.id.pushNotification).performClick();
        idle();
        NotificationSettingsFragment notifications = (NotificationSettingsFragment) front.getSupportFragmentManager()
                .findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT");
        View notificationsView = notifications.getView();
        assertTrue(texts(notificationsView).containsAll(List.of("Breaking News", "Sports", "Weather Alerts")));
        // The sound switch is enabled while push is on and is disabled once push is turned off.
        assertTrue(notificationsView.findViewById(R.id.soundSwitch).isEnabled());
        notificationsView.findViewById(R.id.pushSwitch).performClick();
        assertFalse(WhizFCMInterface.isPushEnabled(app));
        assertFalse(notificationsView.findViewById(R.id.soundSwitch).isEnabled());

        // Back leaves the notification page, then goes from the settings to the section menu, then closes it.
        front.onBackPressed();
        idle();
        assertNull(front.getSupportFragmentManager().findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT"));
        front.onBackPressed();
        idle();
        assertTrue(texts(front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView()).contains("Obituaries"));
        front.onBackPressed();
        idle();
        assertNull(front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        // The header shows again once the menu page is gone.
        assertEquals(View.VISIBLE, front.findViewById(R.id.header).getVisibility());
    }

    /** Firebase Analytics, asked for its id first, answers only after two minutes here; the shadow answers at once. */
    @Test
    @Config(shadows = PlayServicesShadows.NoAnalyticsService.class)
    public void feedbackEmailGoesToThePublisher() throws Exception {
        // Settings are opened from the menu, and earlier intents are dropped so that the next one
        // taken is the email.
        View settings = openSettings(launchSectionFront(1));
        dropStarted();
        settings.findViewById(R.id.feedback).performClick();
        Intent[] sent = new Intent[1];
        // The email intent starts only after an asynchronous step, so the test polls the started
        // intents.
        waitUntil("the feedback email", () -> (sent[0] = nextStarted()) != null);
        Intent mail = sent[0];
        assertEquals("Aiken News (Riverbend Gazette) Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void firstRunChainAsksConsentThenPushThenCcpaThenChecksForUpdate() throws Exception {
        // The consent config carries HTML, a title and the texts of both buttons.
        useData(new String[][]{{"user_consent_screen", "{\"user_consent_html\": \"<p>We use your data.</p>\", "
                + "\"dialog_title\": \"Your privacy\", \"ok_button_text\": \"I agree\", \"cancel_button_text\": \"No thanks\"}"}});
        SectionFrontActivity declined = launchSectionFront(1);
        // Idling the main looper for a second runs delayed posts, which is when the consent sheet
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment consent = (DialogFragment) declined.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment");
        assertTrue(texts(consent.getDialog().getWindow().getDecorView()).containsAll(List.of("Your privacy", "No thanks", "I agree")));
        // Declining consent finishes the activity.
        consent.getDialog().findViewById(R.id.btnDecline).performClick();
        idle();
        assertTrue(declined.isFinishing());

        SectionFrontActivity front = launchSectionFront(1);
        // Marking the device as in California before consent makes the CCPA banner follow in the
        // chain.
        prefs().setIsCCPADeviceInCA(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        consent = (DialogFragment) front.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment");
        consent.getDialog().findViewById(R.id.btnAccept).performClick();
        idle();
        assertTrue(prefs().isUserConsentAccepted());
        dropStarted();
        DialogFragment push = (DialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag("com.calvabex.fragments.PushNotificationConsentDialogFragment");
        ((AlertDialog) push.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs().getWhizPushEnabledFirstTime());
        assertEquals(1, prefs().getWhizPushEnabled());
        // The CCPA banner is shown inside the section front's container.
        assertTrue(texts(front.findViewById(R.id.section_front_container)).contains("Click here to opt out"));
        front.findViewById(R.id.ccpaAccept).performClick();
        idle();
        assertTrue(prefs().isCCPAAccepted());
        // Accepting removes the banner's view.
        assertNull(front.findViewById(R.id.ccpaAccept));
        // The update-check date stays 0 and no activity starts, so the chain ends without an
        // update screen.
        assertEquals(0, prefs().getAppUpdateCheckedDate());
        assertNull(nextStarted());
    }

    /** The consent sheet recreated with its activity has lost the activity's listener, and finds the consent
     *  config gone after a config refresh: it shows the error page and Accept still answers. */
    @Test
    public void recreatedConsentSheetStillAnswers() throws Exception {
        useData(new String[][]{{"user_consent_screen", "{\"user_consent_html\": \"<p>We use your data.</p>\"}"}});
        launchSplashScreen();
        ActivityController<SectionFrontActivity> front = Robolectric.buildActivity(SectionFrontActivity.class,
                started(SectionFrontActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The consent config is emptied before the recreation, so the restored sheet finds none.
        setStatic(AppConfig.class, "user_consent_screen", "");
        // recreate builds a new activity, and the fragment manager restores the sheet into it.
        front.recreate();
        // The lookup goes through front.get(), since the recreation replaced the activity.
        DialogFragment consent = (DialogFragment) front.get().getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment");
        consent.getDialog().findViewById(R.id.btnAccept).performClick();
        idle();
        assertTrue(prefs().isUserConsentAccepted());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void changingPublicationRestartsTheAppWithTheNewOne() throws Exception {
        SectionFrontActivity front = launchSectionFront(1);
        pick(openMenu(front), "News");
        openMenu(front);
        front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView()
                .findViewById(R.id.changePublication).performClick();
        // Change publication starts the selector, whose result comes back to the front.
        Intent choose = nextStarted();
        PaperSelectorActivity selector = start(choose);
        RecyclerView papers = selector.findViewById(R.id.paperList);
        // The list fills asynchronously; two rows means both publications are bound.
        waitUntil("the publications", () -> papers.getChildCount() == 2);
        assertEquals(List.of("Lakeside Courier", "Riverbend Gazette"), texts(papers));
        // the current publication's row, recycled for another, loses its highlight and check mark
        RecyclerView.ViewHolder current = papers.getChildViewHolder(papers.getChildAt(1));
        assertNotNull(current.itemView.getBackground());
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) papers.getAdapter()).onBindViewHolder(current, 0);
        assertNull(current.itemView.getBackground());
        assertNull(((TextView) current.itemView.findViewById(R.id.tvPaperName)).getCompoundDrawables()[0]);
        // Picking the first row, Lakeside Courier, ends the selector with RESULT_OK.
        papers.getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // The app ends its process to restart; here the exit is refused and the rest goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit from ending the test JVM.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Delivering the selector's result to the front runs the switch to the new
            // publication.
            shadowOf(front).receiveResult(choose, Activity.RESULT_OK, null);
        } finally {
            // The manager is removed even when the result handling throws.
            System.setSecurityManager(null);
        }
        assertTrue(front.isFinishing());
        assertEquals(2, prefs().getCurrentPubId());
        // Section 10's cached content was cleared by the switch.
        assertNull(new ContentTable().getAllContentList(10, false));
        // The restart begins at the splash screen, which already shows the new paper's name.
        SplashScreenActivity splash = start(started(SplashScreenActivity.class));
        assertEquals("Lakeside Courier", ((TextView) splash.findViewById(R.id.tvPaperName)).getText().toString());
        Intent next = started(SectionFrontActivity.class);
        assertEquals("Lakeside Courier", AppConfig.getPaperName());
        assertEquals("Home", text(start(next), R.id.sectionName));
    }

    @Test
    public void offlineStartShowsTheCachedSections() throws Exception {
        SectionFrontActivity online = launchSectionFront(1);
        pick(openMenu(online), "News");
        List<String> news = sectionRows(online);
        // Stopping the server leaves the app only its cache; the finally block restarts the server
        // on the default data.
        FeedServer.stop();
        try {
            SectionFrontActivity offline = launchSectionFront(1);
            assertEquals("Home", text(offline, R.id.sectionName));
            pick(openMenu(offline), "News");
            // The offline list has to match the rows seen online.
            assertEquals(news, sectionRows(offline));
            assertTrue(text(offline, R.id.lastUpdated).startsWith("Updated: "));
        } finally {
            FeedServer.start(Paths.get("stubs/feed-server/data"));
        }
    }

    // ---- what the user sees ----

    private UserPrefs prefs() {
        // Builds a new preferences object over the application on each call.
        return new UserPrefs(app);
    }

    /**
     * Writes a static field, private ones included; the null receiver is what makes the write
     * static.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Collects texts depth first, skipping any view that is not VISIBLE together with its whole
     * subtree; a null view gives an empty list.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v == null || v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static String text(SectionFrontActivity front, int id) {
        return ((TextView) front.findViewById(id)).getText().toString();
    }

    /**
     * The section front shows its current page in this container.
     */
    private static Fragment content(SectionFrontActivity front) {
        return front.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
    }

    /**
     * Returns the first laid-out child whose visible texts include the label as an exact string;
     * rows not laid out are not searched.
     */
    private static View row(AdapterView<?> list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(label))
                return list.getChildAt(i);
        }
        throw new AssertionError(label + " not in " + texts(list));
    }

    /** Taps the row showing this label, as the user would. */
    private static void pick(AdapterView<?> list, String label) {
        // The click uses the row's adapter position and id, as a real tap on the row would.
        View row = row(list, label);
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static AdapterView<?> openMenu(SectionFrontActivity front) {
        // The menu is shown as the fragment tagged SETTINGS_PAGE_FRAGMENT, the same tag the
        // settings page uses.
        front.findViewById(R.id.sectionSelector_button).performClick();
        idle();
        Fragment page = front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
        assertNotNull(page);
        return page.getView().findViewById(android.R.id.list);
    }

    private static View openSettings(SectionFrontActivity front) {
        // Settings are opened through the base class's menu item helper.
        openMenuItem(front, R.id.menuSettings);
        return front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView();
    }

    /** The address a web page was opened with, in a browser tab or the app's web view. */
    private static String webPage(Intent intent) {
        // A browser tab gets the address as intent data, and the app's web view gets it in the
        // WebKitUrl extra.
        return intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("WebKitUrl");
    }

    /** Titles of the rows the story list shows, once loaded. */
    private static List<String> sectionRows(SectionFrontActivity front) {
        // The check fails with the fragment's name when the content is not a section list.
        Fragment list = content(front);
        assertTrue(String.valueOf(list), list instanceof SectionFrontFragment);
        // The list counts as loaded once its progress view is no longer visible.
        waitUntil("the story list", () -> list.getView().findViewById(android.R.id.progress).getVisibility() != View.VISIBLE);
        List<String> out = new ArrayList<>();
        AdapterView<?> rows = list.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Rows without a title view are skipped.
            TextView title = rows.getChildAt(i).findViewById(R.id.title);
            if (title != null)
                out.add(title.getText().toString());
        }
        return out;
    }

    private static List<String> myHomeCells(SectionFrontActivity front) {
        RecyclerView grid = content(front).getView().findViewById(R.id.recyclerView);
        // Waits until the grid has an adapter and at least one child before reading its texts.
        waitUntil("the My Home cells", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return texts(grid);
    }
}

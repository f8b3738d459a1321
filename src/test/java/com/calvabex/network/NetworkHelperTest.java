/*
 * Checks NetworkHelper's feed jobs against a local FeedServer that serves files from
 * stubs/feed-server/data, after the setup of each test has loaded publication 1's sections and
 * stored them. A test that needs different data calls serveWith, which copies the directory now
 * being served into a temporary one with one file edited and restarts the server on it. The static
 * served field remembers that directory, so a second edit in the same test builds on the first.
 * After each test the server goes back to the standard data. Results are checked both as returned
 * and as later found in the content and section tables, which the tests poll with waitUntil
 * because storing may finish after the call returns.
 */
package com.calvabex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;

import com.calvabex.AppTestBase;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import feedserver.FeedServer;

/** The feed jobs of the data layer, against the feed stand-in, after the publication config is loaded. */
public class NetworkHelperTest extends AppTestBase {
    /**
     * The expected feed, media and story URLs in the assertions are all built on this root.
     */
    private static final String BASE = "http://localhost:8089/";
    /**
     * This is a relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path DATA = Paths.get("stubs/feed-server/data");

    /**
     * It is static so that it outlives a single serveWith call; serveStandardData resets it to
     * DATA, so edits never carry into the next test.
     */
    private static Path served = DATA;

    private Application app;
    private ArrayList<SectionTable.Section> sections;

    @Before
    public void loadPublication() {
        // Publication 1 is selected before the config is fetched, and each later call in a test
        // works within that publication.
        app = RuntimeEnvironment.getApplication();
        new UserPrefs(app).setCurrentPubId(1);
        sections = NetworkHelper.getSections(app, true);
        assertNotNull("publication config", sections);
        // The section list just fetched becomes the handler's tree, and the SectionHandler lookups
        // in the tests read that tree.
        assertTrue(SectionHandler.initSections(app, sections));
        // The tests read stored sections and content, so setup waits until the cache is reported
        // available instead of racing the store.
        waitUntil("sections stored", () -> new UserPrefs(app).isCacheAvailable());
    }

    @After
    public void serveStandardData() throws Exception {
        // This runs after every test, including failed ones and ones that already stopped the
        // server, so the next test always starts on unedited data.
        FeedServer.stop();
        FeedServer.start(served = DATA);
    }

    /** Restarts the stand-in on a copy of the data it serves, with one file edited. */
    private static void serveWith(String file, UnaryOperator<String> edit) throws Exception {
        // Each call gets a fresh directory, so it never overwrites the files it is copying from.
        Path dir = Files.createTempDirectory("feed-data");
        // Only the top-level entries of the served directory are listed and copied.
        try (Stream<Path> files = Files.list(served)) {
            for (Path f : files.collect(Collectors.toList())) {
                String text = Files.readString(f);
                // The file is matched by bare file name and the edit sees its whole text. The
                // copies get new modification times, which is why the first test sets the
                // originals' times back.
                Files.writeString(dir.resolve(f.getFileName()), f.getFileName().toString().equals(file) ? edit.apply(text) : text);
            }
        }
        FeedServer.stop();
        // Assigning served here is what lets a second serveWith in the same test copy the already
        // edited files.
        FeedServer.start(served = dir);
    }

    private static List<String> titles(List<ContentItem> items) {
        return items.stream().map(ContentItem::getTitle).collect(Collectors.toList());
    }

    private static List<String> labels(List<SectionTable.Section> list) {
        return list.stream().map(SectionTable.Section::getSectionLabel).collect(Collectors.toList());
    }

    /** J1/J2: while the feed's Last-Modified is unchanged the stored sections are used; they rebuild the same tree. */
    @Test
    public void sectionsAreStoredAndReusedWhileThePublicationIsUnchanged() throws Exception {
        assertEquals("Riverbend Gazette", AppConfig.getPaperName());
        // Business is renamed in the data, but the three files then get back their original
        // modification times. The publication therefore looks unchanged, and the next call is
        // expected to return the old labels, without Money.
        serveWith("categories.json", s -> s.replace("\"Business\"", "\"Money\""));
        for (String f : List.of("config.json", "categories.json", "publications.json")) {
            Files.setLastModifiedTime(served.resolve(f), Files.getLastModifiedTime(DATA.resolve(f)));
        }
        assertEquals(labels(sections), labels(NetworkHelper.getSections(app, true)));
        // With false as the second argument, an unchanged publication checked again at once is
        // expected to give null instead of a list.
        assertNull("no refetch within two hours", NetworkHelper.getSections(app, false));

        // With a null list the tree is built without fresh data, so the lookups below test what
        // was stored.
        assertTrue(SectionHandler.initSections(app, null));
        assertTrue(SectionHandler.showHomePage());
        assertEquals("Home", SectionHandler.getHomePageTitle());
        assertEquals(17, SectionHandler.getSection("My Home").mSectionType);
        // Local carries the feed URL that the RSS test later sees requested, while News below has
        // none.
        assertEquals(BASE + "feed/section/11", SectionHandler.getSection("Local").mUrl);
        assertNull(SectionHandler.getSection("News").mUrl);
        NewsSection sports = SectionHandler.getSection(12);
        assertEquals(List.of("Football", "Basketball"),
                sports.mSubSectionList.stream().map(s -> s.mLabel).collect(Collectors.toList()));
        // Business is still found under its old name, which shows the renamed category was not
        // picked up.
        assertEquals("PREMIUM", SectionHandler.getSection("Business").mProductCode);
        NewsSection radio = SectionHandler.getSection("Live Radio");
        assertEquals(3, radio.mSectionType);
        assertEquals(BASE + "media/radio.wav?sec=30", radio.mUrl);
        // The video chat settings of section 23 are stored as a JSON string and parsed here to
        // reach one field.
        assertEquals(BASE + "chat/display", new JSONObject(new SectionTable().getVideoChatInfo(23)).getString("message_display_uri"));

        // Moving the modification time to now makes the publication count as changed, so the
        // forced fetch returns Money. The stored rows catch up later, hence the wait.
        Files.setLastModifiedTime(served.resolve("categories.json"), FileTime.fromMillis(System.currentTimeMillis()));
        assertTrue(labels(NetworkHelper.getSections(app, true)).contains("Money"));
        waitUntil("new sections stored", () -> {
            ArrayList<SectionTable.Section> rows = new SectionTable().getSectionList(-1, null);
            return rows != null && labels(rows).contains("Money");
        });
    }

    /** J3/J4: a JSON section's stories are returned at once and cached in the content table. */
    @Test
    public void jsonSectionStoriesAreDownloadedAndCached() throws Exception {
        NewsSection news = SectionHandler.getSection("News");
        // The stories come back from this call at once; storing them is checked separately below.
        ArrayList<ContentItem> got = NetworkHelper.getSectionContents(app, news, false);
        assertEquals(List.of("River Road bridge closed after inspection finds cracks",
                "School board approves new library hours", "Farmers market returns to Main Street"), titles(got));

        // A last-updated time above zero for section 10 marks the moment the stored stories can be
        // read.
        waitUntil("stories stored", () -> new SectionTable().getLastUpdated(10) > 0);
        ArrayList<ContentItem> stored = new ContentTable().getAllContentList(10, true);
        assertEquals(titles(got), titles(stored));
        ContentItem bridge = stored.get(0);
        assertTrue(bridge.isSticky());
        assertEquals(BASE + "story/story-101", bridge.getUri());
        ContentItem one = new ContentTable().getStoryContent("story-101", 10);
        assertTrue(one.getContent().startsWith("<p>County engineers closed"));
        // Asset id, type and content id are joined so that one assertion checks all three.
        assertEquals("story-101 story 101", one.getAssetId() + " " + one.getType() + " " + one.getContentId());
        // The media list is kept as a JSON array string, so it is parsed to read the first entry's
        // URL.
        assertEquals(BASE + "media/bridge.png", new JSONArray(bridge.getMediaList()).getJSONObject(0).getString("media"));
        assertNotNull(bridge.getPubDate());
    }

    /** J3: an RSS section (parser_type whiz_rss_stories, in-app parsing on) is read from its XML feed. */
    @Test
    public void rssSectionStoriesAreParsedAndCached() {
        NewsSection local = SectionHandler.getSection("Local");
        // FeedServer writes its request lines to standard output, so output is captured in order
        // to see which URLs were requested.
        ByteArrayOutputStream feedLog = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(feedLog, true));
        ArrayList<ContentItem> got;
        try {
            got = NetworkHelper.getSectionContents(app, local, false);
            waitUntil("the RSS request", () -> feedLog.toString().contains("GET /feed/section/11 -> 200"));
        } finally {
            // Output is restored in finally, so a timed-out wait does not leave later tests
            // writing into the buffer.
            System.setOut(out);
        }
        // The RSS section must be read only from its own feed URL, never from the JSON category
        // endpoint for id 11.
        assertFalse("no JSON fallback", feedLog.toString().contains("/category/11"));
        assertEquals(List.of("Library volunteers sort 10,000 donated books", "Town hall clock runs again after repair",
                "Water main break floods Oak Avenue"), titles(got));

        waitUntil("stories stored", () -> new SectionTable().getLastUpdated(11) > 0);
        ArrayList<ContentItem> stored = new ContentTable().getAllContentList(11, true);
        assertEquals(titles(got), titles(stored));
        ContentItem books = stored.get(0);
        assertEquals("story-111", books.getAssetId());
        assertEquals("Ellen Park", books.getAuthor());
        assertTrue(new ContentTable().getStoryContent("story-111", 11).getContent().contains("Proceeds pay for children"));
        // This is a prefix match, so the icon path may carry text after the image URL.
        assertTrue(books.getIconPath().startsWith(BASE + "media/books.png"));
        assertNotNull(books.getPubDate());
    }

    /** J3: a gallery's photos are fetched by gallery id and stored under it. */
    @Test
    public void galleryPhotosAreDownloadedAndStoredUnderTheGallery() {
        // 161 is the gallery id; the stored photos are looked up under it below.
        ArrayList<ContentItem> got = NetworkHelper.getGalleryContents(app, 16, 161);
        List<String> captions = List.of("The parade starts at noon.", "Pumpkin contest entries.", "Fireworks over the river.");
        assertEquals(captions, titles(got));

        // The lookup returns null until the photos are stored, so non-null is the sign that
        // writing has finished.
        waitUntil("photos stored", () -> new ContentTable().getGalleryContent(Database.getDB(), 161, app) != null);
        ArrayList<ContentItem> stored = new ContentTable().getGalleryContent(Database.getDB(), 161, app);
        assertEquals(captions, titles(stored));
        assertEquals(BASE + "media/festival-1.png", stored.get(0).getUri());
    }

    /** J11, J12, J18: the live TV bar, the alert table and CCPA detection read their feeds. */
    @Test
    public void liveTvAlertTableAndCcpaDetectionReadTheirFeeds() throws Exception {
        ContentItem live = NetworkHelper.getLiveTVFeed(app);
        assertEquals("Live: City Council meeting", live.getTitle());
        assertEquals(BASE + "media/council.mp4?sec=30", live.getUri());
        assertEquals(BASE + "pages/live", live.getShareUrl());
        assertFalse(live.isPaid());

        ArrayList<AlertTableItem> alerts = NetworkHelper.getAlertsTableFeed(app);
        assertEquals(List.of("TRAFFIC", "WEATHER"), alerts.stream().map(AlertTableItem::getAlertTitle).collect(Collectors.toList()));
        assertEquals("River Road bridge closed; use Mill Street.", alerts.get(0).getAlertDescriptionText());

        // Both loopback forms, IPv4 and IPv6, are listed, so a request from this machine matches
        // whichever one the server sees.
        serveWith("site.json", s -> s.replace("\"ccpa_ca_addresses\": []", "\"ccpa_ca_addresses\": [\"127.0.0.1\", \"0:0:0:0:0:0:0:1\"]"));
        NetworkHelper.detectCcpaDeviceLocation(app);
        assertTrue(new UserPrefs(app).isCCPADeviceInCA());
    }

    /** A colour the config cannot give falls back to the default one, and a category with a non-numeric flag is
     *  left out: the rest of the publication still loads. */
    @Test
    public void badColourAndBadCategoryDoNotStopThePublication() throws Exception {
        // An empty colour string is served to check the fallback to the default colour resource.
        serveWith("config.json", s -> s.replace("\"#1F5FA8\"", "\"\""));
        assertNotNull(NetworkHelper.getSections(app, true));
        assertEquals(Color.parseColor(app.getString(R.string.defaultColorScheme)), AppConfig.getAppColorScheme());
        new UserPrefs(app).setLastModified(0); // the next edit may fall in the same second
        // This edit and the next one stack, because serveWith copies from the already edited
        // directory; the colour name "bluish" still cannot be parsed.
        serveWith("config.json", s -> s.replace("\"ios_colorscheme\": \"\"", "\"ios_colorscheme\": \"bluish\""));
        serveWith("categories.json", s -> s.replace("\"label\": \"Obituaries\"", "\"label\": \"Obituaries\", \"my_mf\": \"yes\""));
        List<String> got = labels(NetworkHelper.getSections(app, true));
        // The labels go into the failure message, so a failing run shows which sections actually
        // loaded.
        assertTrue(got.toString(), got.contains("News") && !got.contains("Obituaries"));
        assertEquals(Color.parseColor(app.getString(R.string.defaultColorScheme)), AppConfig.getAppColorScheme());
    }

    /** A body is read as sent, and the content parser skips keys it does not read and null media values. */
    @Test
    public void bodiesAreReadAsSentAndUnreadKeysAndNullsAreSkipped() {
        String body = "{\"response\": {\"content\": [{\"assetid\": \"story-1\", \"title\": \"One\","
                + " \"media\": [{\"media\": \"m.png\", \"share_url\": null}]}], \"count\": 1}, \"status\": \"ok\"}";
        // The body must come back exactly as sent.
        assertEquals(body, NetworkHelper.readInputStream(new ByteArrayInputStream(body.getBytes()), 0));
        ArrayList<ContentItem> got = new JsonParser().parseContent(new ByteArrayInputStream(body.getBytes()), false, false);
        assertEquals(List.of("One"), titles(got));
        // The share_url key with a null value is dropped from the stored media JSON, and only the
        // media URL is kept.
        assertEquals("[{\"media\":\"m.png\"}]", got.get(0).getMediaList());
    }

    /** Stories sort newest first with undated ones last; an item without an asset id compares as unequal. */
    @Test
    public void undatedStoriesSortLastAndItemsWithoutAssetIdCompare() {
        List<ContentItem> list = new ArrayList<>();
        for (String title : List.of("undated", "older", "newer")) {
            ContentItem item = new ContentItem();
            item.setTitle(title);
            list.add(item);
        }
        // Only the second and third items get dates, so the first one exercises the undated case.
        list.get(1).setPubDate(Timestamp.valueOf("2026-01-01 10:00:00"));
        list.get(1).setAssetId("story-1");
        list.get(2).setPubDate(Timestamp.valueOf("2026-01-02 10:00:00"));
        ContentItem undated = list.get(0);
        Collections.sort(list);
        assertEquals(List.of("newer", "older", "undated"), titles(list));
        // The undated item has no asset id, and it must not equal the item that has one.
        assertFalse(undated.equals(list.get(1)));
    }

    /** With the stand-in down each feed job ends as its code says: cached stories stay, the rest give null, empty or false. */
    @Test
    public void feedJobsEndQuietlyWhenTheStandInIsDown() {
        NewsSection news = SectionHandler.getSection("News");
        // News is fetched and stored first, so the cached stories can be checked once the server
        // is down.
        NetworkHelper.getSectionContents(app, news, false);
        waitUntil("stories stored", () -> new SectionTable().getLastUpdated(10) > 0);
        // The flag is set to true beforehand, so the false later proves that detection writes
        // false when the feed cannot be reached.
        new UserPrefs(app).setIsCCPADeviceInCA(true);
        FeedServer.stop();

        // The job returns an empty list, while the three stories cached earlier stay in the table.
        assertEquals(0, NetworkHelper.getSectionContents(app, news, false).size());
        assertEquals(3, new ContentTable().getAllContentList(10, false).size());
        assertEquals(0, NetworkHelper.getSectionContents(app, SectionHandler.getSection("Local"), false).size());
        assertNull(NetworkHelper.getSingleStoryPushContent(app,
                StoryViewActivity.createSingleStoryPushSection(app, BASE + "feed/story/story-151")));
        assertNull(NetworkHelper.getWeather(app, true, ""));
        assertNull(NetworkHelper.getLiveTVFeed(app));
        assertEquals(0, NetworkHelper.getAlertsTableFeed(app).size());
        assertNull(PubListDownloader.downloadPubList(app));
        NetworkHelper.detectCcpaDeviceLocation(app);
        assertFalse(new UserPrefs(app).isCCPADeviceInCA());
        // Section 10 is saved as the user's chosen section, so the timeline is built from the
        // three cached News stories.
        new UserPrefs(app).setUserSections("10 ");
        assertEquals(3, TimeLineHelper.getTimelineContent(app, true).size());
    }
}

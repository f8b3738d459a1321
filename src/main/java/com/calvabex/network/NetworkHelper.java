/*
 * Fetches remote app data over HTTP and turns it into section lists, content items, weather,
 * alerts, live-TV entries and short URLs, caching much of it in the local database and in
 * preferences. Most fetches go through getInputStreamFromURL, which picks the HTTPS or plain
 * connection builder by URL prefix and returns a buffered body stream or null; readInputStream
 * then drains such a stream into a String. Only section configuration uses an OkHttp client, and
 * it is throttled by timestamps and version values kept in UserPrefs. Content fetches try an XML
 * feed first and fall back to a JSON category endpoint, returning copies while a background thread
 * replaces the cached rows. Most failures are caught and logged, and callers get null, false or an
 * empty result instead of an exception.
 */
package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkHelper {
    public static final int MAX_STORIES = 40;
    public static final int MAX_MEDIA_ITEMS = 100;
    /**
     * Milliseconds, applied separately to the connect phase and to each read, so one request is
     * not bounded by a single 8-second total.
     */
    public static final int CONNECTION_TIME_OUT = 8000;

    /**
     * Builds and fires a GET over HTTPS. Non-200 statuses are only logged and the connection is
     * still returned. If an exception happens after openConnection, the partly set-up connection
     * comes back too; null results only when the URL or the open step fails. When both credentials
     * are non-null, a Basic header is built from "user:pass" encoded with NO_WRAP, because a
     * wrapped Base64 line break would corrupt the header value.
     */
    private static HttpsURLConnection createHTTPSConnection(String urlString, String userName, String passWord) {
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(urlString);

            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            // Extends the platform's default agent string rather than replacing it.
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
            conn.setRequestMethod("GET");
            // This is a process-wide system property, so it affects every later connection made
            // through the platform stack, not just this one.
            System.setProperty("http.keepAlive", "false");
            if (userName != null && passWord != null) {
                String basicAuth = "Basic " + Base64
                        .encodeToString((userName + ":" + passWord).getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }

            // getResponseCode is what sends the request and waits for the status, so this blocks
            // for up to the timeouts and, as with any network call on Android, cannot run on the
            // main thread.
            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                Utils.log(urlString + "\n"
                        + "HTTP Error " + status + ": " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Mirrors createHTTPSConnection step for step for non-https URLs; any change to headers,
     * timeouts or auth has to be made in both builders.
     */
    private static HttpURLConnection createHTTPConnection(String urlString, String userName, String passWord) {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECTION_TIME_OUT);
            conn.setReadTimeout(CONNECTION_TIME_OUT);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent") + " Whiz-App");
            conn.setRequestMethod("GET");
            System.setProperty("http.keepAlive", "false");
            if (userName != null && passWord != null) {
                String basicAuth = "Basic " + Base64
                        .encodeToString((userName + ":" + passWord).getBytes(), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
            }

            int status = conn.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                Utils.log(urlString + "\n"
                        + "HTTP Error " + status + ": " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Unauthenticated variant: no Authorization header is sent.
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString) {

        return getInputStreamFromURL(urlString, null, null);
    }

    /**
     * Dispatches on the literal, case-sensitive "https" prefix; a URL starting "HTTPS" takes the
     * plain branch, and the cast there still succeeds because HttpsURLConnection extends
     * HttpURLConnection. getInputStream throws for error statuses such as 404 or 500, and that
     * exception is caught here. Callers therefore see null for connection failures and HTTP errors
     * alike, and also for a null urlString.
     */
    private static BufferedInputStream getInputStreamFromURL(String urlString, String userName, String passWord) {
        BufferedInputStream inStream = null;
        try {
            if (urlString.startsWith("https")) {
                HttpsURLConnection conn = createHTTPSConnection(urlString, userName, passWord);
                if (conn != null) {
                    inStream = new BufferedInputStream(conn.getInputStream());
                }
            } else {
                HttpURLConnection conn = createHTTPConnection(urlString, userName, passWord);

                if (conn != null) {
                    inStream = new BufferedInputStream(conn.getInputStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inStream;
    }

    /**
     * Reads into one fixed buffer and never grows it. A positive streamSize gives streamSize + 1
     * bytes, so 1024 gives 1025; otherwise the buffer is 64 KB. Any bytes beyond the buffer are
     * left unread. A non-null stream is closed on every path. A null stream or a read error yields
     * null after logging. Bytes are decoded with the platform default charset.
     */
    protected static String readInputStream(InputStream is, long streamSize) {
        try {
            byte buf[] = new byte[(streamSize > 0) ? (1 + (int) streamSize) : (64 * 1024)];
            int count = 0, nread = 0;
            // Once the buffer is full, the read is asked for zero bytes and returns 0, which ends
            // the loop; otherwise the loop ends at end of stream (-1).
            while ((nread = is.read(buf, count, (buf.length - count))) > 0) {
                count += nread;
            }

            return new String(buf, 0, count);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e2) {
            }
        }
        Utils.log("readInputStream():failed...");

        return null;
    }


    /**
     * Null covers both a throttled skip and a failed fetch. When the server reports no change, the
     * list comes from the cached section table. After a fresh parse, it comes from
     * Database.parseSections. forceUpdate bypasses only the two-hour throttle, not the
     * unchanged-data check.
     */
    public static ArrayList<SectionTable.Section> getSections(final Context c, boolean forceUpdate) {
        UserPrefs prefs = new UserPrefs(c);
        boolean refreshData = true;
        long lastServerCall = prefs.getConfigLastUpdated();
        boolean isRecentlyFetched = false;
        if (!forceUpdate && lastServerCall > 0) {
            long now = new Date().getTime();
            long diff = now - lastServerCall;

            // Two hours is 7,200,000 ms. For example, a last call 90 minutes ago gives a diff of
            // 5,400,000, which is under the limit, so the method returns null without any request.
            if (diff < (2 * 3600000)) {// 2 hours
                isRecentlyFetched = true;
            }
        }
        if (isRecentlyFetched) {
            return null;
        }

        int pubId = Utils.getCurrentPubId(c);
        // Builds a query of limit=0 followed by the analytics pair, for example
        // publication/7?limit=0&device=android&version=...
        String url = RemoteConfig.getString("BaseUrl") + "publication/" + pubId + "?limit=0&" + getAnalyticsData(c);
        Log.d("MF", url);
        Request request = new Request.Builder().url(url).build();
        // OkHttp sends these credentials only after the server answers with an authentication
        // challenge; see createAuthenticatedClient.
        OkHttpClient client = createAuthenticatedClient("YOUR_API_USERNAME", "YOUR_API_PASSWORD");
        BufferedInputStream is = null;
        try {

            Response response = client.newCall(request).execute();
            Utils.log("getSections()::" + response.toString());
            long lastModifiedDate = -1;
            // The header is parsed as a plain number. A missing header, or one in HTTP date form,
            // fails parsing silently and leaves -1. If the stored value is also -1, the two
            // compare equal below.
            String lastModifiedDateValue = response.header("Last-Modified");
            try {
                lastModifiedDate = Long.parseLong(lastModifiedDateValue);
            } catch (Exception e) {

            }

            int latestVersion = Utils.getAppVersionCode(c);
            int lastVersion = prefs.getLastModifiedVersion();

            // A stored version below this fixed threshold resets push-topic preferences. The
            // stored version is only updated after a successful parse, so the reset repeats on
            // each call until one succeeds.
            if (lastVersion < 2019091700) {
                MFApp.resetPushTopicPrefs(c);
            }

            Log.d("createConnection()", "LastVersion: " + lastVersion + " / CurrentVersion: " + latestVersion);

            // Refresh is skipped only when both values match: the same app version as the last
            // successful load, and the same Last-Modified value. A new app build alone forces a
            // reparse even if the server data is unchanged.
            if (latestVersion == lastVersion) {
                long savedDate = prefs.getLastModified();
                Log.d("createConnection()", "Last-Modified: " + lastModifiedDate + " / Last-Saved: " + savedDate);
                if (lastModifiedDate == savedDate) {
                    refreshData = false;
                }
            }
            InputStream inputStream = response.body().byteStream();
            if (inputStream != null) {
                is = new BufferedInputStream(inputStream);
            }

            // When data is unchanged, the body is not parsed, and the list comes from the local
            // section table sorted by its quoted "order" column (quoted because ORDER is an SQL
            // keyword). The finally block still closes the stream.
            if (!refreshData) {
                LoginManager.reLogin(c);
                return new SectionTable().getSectionList(-1, "\"order\"");
            }

            if (is != null) {
                JsonParser jp = new JsonParser();
                ArrayList<SectionTable.Section> sections = jp.parseSections(is);
                // The three preference values are written only after a non-empty parse, so an
                // empty or failed response leaves the change markers untouched and a later call
                // tries again.
                if (sections != null && sections.size() > 0) {
                    prefs.setLastModified(lastModifiedDate);
                    prefs.setLastModifiedVersion(latestVersion);
                    prefs.setConfigLastUpdated(new Date().getTime());
                    LoginManager.reLogin(c);
                    return Database.parseSections(c, sections);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On a first run with no stored timestamp, the throttle stamp is written even when the
            // fetch failed or came back empty, so a non-forced call within the next two hours
            // returns null without trying.
            if (lastServerCall == 0) {
                prefs.setConfigLastUpdated(new Date().getTime());
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }

        // Reached only when nothing was returned above: after an exception, a null body stream or
        // an empty parse. The toast appears only on the splash screen, and its wording depends on
        // whether cached data exists.
        MFFragmentActivity activity = (MFFragmentActivity) c;
        if (c instanceof SplashScreenActivity) {
            if ((new UserPrefs(c)).isCacheAvailable()) {
                activity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
            } else {
                activity.showToastOnUiThread("Error fetching data from server. Please try again later...");
            }
        }

        return null;
    }

    /**
     * The authenticator runs only when a response demands authentication. It then retries the
     * original request with a Basic Authorization header built from the given pair. The first
     * attempt of each request goes out without credentials, and every challenge is answered with
     * the same pair.
     */
    public static OkHttpClient createAuthenticatedClient(final String username, final String password) {
        OkHttpClient client = new OkHttpClient.Builder().authenticator((Route route, Response response) -> {
            String credential = Credentials.basic(username, password);
            return response.request().newBuilder().header("Authorization", credential).build();
        }).build();

        return client;
    }


    /**
     * Always fetches as a regular section, with isGallery false.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(final Context c,
                                                                         final SectionHandler.NewsSection section, boolean fetchMinimalRecords) {

        return getContents(c, section, false);
    }

    /**
     * Builds a bare section that carries only the gallery id as its section id; the long id is
     * narrowed to int, so values outside int range wrap. Passing isGallery true makes the JSON
     * fallback list children through parent_id and makes the background save replace gallery rows.
     */
    public static ArrayList<ContentTable.ContentItem> getGalleryContents(final Context c,
                                                                         long sectionId, long galleryId) {

        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = (int) galleryId;
        return getContents(c, section, true);

    }

    /**
     * Uses the same source selection as getContents, but with the home-page XML parser and with
     * the last JsonParser flag set to true where getContents passes false. It then returns the
     * first non-empty icon path in feed order. The result is "" when items exist but none has an
     * icon. It is null with no network or on any exception, which includes the case where neither
     * source yields a list. Nothing is written to the database.
     */
    public static String getSectionImage(final Context c, final SectionHandler.NewsSection section, final boolean isGallery) {
        if (!NetworkHelper.isNetworkConnected(c, true)) {
            return null; //no network available, app can work with just local cache
        }

        try {
            boolean useXml = AppConfig.useInAppParsing();
            ArrayList<ContentTable.ContentItem> tempContentList = null;

            // the search and breaking news sections
            if ((section.mUrl != null && (useXml || section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID))
                    || section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                try {

                    String sectionUrl = section.mUrl;
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        // The search term is appended directly to the end of the section URL.
                        sectionUrl += section.mSearchTerm;
                    }
                    Utils.log(sectionUrl);
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionUrl);
                    if (inputStream != null) {
                        XmlParserHomePage parser = new XmlParserHomePage();
                        tempContentList = parser.parseContent(inputStream, section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Search and breaking news never fall back to JSON. For other sections, a null XML
            // result triggers the category endpoint, whether XML was skipped, failed, or the
            // parser returned null.
            if (tempContentList == null && (section.mSectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID &&
                    section.mSectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID)) {

                String url = null;
                // Galleries are queried as children of the id (category?parent_id=12&...) and
                // ordinary sections by path (category/12?...). That is why the analytics string is
                // joined with & in one case and ? in the other.
                if (isGallery) {
                    url = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(c);
                } else {
                    url = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + "?" + getAnalyticsData(c);
                }

                Utils.log("Json fallback: " + url);
                try {
                    BufferedInputStream inputStream = getInputStreamFromURL(url, "YOUR_API_USERNAME", "YOUR_API_PASSWORD");
                    JsonParser parser = new JsonParser();
                    tempContentList = parser.parseContent(inputStream, isGallery, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String imageUrl = "";
            // The first item with a non-empty icon path wins; later items are not examined.
            for (int i = 0; i < tempContentList.size(); i++) {
                if (!TextUtils.isEmpty(tempContentList.get(i).getIconPath())) {
                    return tempContentList.get(i).getIconPath();
                }
            }

            return imageUrl;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the "ca" boolean from the detector's JSON reply through setIsCCPADeviceInCA. Any
     * failure stores false through the finally block, because the early return inside the try
     * still runs it. This covers no network, a null stream, unparsable JSON and a missing field.
     */
    public static void detectCcpaDeviceLocation(final Context c) {
        UserPrefs prefs = new UserPrefs(c);
        boolean success = false;
        try {
            if (!NetworkHelper.isNetworkConnected(c, true)) {
                return;
            }

            BufferedInputStream inputStream = getInputStreamFromURL(AppConfig.getCcpaDetectorUrl());
            if (inputStream != null) {
                // At most 1,025 bytes are read. A longer reply is cut short, then fails JSON
                // parsing, so false is stored.
                String jsonString = readInputStream(inputStream, 1024);
                if (jsonString != null) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    boolean inCA = jsonObject.getBoolean("ca");
                    success = true;
                    prefs.setIsCCPADeviceInCA(inCA);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!success) {
                prefs.setIsCCPADeviceInCA(false);
            }
        }
    }

    /**
     * Returns one of three results: null without network or on an unexpected exception, an empty
     * list when neither source produced items, or copies made by createMiniCopy. The full items go
     * to a background thread that replaces the cached rows, so the database can still hold old
     * content for a moment after this returns.
     */
    private static ArrayList<ContentTable.ContentItem> getContents(final Context c,
                                                                   final SectionHandler.NewsSection section, final boolean isGallery) {
        if (!NetworkHelper.isNetworkConnected(c, true)) {
            return null; //no network available, app can work with just local cache
        }

        try {
            boolean useXml = AppConfig.useInAppParsing();
            ArrayList<ContentTable.ContentItem> tempContentList = null;

            // the search and breaking news sections
            if ((section.mUrl != null && (useXml || section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID))
                    || section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                try {
                    String sectionUrl = section.mUrl;
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        sectionUrl += section.mSearchTerm;
                    }
                    Utils.log(sectionUrl);
                    Log.d("MF", "Section Url: " + sectionUrl);
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionUrl);
                    if (inputStream != null) {
                        XmlParser parser = new XmlParser();
                        tempContentList = parser.parseContent(inputStream, section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (tempContentList == null && (section.mSectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID &&
                    section.mSectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID)) {
                String url = null;
                if (isGallery) {
                    url = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(c);
                } else {
                    url = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + "?" + getAnalyticsData(c);
                }

                Utils.log("Json fallback: " + url);
                Log.d("MF", "Section Url (JSON): " + url);
                try {
                    BufferedInputStream inputStream = getInputStreamFromURL(url, "YOUR_API_USERNAME", "YOUR_API_PASSWORD");
                    JsonParser parser = new JsonParser();
                    tempContentList = parser.parseContent(inputStream, isGallery, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ArrayList<ContentTable.ContentItem> contentList = new ArrayList<ContentTable.ContentItem>(0);
            if (tempContentList != null && tempContentList.size() > 0) {

                for (int i = 0, contentSize = tempContentList.size(); i < contentSize; i++) {
                    // Items from the search and breaking-news feeds are re-tagged with those fixed
                    // section ids, so they are stored and later deleted under those ids. The
                    // re-tag happens before each copy is made.
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        tempContentList.get(i).setSectionId(SectionHandler.NewsSection.SEARCH_SECTION_ID);
                    } else if (section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                        tempContentList.get(i).setSectionId(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID);
                    }

                    ContentTable.ContentItem item = tempContentList.get(i);
                    ContentTable.ContentItem miniCopy = ContentTable.ContentItem.createMiniCopy(item);
                    contentList.add(miniCopy);
                }

                // The caller receives only the copies, and the original items pass to the thread
                // from here on. Old rows for this section or gallery are deleted before saving.
                // The section's last-updated time is set only when the save reports success. An
                // empty result never starts the thread, so the cache stays as it was.
                final ArrayList<ContentTable.ContentItem> savedContentList = tempContentList;
                Thread saveContentThread = new Thread("Database.saveContent()") {
                    @Override
                    public void run() {

                        if (isGallery) {
                            new ContentTable().deleteGalleryContent(section.mSectionId);
                        } else {
                            new ContentTable().deleteSectionContent(section.mSectionId);
                        }

                        if (Database.saveContent(savedContentList)) {
                            long time = new Date().getTime();
                            new SectionTable().setLastUpdated(section.mSectionId, time);
                        }
                    }
                };
                saveContentThread.start();
            }

            return contentList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches from the section's own URL with the XML parser and returns the first parsed item.
     * Before the whole list is saved, the cached row matching that item's asset id and section id
     * is deleted, so the save does not duplicate it. Returns null without network, on failure, or
     * when the feed has no items.
     */
    public static ContentTable.ContentItem getSingleStoryPushContent(final Context c,
                                                                     final SectionHandler.NewsSection section) {
        if (!NetworkHelper.isNetworkConnected(c, true)) {
            return null; //no network available, app can work with just local cache
        }
        ArrayList<ContentTable.ContentItem> itemList = null;
        try {

            try {
                Utils.log(section.mUrl);
                BufferedInputStream inputStream = getInputStreamFromURL(section.mUrl);
                if (inputStream != null) {
                    XmlParser parser = new XmlParser();
                    itemList = parser.parseContent(inputStream, section);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (itemList != null && itemList.size() > 0) {
                ContentTable.ContentItem item = itemList.get(0);
                new ContentTable().delete(item.getAssetId(), item.getSectionID());
                Database.saveContent(itemList);
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads only the first item element of the live-video feed: description becomes the item URL,
     * title the title, and link the share URL. Any exception, or a feed without items, returns
     * null.
     */
    public static ContentTable.ContentItem getLiveTVFeed(Context c) {

        try {
            BufferedInputStream inputStream = getInputStreamFromURL(AppConfig.getLiveVideoUrl());
            XmlDOMParser parser = new XmlDOMParser();
            Document doc = parser.getDocument(inputStream);
            NodeList nl = doc.getElementsByTagName("item");
            if (nl != null && nl.getLength() > 0) {
                Utils.log("live tv feed NOT empty");
                ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
                Element e = (Element) nl.item(0);
                contentItem.setUrl(parser.getValue(e, "description"));
                contentItem.setTitle(parser.getValue(e, "title"));
                contentItem.setShareUrl(parser.getValue(e, "link"));
                // Any non-empty paid value other than "0" marks the item as paid; "0", an empty
                // value or null leaves the default.
                String isPaid = parser.getValue(e, "paid");
                if (!StringUtils.isEmpty(isPaid)) {
                    if (!isPaid.equals("0")) {
                        contentItem.setIsPaid(true);
                    }
                }
                return contentItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts from an empty list, which is returned as-is when the fetch fails or the body is
     * empty; otherwise the parser's result replaces it. The body is capped at 64 KB by
     * readInputStream.
     */
    public static ArrayList<AlertTableItem> getAlertsTableFeed(Context c) {
        ArrayList<AlertTableItem> list = new ArrayList<AlertTableItem>();

        try {
            BufferedInputStream inputStream = getInputStreamFromURL(AppConfig.getAlertTableUrl());
            final String jsonString = readInputStream(inputStream, 0);
            if (!TextUtils.isEmpty(jsonString)) {
                list = JsonParserAlertTable.parseAlertTableData(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Returns the body as text, capped at 64 KB, or null when the connection, the HTTP status or
     * the read fails.
     */
    public static String getDataAsString(String urlString) {
        try {
            BufferedInputStream inputStream = getInputStreamFromURL(urlString);
            return readInputStream(inputStream, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An explicit url takes precedence. Otherwise the configured weather URL and zip code are
     * combined, and if either is null, empty or the literal text "null", the method returns null
     * without a request. For example, weather URL W and zip 10001 give W?zip_code=10001. A failed
     * read passes null to JSONObject, parsing fails, and null is returned.
     */
    public static Weather.WeatherInfo getWeather(final Context c, boolean largeIcon, String url) {
        try {
            String weatherUrl = AppConfig.getWeatherUrl();
            String zipcode = AppConfig.getZipCode();
            String finalUrl = null;
            if(TextUtils.isEmpty(url)) {
                if (weatherUrl == null || weatherUrl.length() == 0 || weatherUrl.equalsIgnoreCase("null") ||
                        zipcode == null || zipcode.length() == 0 || zipcode.equalsIgnoreCase("null")) {
                    return null;
                }

                finalUrl = weatherUrl + "?zip_code=" + zipcode;
            } else {
                finalUrl = url;
            }

            BufferedInputStream inputStream = getInputStreamFromURL(finalUrl);
            String data = readInputStream(inputStream, 0);

            final JSONObject jsonObj = new JSONObject(data);
            Weather.WeatherInfo weatherInfo = new Weather.WeatherInfo();
            WeatherJSONParser.parseWeather(jsonObj, largeIcon, weatherInfo);

            return weatherInfo;
        } catch (Exception e) {
            Log.e("Exception", "failed to load wether");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * URL-encodes the input as UTF-8 and sends it to the TinyURL creation endpoint, which replies
     * with plain text. The result is null if the request fails or the reply is empty, because
     * charAt then throws inside the try.
     */
    public static String createShortUrl(String inputUrl) {
        String outputUrl = null;
        try {
            BufferedInputStream inputStream = getInputStreamFromURL("https://tinyurl.com/api-create.php?url=" + URLEncoder.encode(inputUrl, "UTF-8"));
            String response = readInputStream(inputStream, 0);
            // Drops a single trailing NUL character, should the response end with one.
            if (response.charAt(response.length() - 1) == (char) 0) {
                response = response.substring(0, response.length() - 1);
            }

            outputUrl = response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputUrl;
    }

    /**
     * The device counts as online if the active network is connected or, failing that, if any
     * entry from getAllNetworkInfo is connected. An exception while querying is treated as
     * offline. The toast appears only when requested and when the context is an
     * MFFragmentActivity; other contexts get false silently.
     */
    public static boolean isNetworkConnected(final Context activityContext, boolean showToast) {

        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                return true;
            }

            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (showToast && activityContext instanceof MFFragmentActivity) {
            MFFragmentActivity activity = (MFFragmentActivity) activityContext;
            activity.showToastOnUiThread("Cannot connect to internet. Please try again later...");
        }

        return false;
    }

    /**
     * Uses the application context, so no activity is needed. A network that is connected or still
     * connecting counts, so Wi-Fi that is still being set up already returns true; any other
     * network type, or no network, returns false.
     */
    public static boolean isOnWiFi() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if (isConnected) {
                return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the pair without a leading separator, so each caller adds "?" or "&" itself, giving
     * device=android&version= followed by the appVersionString resource.
     */
    private static String getAnalyticsData(Context c) {
        return ("device=android&" + "version=" + c.getString(R.string.appVersionString));
    }

}

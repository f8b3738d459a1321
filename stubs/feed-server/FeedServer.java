// Stand-in for the newspaper's feed server: publication config and sections, section stories (JSON
// and RSS), gallery photos, search, single pushed stories, breaking news, live TV RSS, alert table,
// weather, CCPA detector and upload, publication list, whiz login (HTTPS) and Piano token refresh,
// account creation and receipt linking, push analytics hits, bit.ly expansion, video chat, web pages
// and generated media (PNG, WAV, H.264 MP4). Every answer is computed from the request and the
// data folder (default stubs/feed-server/data). JDK only.
// Run: java stubs/feed-server/FeedServer.java [dataDir]; tests call feedserver.FeedServer.start(dir) / stop().
// HTTP on localhost:8089, HTTPS on localhost:8443 with a key pair made at start by keytool; clients
// trust keyStorePath() (PKCS12, password KEYSTORE_PASSWORD).

package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {
    public static final int HTTP_PORT = 8089;
    public static final int HTTPS_PORT = 8443;
    public static final String KEYSTORE_PASSWORD = "feedserver";
    static final String BASE = "http://localhost:" + HTTP_PORT + "/";
    static final String SBASE = "https://localhost:" + HTTPS_PORT + "/";
    static final String JSON = "application/json; charset=utf-8";
    static final String HTML = "text/html; charset=utf-8";

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;
    private static Path data;
    private static Path keyStore;
    // Accounts created through /account/create, issued Piano refresh tokens, chat rooms.
    private static final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, List<String[]>> chats = new ConcurrentHashMap<>();

    interface Handler {
        void handle(Req r) throws Exception;
    }

    private static final Object[][] ROUTES = {
            {"GET", "/publication/(\\d+)", (Handler) FeedServer::publication},
            {"GET", "/publications", (Handler) FeedServer::publications},
            {"GET", "/category/(\\d+)", (Handler) r -> r.json(200, content(sectionStories(r.num(1)), r.num(1)))},
            {"GET", "/category", (Handler) FeedServer::gallery},
            {"GET", "/feed/section/(\\d+)", (Handler) r -> r.rss(sectionStories(r.num(1)))},
            {"GET", "/feed/search/(.*)", (Handler) FeedServer::search},
            {"GET", "/feed/story/([\\w-]+)", (Handler) FeedServer::singleStory},
            {"GET", "/feed/breaking", (Handler) r -> r.rss(sorted(stories().stream().filter(s -> num(s, "breaking", 0) > 0)))},
            {"GET", "/feed/livetv", (Handler) FeedServer::liveTv},
            {"GET", "/alerts", (Handler) r -> r.json(200, load("alerts.json"))},
            {"GET", "/weather", (Handler) FeedServer::weather},
            {"GET", "/ccpa/detect", (Handler) r -> r.json(200, map("ca", list(obj(load("site.json")), "ccpa_ca_addresses")
                    .contains(r.x.getRemoteAddress().getAddress().getHostAddress())))},
            {"POST", "/ccpa/data", (Handler) FeedServer::ccpaData},
            {"POST", "/login", (Handler) FeedServer::login},
            {"POST", "/piano/token", (Handler) FeedServer::pianoToken},
            {"POST", "/account/create", (Handler) FeedServer::accountCreate},
            {"POST", "/account/receipt", (Handler) FeedServer::accountReceipt},
            {"GET", "/push/.*", (Handler) r -> r.send(200, "text/plain", "OK".getBytes())},
            {"POST", "/bitly/v3/expand", (Handler) FeedServer::bitly},
            {"GET", "/chat/display", (Handler) FeedServer::chatPage},
            {"POST", "/chat/send/(\\d+)/(\\d+)/([^/]+)", (Handler) FeedServer::chatSend},
            {"GET", "/pages/(\\w+)", (Handler) FeedServer::page},
            {"GET", "/story/([\\w-]+)(/comments)?", (Handler) FeedServer::storyPage},
            {"GET", "/media/([\\w-]+)\\.(png|wav|mp4)", (Handler) FeedServer::media},
    };

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/feed-server/data"));
        System.out.println("[feed] data " + data.toAbsolutePath() + "; " + BASE + " and " + SBASE
                + "; trust store " + keyStore.toAbsolutePath() + " (PKCS12, password " + KEYSTORE_PASSWORD + ")");
    }

    public static synchronized void start(Path dataDir) throws Exception {
        if (http != null) {
            return;
        }
        data = dataDir;
        if (keyStore == null) {
            // Made once per JVM, so a restarted server keeps the key its clients already trust.
            keyStore = makeKeyStore();
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "feed-server");
            t.setDaemon(true);
            return t;
        });
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        https = HttpsServer.create(new InetSocketAddress("localhost", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", FeedServer::dispatch);
            s.setExecutor(pool);
            s.start();
        }
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    /** The PKCS12 key store holding the server's key pair and certificate (CN=localhost). */
    public static Path keyStorePath() {
        return keyStore;
    }

    private static Path makeKeyStore() throws Exception {
        String dir = System.getProperty("feedserver.keystore.dir");
        Path folder = dir != null ? Paths.get(dir) : Files.isDirectory(Paths.get("target"))
                ? Paths.get("target", "feed-server") : Files.createTempDirectory("feed-server");
        Files.createDirectories(folder);
        Path file = folder.resolve("feed-server.p12");
        Files.deleteIfExists(file);
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        return file;
    }

    private static void dispatch(HttpExchange x) {
        Req r = new Req(x);
        try {
            String path = x.getRequestURI().getPath();
            for (Object[] route : ROUTES) {
                Matcher m = Pattern.compile((String) route[1]).matcher(path);
                if (route[0].equals(x.getRequestMethod()) && m.matches()) {
                    r.m = m;
                    ((Handler) route[2]).handle(r);
                    return;
                }
            }
            r.json(404, map("error", "no such resource"));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                r.json(500, map("error", String.valueOf(e)));
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    /** One request: path groups, query and form parameters, body, and the ways to answer it. */
    static class Req {
        final HttpExchange x;
        final Map<String, String> q;
        Matcher m;
        String body = "";

        Req(HttpExchange x) {
            this.x = x;
            try {
                body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ignored) {
            }
            q = params(x.getRequestURI().getRawQuery());
            if (!body.trim().startsWith("{")) {
                q.putAll(params(body));
            }
        }

        String p(String name) {
            return q.getOrDefault(name, "").trim();
        }

        int num(int group) {
            return Integer.parseInt(m.group(group));
        }

        void send(int status, String type, byte[] bytes) throws IOException {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            System.out.println("[feed] " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status + " (" + bytes.length + " B)");
        }

        void json(int status, Object o) throws IOException {
            send(status, JSON, toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        void html(int status, String title, String bodyHtml) throws IOException {
            send(status, HTML, ("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'><title>" + esc(title)
                    + "</title></head><body style='font-family:sans-serif'><h2>" + esc(title) + "</h2>" + bodyHtml + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }

        void rss(List<Map<String, Object>> list) throws IOException {
            send(200, "application/rss+xml; charset=utf-8", toRss(list).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                out.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
            }
        }
        return out;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- data ----

    static Object load(String name) throws IOException {
        return parse(Files.readString(data.resolve(name)).replace("{base}", BASE).replace("{sbase}", SBASE));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static List<Map<String, Object>> maps(Object o) {
        return ((List<?>) o).stream().map(FeedServer::obj).collect(Collectors.toList());
    }

    static String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v == null ? def : v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : def;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<Map<String, Object>> stories() throws IOException {
        return maps(obj(load("stories.json")).get("stories"));
    }

    static List<Map<String, Object>> categories() throws IOException {
        return maps(load("categories.json"));
    }

    static ZoneId zone() throws IOException {
        return ZoneId.of(str(obj(load("config.json")), "timezone", ZoneId.systemDefault().getId()));
    }

    /** Newest first, sticky stories on top. */
    static List<Map<String, Object>> sorted(java.util.stream.Stream<Map<String, Object>> s) {
        return s.sorted(Comparator.comparingLong((Map<String, Object> m) -> -num(m, "sticky", 0))
                .thenComparingLong(m -> num(m, "age", 0))).collect(Collectors.toList());
    }

    /** A section's own stories plus those of its child sections. */
    static List<Map<String, Object>> sectionStories(int id) throws IOException {
        List<Long> ids = new ArrayList<>(List.of((long) id));
        for (Map<String, Object> c : categories()) {
            if (num(c, "parent_id", 0) == id) {
                ids.add(num(c, "id", 0));
            }
        }
        return sorted(stories().stream().filter(s -> ids.contains(num(s, "section", 0))));
    }

    static String assetId(Map<String, Object> s) {
        return str(s, "type", "story") + "-" + num(s, "id", 0);
    }

    static String hms(long sec) {
        return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
    }

    static String mediaUrl(String name, String ext, String query) {
        return BASE + "media/" + name + "." + ext + query;
    }

    /** The media list of a story, in the JSON feed's keys. */
    static List<Map<String, Object>> media(Map<String, Object> s) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list(s, "media")) {
            Map<String, Object> m = obj(o);
            String type = str(m, "type", "photo"), name = str(m, "name", "x");
            long sec = num(m, "sec", 0);
            Map<String, Object> e = map("share_url", BASE + "story/" + assetId(s), "caption", str(m, "caption", ""),
                    "thumbnail", mediaUrl(name, "png", "?w=320&h=180"));
            if (sec > 0) {
                e.put("duration", hms(sec));
            }
            e.put("media", type.equals("photo") ? mediaUrl(name, "png", "")
                    : mediaUrl(name, type.equals("video") ? "mp4" : "wav", "?sec=" + sec));
            e.put("type", type);
            out.add(e);
        }
        return out;
    }

    /** A story as the JSON feed's content item; categoryId is the section it is listed in. */
    static Map<String, Object> item(Map<String, Object> s, int categoryId, ZoneId zone) {
        List<Map<String, Object>> media = media(s);
        String asset = assetId(s), link = BASE + "story/" + asset;
        StringBuilder html = new StringBuilder();
        for (Object p : list(s, "body")) {
            html.append("<p>").append(esc(String.valueOf(p))).append("</p>");
        }
        html.append(str(s, "html", ""));
        // A video or audio item's uri is its media file (the app plays or downloads it); its share_url stays the page.
        Object uri = media.isEmpty() || !str(s, "type", "story").matches("video|audio") ? link : media.get(0).get("media");
        return map("id", num(s, "id", 0), "category_id", categoryId, "sub_category_id", num(s, "section", 0),
                "parent_id", 0, "priority", num(s, "priority", 0), "sticky", num(s, "sticky", 0), "paid", num(s, "paid", 0),
                "assetid", asset, "type", str(s, "type", "story"), "subtype", "", "title", str(s, "title", ""),
                "description", str(s, "summary", ""), "content", html.toString(), "author", str(s, "author", ""),
                "uri", uri, "icon_uri", media.isEmpty() ? "" : media.get(0).get("thumbnail"), "share_url", link,
                "comments_url", link + "/comments", "caption", media.isEmpty() ? "" : media.get(0).get("caption"),
                "pub_date", published(s, zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), "media", media);
    }

    static ZonedDateTime published(Map<String, Object> s, ZoneId zone) {
        return ZonedDateTime.now(zone).minusMinutes(num(s, "age", 0)).withNano(0);
    }

    static Map<String, Object> content(List<Map<String, Object>> list, int categoryId) throws IOException {
        ZoneId zone = zone();
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> s : list) {
            items.add(item(s, categoryId, zone));
        }
        return map("response", map("content", items));
    }

    // ---- JSON endpoints ----

    static void publication(Req r) throws Exception {
        Map<String, Object> pub = null;
        for (Map<String, Object> p : maps(obj(load("publications.json")).get("publications"))) {
            if (num(p, "id", -1) == r.num(1)) {
                pub = p;
            }
        }
        if (pub == null) {
            r.json(404, map("error", "unknown publication"));
            return;
        }
        Map<String, Object> config = obj(load("config.json"));
        config.put("paper_name", pub.get("name"));
        config.put("publication_wsm_name", pub.get("wsm"));
        if (pub.get("config") != null) {
            config.putAll(obj(pub.get("config")));
        }
        List<Object> cats = new ArrayList<>();
        int order = 0;
        for (Map<String, Object> c : categories()) {
            String label = str(c, "label", "");
            Map<String, Object> m = map("id", 0, "orderflag", order, "parent_id", 0, "my_mf", 0, "use_feature_story", 0,
                    "prod_code", "", "name", label, "label", label, "ipad_label", label, "banner_ad_code", "",
                    "banner_ad_width", 320, "banner_ad_height", 50, "atype", "list", "parser_type", "json", "uri", "",
                    "device", "all", "ipad_catorder", order++, "ipadtemplate", "", "inline_ad_frequency", 0, "icon_uri", "");
            m.putAll(c);
            cats.add(m);
        }
        long modified = 0;
        for (String f : new String[]{"config.json", "categories.json", "publications.json"}) {
            modified = Math.max(modified, Files.getLastModifiedTime(data.resolve(f)).toMillis() / 1000);
        }
        r.x.getResponseHeaders().set("Last-Modified", String.valueOf(modified));
        r.json(200, map("response", map("config", config, "categories", cats)));
    }

    static void publications(Req r) throws Exception {
        long group = r.p("group_id").isEmpty() ? 0 : Long.parseLong(r.p("group_id"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : maps(obj(load("publications.json")).get("publications"))) {
            if (group == 0 || num(p, "group_id", 0) == group) {
                out.add(map("id", p.get("id"), "name", p.get("name"), "logo", p.get("logo"),
                        "latitude", p.get("latitude"), "longitude", p.get("longitude")));
            }
        }
        r.json(200, map("publications", out));
    }

    /** category?parent_id=N: the photos of gallery story N as content items. */
    static void gallery(Req r) throws Exception {
        if (!r.p("parent_id").matches("\\d+")) {
            r.json(400, map("error", "parent_id is required"));
            return;
        }
        long galleryId = Long.parseLong(r.p("parent_id"));
        ZoneId zone = zone();
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> s : stories()) {
            if (num(s, "id", 0) == galleryId) {
                int i = 0;
                for (Map<String, Object> m : media(s)) {
                    Map<String, Object> it = item(s, 0, zone);
                    it.putAll(map("id", galleryId * 100 + ++i, "parent_id", galleryId, "assetid", assetId(s) + "-" + i,
                            "type", "photo", "title", m.get("caption"), "description", m.get("caption"), "content", "",
                            "caption", m.get("caption"), "uri", m.get("media"), "icon_uri", m.get("thumbnail"), "media", List.of(m)));
                    items.add(it);
                }
            }
        }
        r.json(200, map("response", map("content", items)));
    }

    static void weather(Req r) throws Exception {
        Object found = obj(load("weather.json")).get(r.p("zip_code"));
        if (found == null) {
            r.json(404, map("error", "unknown zip code"));
            return;
        }
        Map<String, Object> w = obj(found);
        ZonedDateTime now = ZonedDateTime.now(zone());
        List<Map<String, Object>> days = new ArrayList<>();
        for (Object d : list(w, "days")) {
            List<?> v = (List<?>) d;
            days.add(map("hi", ((Number) v.get(0)).longValue(), "lo", ((Number) v.get(1)).longValue(), "cond", v.get(2), "precip", v.get(3)));
        }
        Map<String, Object> today = days.get(0);
        String cond = str(w, "condition", "");
        List<Object> hourly = new ArrayList<>(), daily = new ArrayList<>();
        for (int h = 1; h <= 12; h++) {
            ZonedDateTime t = now.plusHours(h);
            double f = (1 - Math.cos(2 * Math.PI * (t.getHour() - 4) / 24)) / 2;
            long temp = Math.round((long) today.get("lo") + ((long) today.get("hi") - (long) today.get("lo")) * f);
            hourly.add(map("date", day(t.getDayOfWeek()), "time", t.format(DateTimeFormatter.ofPattern("h a", Locale.US)),
                    "temp", String.valueOf(temp), "weatherDesc", cond, "precipMM", str(today, "precip", "0"), "weatherIconUrl", icon(cond, 64)));
        }
        for (int i = 0; i < days.size(); i++) {
            Map<String, Object> d = days.get(i);
            daily.add(map("date", i == 0 ? "Today" : day(now.plusDays(i).getDayOfWeek()),
                    "tempMaxF", str(d, "hi", ""), "tempMinF", str(d, "lo", ""), "tempMaxC", celsius((long) d.get("hi")),
                    "tempMinC", celsius((long) d.get("lo")), "precipMM", str(d, "precip", "0"), "weatherDesc", d.get("cond"),
                    "weatherIconUrl", icon(String.valueOf(d.get("cond")), 64)));
        }
        long tempF = num(w, "temp", 0), video = num(w, "video", 0);
        String location = str(w, "location", "");
        r.json(200, map("location", location, "temperature", String.valueOf(tempF), "condition", cond,
                "image", icon(cond, 64), "image_large", icon(cond, 128), "details_url", str(w, "details", ""), "radar", BASE + "pages/radar",
                "current", map("location", location, "titleDescription", "Currently", "tempF", String.valueOf(tempF),
                        "tempC", celsius(tempF), "tempRealFeel", str(w, "feels", ""), "obsTime", now.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)),
                        "weatherDesc", cond, "weatherIconUrl", icon(cond, 128), "tempHigh", str(today, "hi", ""), "tempLow", str(today, "lo", ""),
                        "windspeedMiles", str(w, "wind", ""), "windspeedKmph", String.valueOf(Math.round(num(w, "wind", 0) * 1.609)),
                        "winddir16Point", str(w, "dir", ""), "humidity", str(w, "humidity", ""), "pressure", str(w, "pressure", ""),
                        "visibility", str(w, "visibility", ""), "sunrise", str(w, "sunrise", ""), "sunset", str(w, "sunset", "")),
                "hourly", hourly, "daily", daily,
                "station", map("anchorName", str(w, "anchor", ""), "anchorPhoto", mediaUrl("anchor", "png", "?w=96&h=96"),
                        "forecastDetail", str(w, "forecast", ""), "videoForecastUrl", video > 0 ? mediaUrl("forecast", "mp4", "?sec=" + video) : "",
                        "videoForecastThumbnailUrl", video > 0 ? mediaUrl("forecast", "png", "?w=320&h=180") : "",
                        "lastUpdatedTime", now.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)))));
    }

    static String day(DayOfWeek d) {
        return d.getDisplayName(TextStyle.SHORT, Locale.US);
    }

    static String celsius(long f) {
        return String.valueOf(Math.round((f - 32) * 5 / 9.0));
    }

    static String icon(String condition, int size) {
        return mediaUrl("wx-" + condition.toLowerCase(Locale.US).replaceAll("[^a-z]+", "-"), "png", "?w=" + size + "&h=" + size);
    }

    static void ccpaData(Req r) throws Exception {
        Map<String, Object> upload = obj(parse(r.body));
        System.out.println("[feed] CCPA data request: " + upload.keySet());
        r.json(200, map("result", 1));
    }

    // ---- accounts ----

    static List<Map<String, Object>> users() throws IOException {
        List<Map<String, Object>> all = maps(obj(load("users.json")).get("users"));
        all.addAll(accounts.values());
        return all;
    }

    static Map<String, Object> user(String name, String password) throws IOException {
        for (Map<String, Object> u : users()) {
            if (str(u, "username", "").equalsIgnoreCase(name) && (password == null || str(u, "password", "").equals(password))) {
                return u;
            }
        }
        return null;
    }

    /** The user's products: [{"product_code","expire_date" (epoch seconds)}]. */
    static List<Object> products(Map<String, Object> u) {
        List<Object> out = new ArrayList<>();
        Object p = u.get("products");
        if (p instanceof Map) {
            for (Map.Entry<String, Object> e : obj(p).entrySet()) {
                out.add(map("product_code", e.getKey(), "expire_date",
                        System.currentTimeMillis() / 1000 + ((Number) e.getValue()).longValue() * 86400));
            }
        }
        return out;
    }

    static void login(Req r) throws Exception {
        Map<String, Object> u = user(r.p("username"), r.p("password"));
        if (u == null || r.p("password").isEmpty()) {
            r.json(200, map("result", "0", "message", "Incorrect username or password."));
        } else {
            r.json(200, map("result", "1", "response", products(u)));
        }
    }

    static void pianoToken(Req r) throws Exception {
        String token = str(obj(parse(r.body)), "refresh_token", "");
        String name = refreshTokens.remove(token);
        for (Map<String, Object> u : users()) {
            if (name == null && !token.isEmpty() && token.equals(u.get("refresh_token"))) {
                name = str(u, "username", "");
            }
        }
        Map<String, Object> u = name == null ? null : user(name, null);
        if (u == null) {
            r.json(200, map("result", 0, "message", "Invalid refresh token."));
            return;
        }
        String refresh = "rt-" + UUID.randomUUID();
        refreshTokens.put(refresh, name);
        r.json(200, map("result", 1, "access_token", "at-" + UUID.randomUUID(), "refresh_token", refresh, "response", products(u)));
    }

    static void accountCreate(Req r) throws Exception {
        for (String f : new String[]{"firstname", "lastname", "email", "username", "password"}) {
            if (r.p(f).isEmpty()) {
                r.json(200, map("result", 0, "message", "Please fill in " + f + "."));
                return;
            }
        }
        if (user(r.p("username"), null) != null) {
            r.json(200, map("result", 0, "message", "That username is taken."));
            return;
        }
        accounts.put(r.p("username").toLowerCase(Locale.US), map("username", r.p("username"), "password", r.p("password"),
                "email", r.p("email"), "firstname", r.p("firstname"), "lastname", r.p("lastname"), "products", map()));
        linkReceipt(r.p("username"), r.p("receipt"));
        r.json(200, map("result", 1, "message", "Account created."));
    }

    /** The receipt is only logged: an unverified purchase grants no product. */
    static void accountReceipt(Req r) throws Exception {
        if (user(r.p("username"), r.p("password")) == null || r.p("password").isEmpty()) {
            r.json(200, map("result", 0, "message", "Incorrect username or password."));
        } else if (r.p("receipt").isEmpty()) {
            r.json(200, map("result", 0, "message", "No receipt given."));
        } else {
            linkReceipt(r.p("username"), r.p("receipt"));
            r.json(200, map("result", 1, "message", "Receipt linked to " + r.p("username") + "."));
        }
    }

    static void linkReceipt(String name, String receipt) {
        if (!receipt.isEmpty()) {
            System.out.println("[feed] receipt " + receipt + " linked to " + name);
        }
    }

    static void bitly(Req r) throws Exception {
        String shortUrl = r.p("shortUrl");
        if (r.p("access_token").isEmpty() || shortUrl.isEmpty()) {
            r.json(403, map("status_code", 403, "status_txt", "INVALID_ARG"));
            return;
        }
        Object longUrl = obj(obj(load("site.json")).get("bitly")).get(shortUrl.replaceFirst("^https?://", ""));
        r.json(200, map("status_code", 200, "data", map("expand", List.of(longUrl == null
                ? map("short_url", shortUrl, "error", "NOT_FOUND") : map("short_url", shortUrl, "long_url", longUrl)))));
    }

    // ---- chat ----

    static void chatPage(Req r) throws Exception {
        List<String[]> room = chats.getOrDefault(r.p("pubId") + "/" + r.p("categoryId"), List.of());
        StringBuilder b = new StringBuilder("<meta http-equiv='refresh' content='15'>");
        for (String[] msg : room) {
            b.append("<p><b>").append(esc(msg[0])).append("</b> <small>").append(msg[2]).append("</small><br>").append(esc(msg[1])).append("</p>");
        }
        r.html(200, "Live chat", room.isEmpty() ? b + "<p>No messages yet. Say hello!</p>" : b.toString());
    }

    static void chatSend(Req r) throws Exception {
        String expected = "Bearer " + sha1(str(obj(load("site.json")), "chat_secret", ""));
        Map<String, Object> msg = obj(parse(r.body));
        if (!expected.equals(r.x.getRequestHeaders().getFirst("Authorization"))) {
            r.json(401, map("result", 0, "message", "Not authorised."));
        } else if (str(msg, "user", "").isEmpty() || str(msg, "message", "").isEmpty()) {
            r.json(400, map("result", 0, "message", "user and message are required."));
        } else {
            List<String[]> room = chats.computeIfAbsent(r.m.group(1) + "/" + r.m.group(2), k -> new ArrayList<>());
            room.add(new String[]{str(msg, "user", ""), str(msg, "message", ""),
                    ZonedDateTime.now(zone()).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))});
            r.json(200, map("result", 1, "count", room.size()));
        }
    }

    static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- pages ----

    static void page(Req r) throws Exception {
        Object p = obj(load("pages.json")).get(r.m.group(1));
        if (p == null) {
            r.html(404, "Page not found", "<p>There is no such page.</p>");
        } else {
            r.html(200, String.valueOf(((List<?>) p).get(0)), String.valueOf(((List<?>) p).get(1)));
        }
    }

    static void storyPage(Req r) throws Exception {
        for (Map<String, Object> s : stories()) {
            if (assetId(s).equals(r.m.group(1))) {
                Map<String, Object> it = item(s, (int) num(s, "section", 0), zone());
                // A paid story's page shows only its summary: the full text is for subscribers in the app.
                r.html(200, str(it, "title", ""), r.m.group(2) != null ? "<p>No comments yet.</p>"
                        : "<p><i>" + esc(str(it, "author", "")) + ", " + it.get("pub_date") + "</i></p>" + (num(s, "paid", 0) > 0
                        ? "<p>" + esc(str(it, "description", "")) + "</p><p><b>Subscribers can read the full story in the app.</b></p>" : it.get("content")));
                return;
            }
        }
        r.html(404, "Story not found", "<p>This story is no longer available.</p>");
    }

    // ---- RSS ----

    static void search(Req r) throws Exception {
        List<String> words = new ArrayList<>();
        for (String w : r.m.group(1).split("/")) {
            if (!w.isBlank()) {
                words.add(w.trim().toLowerCase(Locale.US));
            }
        }
        r.rss(sorted(stories().stream().filter(s -> {
            String text = (str(s, "title", "") + " " + str(s, "summary", "") + " " + list(s, "body")).toLowerCase(Locale.US);
            return !words.isEmpty() && words.stream().allMatch(text::contains);
        })));
    }

    static void singleStory(Req r) throws Exception {
        List<Map<String, Object>> one = stories().stream().filter(s -> assetId(s).equals(r.m.group(1))).collect(Collectors.toList());
        if (one.isEmpty()) {
            r.json(404, map("error", "unknown story"));
        } else {
            r.rss(one);
        }
    }

    static String toRss(List<Map<String, Object>> list) throws IOException {
        ZoneId zone = zone();
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:app=\"urn:x-feed-server:story\"><channel><title>Stories</title><link>" + BASE + "</link>"
                + "<description>Story feed</description>\n");
        for (Map<String, Object> s : list) {
            Map<String, Object> it = item(s, (int) num(s, "section", 0), zone);
            b.append("<item>").append(el("title", it.get("title"))).append(el("link", it.get("uri")))
                    .append(el("description", it.get("description")))
                    .append("<guid isPermaLink=\"false\">").append(it.get("assetid")).append("</guid>")
                    .append(el("pubDate", published(s, zone).format(DateTimeFormatter.RFC_1123_DATE_TIME)))
                    .append(el("author", it.get("author"))).append(el("comments", it.get("comments_url")))
                    .append(el("content:encoded", it.get("content")));
            if (!"".equals(it.get("icon_uri"))) {
                b.append("<media:thumbnail url=\"").append(esc(String.valueOf(it.get("icon_uri")))).append("\"/>");
            }
            for (Map<String, Object> m : media(s)) {
                String[] t = str(m, "duration", "00:00:00").split(":");
                b.append("<media:content url=\"").append(esc(str(m, "media", ""))).append("\" medium=\"")
                        .append(m.get("type").equals("photo") ? "image" : m.get("type")).append("\"")
                        .append(m.containsKey("duration") ? " duration=\"" + (Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2])) + "\"" : "")
                        .append("><media:thumbnail url=\"").append(esc(str(m, "thumbnail", ""))).append("\"/>")
                        .append(el("media:description", m.get("caption"))).append(el("app:shareUrl", m.get("share_url")))
                        .append("</media:content>");
            }
            for (String k : new String[]{"id", "type", "subtype", "paid", "sticky", "priority", "caption", "shareUrl=share_url",
                    "parentId=parent_id", "subCategoryId=sub_category_id"}) {
                b.append(el("app:" + k.replaceAll("=.*", ""), it.get(k.replaceAll(".*=", ""))));
            }
            b.append("</item>\n");
        }
        return b.append("</channel></rss>\n").toString();
    }

    static void liveTv(Req r) throws Exception {
        Map<String, Object> tv = obj(obj(load("site.json")).get("live_tv"));
        String item = num(tv, "on_air", 0) == 0 ? "" : "<item>" + el("title", tv.get("title"))
                + el("description", mediaUrl(str(tv, "name", "live"), "mp4", "?sec=" + num(tv, "sec", 10)))
                + el("link", tv.get("link")) + el("paid", num(tv, "paid", 0)) + "</item>";
        r.send(200, "application/rss+xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Live TV</title><link>" + BASE + "</link><description>Live video</description>" + item + "</channel></rss>\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    static String el(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- media: solid PNG, tone WAV, one-frame H.264 MP4; colour and pitch come from the name ----

    static void media(Req r) throws Exception {
        String name = r.m.group(1), ext = r.m.group(2);
        int rgb = colour(name);
        int sec = r.p("sec").isEmpty() ? 3 : Math.max(1, Math.min(60, Integer.parseInt(r.p("sec"))));
        if (ext.equals("png")) {
            int w = r.p("w").isEmpty() ? 640 : Math.max(8, Math.min(1280, Integer.parseInt(r.p("w"))));
            int h = r.p("h").isEmpty() ? 360 : Math.max(8, Math.min(1280, Integer.parseInt(r.p("h"))));
            r.send(200, "image/png", png(w, h, rgb));
        } else if (ext.equals("wav")) {
            r.send(200, "audio/wav", wav(sec, 220 + (name.hashCode() & 0x1ff)));
        } else {
            r.send(200, "video/mp4", mp4(160, 96, sec, rgb));
        }
    }

    /** A mid-tone colour whose hue comes from the name (HSV with s=0.45, v=0.75). */
    static int colour(String name) {
        float h = (name.hashCode() & 0xffff) / 65536f * 6, f = h - (int) h, v = 191, p = v * 0.55f;
        float q = v * (1 - 0.45f * f), t = v * (1 - 0.45f * (1 - f));
        float[][] rgb = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = rgb[(int) h];
        return Math.round(c[0]) << 16 | Math.round(c[1]) << 8 | Math.round(c[2]);
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int i = 0; i < w; i++) {
                row[1 + 3 * i] = (byte) (rgb >> 16);
                row[2 + 3 * i] = (byte) (rgb >> 8);
                row[3 + 3 * i] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        }
        Out o = new Out();
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        for (Object[] chunk : new Object[][]{{"IHDR", new Out().i32(w).i32(h).i8(8).i8(2).i8(0).i8(0).i8(0).toByteArray()},
                {"IDAT", raw.toByteArray()}, {"IEND", new byte[0]}}) {
            byte[] body = new Out().str((String) chunk[0]).bytes((byte[]) chunk[1]).toByteArray();
            CRC32 crc = new CRC32();
            crc.update(body);
            o.i32(body.length - 4).bytes(body).i32((int) crc.getValue());
        }
        return o.toByteArray();
    }

    static byte[] wav(int sec, int hz) {
        int n = 8000 * sec;
        Out o = new Out();
        o.str("RIFF").le32(36 + n).str("WAVEfmt ").le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8).str("data").le32(n);
        for (int i = 0; i < n; i++) {
            o.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / 8000)));
        }
        return o.toByteArray();
    }

    /** Baseline H.264: one IDR picture of I_PCM macroblocks in one solid colour, shown for sec seconds. */
    static byte[] mp4(int w, int h, int sec, int rgb) {
        int red = rgb >> 16 & 255, green = rgb >> 8 & 255, blue = rgb & 255;
        int y = 16 + (66 * red + 129 * green + 25 * blue) / 256;
        int u = 128 + (-38 * red - 74 * green + 112 * blue) / 256;
        int v = 128 + (112 * red - 94 * green - 18 * blue) / 256;
        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(w / 16 - 1).ue(h / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0);
        Bits idr = new Bits();
        idr.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
        for (int mb = 0; mb < (w / 16) * (h / 16); mb++) {
            idr.ue(25).align();
            for (int i = 0; i < 384; i++) {
                idr.u(8, i < 256 ? y : i < 320 ? u : v);
            }
        }
        byte[] spsNal = nal(0x67, sps), ppsNal = nal(0x68, pps), idrNal = nal(0x65, idr);
        int ms = sec * 1000;
        byte[] ftyp = box("ftyp", new Out().str("isom").i32(0x200).str("isomiso2avc1mp41").toByteArray());
        byte[] moov = null;
        for (int pass = 0, offset = 0; pass < 2; pass++, offset = ftyp.length + moov.length + 8) {
            byte[] avc1 = box("avc1", new Out().bytes(new byte[6]).i16(1).bytes(new byte[16]).i16(w).i16(h).i32(0x480000).i32(0x480000)
                    .i32(0).i16(1).bytes(new byte[32]).i16(0x18).i16(-1).bytes(box("avcC", new Out().i8(1).i8(66).i8(0xC0).i8(30).i8(0xFF).i8(0xE1)
                            .i16(spsNal.length).bytes(spsNal).i8(1).i16(ppsNal.length).bytes(ppsNal).toByteArray())).toByteArray());
            byte[] stbl = box("stbl", box("stsd", new Out().i32(0).i32(1).bytes(avc1).toByteArray()),
                    box("stts", new Out().i32(0).i32(1).i32(1).i32(ms).toByteArray()),
                    box("stsc", new Out().i32(0).i32(1).i32(1).i32(1).i32(1).toByteArray()),
                    box("stsz", new Out().i32(0).i32(0).i32(1).i32(idrNal.length + 4).toByteArray()),
                    box("stco", new Out().i32(0).i32(1).i32(offset).toByteArray()));
            byte[] minf = box("minf", box("vmhd", new Out().i32(1).bytes(new byte[8]).toByteArray()),
                    box("dinf", box("dref", new Out().i32(0).i32(1).bytes(box("url ", new Out().i32(1).toByteArray())).toByteArray())), stbl);
            byte[] mdia = box("mdia", box("mdhd", new Out().i32(0).i32(0).i32(0).i32(1000).i32(ms).i16(0x55C4).i16(0).toByteArray()),
                    box("hdlr", new Out().i32(0).i32(0).str("vide").bytes(new byte[12]).str("VideoHandler").i8(0).toByteArray()), minf);
            byte[] tkhd = box("tkhd", new Out().i32(3).i32(0).i32(0).i32(1).i32(0).i32(ms).bytes(new byte[16]).matrix().i32(w << 16).i32(h << 16).toByteArray());
            byte[] mvhd = box("mvhd", new Out().i32(0).i32(0).i32(0).i32(1000).i32(ms).i32(0x10000).i16(0x100).bytes(new byte[10]).matrix()
                    .bytes(new byte[24]).i32(2).toByteArray());
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
        }
        return new Out().bytes(ftyp).bytes(moov).bytes(box("mdat", new Out().i32(idrNal.length).bytes(idrNal).toByteArray())).toByteArray();
    }

    /** NAL unit: header byte, then the RBSP with emulation prevention bytes. */
    static byte[] nal(int header, Bits rbsp) {
        byte[] b = rbsp.u(1, 1).align().toByteArray();
        Out o = new Out();
        o.write(header);
        int zeros = 0;
        for (byte x : b) {
            if (zeros >= 2 && (x & 0xff) <= 3) {
                o.write(3);
                zeros = 0;
            }
            o.write(x);
            zeros = x == 0 ? zeros + 1 : 0;
        }
        return o.toByteArray();
    }

    static byte[] box(String type, byte[]... parts) {
        Out body = new Out();
        for (byte[] p : parts) {
            body.bytes(p);
        }
        return new Out().i32(body.size() + 8).str(type).bytes(body.toByteArray()).toByteArray();
    }

    static class Out extends ByteArrayOutputStream {
        Out i8(int v) {
            write(v);
            return this;
        }

        Out i16(int v) {
            return i8(v >> 8).i8(v);
        }

        Out i32(int v) {
            return i16(v >> 16).i16(v);
        }

        Out le16(int v) {
            return i8(v).i8(v >> 8);
        }

        Out le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Out str(String s) {
            return bytes(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out matrix() {
            return i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
        }
    }

    static class Bits extends ByteArrayOutputStream {
        int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++n == 8) {
                    write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) {
            return ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        Bits align() {
            while (n != 0) {
                u(1, 0);
            }
            return this;
        }
    }

    // ---- minimal JSON ----

    static Object parse(String s) {
        return value(s, new int[]{0});
    }

    static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            p[0]++;
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            skip(s, p);
            if (s.charAt(p[0]) == (c == '{' ? '}' : ']')) {
                p[0]++;
            } else {
                do {
                    if (c == '{') {
                        String k = (String) value(s, p);
                        skip(s, p);
                        p[0]++;
                        m.put(k, value(s, p));
                    } else {
                        l.add(value(s, p));
                    }
                    skip(s, p);
                } while (s.charAt(p[0]++) == ',');
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (p[0]++; (c = s.charAt(p[0]++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(p[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p[0], p[0] += 4), 16);
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String t = s.substring(start, p[0]);
        if (t.equals("true") || t.equals("false")) {
            return Boolean.valueOf(t);
        }
        return t.equals("null") ? null : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
    }

    static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    static String toJson(Object o) {
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        if (o instanceof Map) {
            return obj(o).entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).stream().map(FeedServer::toJson).collect(Collectors.joining(",", "[", "]"));
        }
        return String.valueOf(o);
    }
}

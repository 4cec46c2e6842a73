/*
 * Tests YouKuApi against a local HttpServer on a free port. The server decodes each form-encoded
 * POST, lifts action out of the opensysparams JSON, records the form, and answers with the body
 * stored for that action, or with a status-1 error when the sign does not match. setUp points
 * youku.api.url at the server before each test, so YouKuApi must read that property when it sends.
 * Each test loads through load, which idles the main looper until the callback fires, and then
 * inspects the recorded requests with requestsOf.
 */
package com.opera.newsflow.sourceadapter.youku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.opera.android.utilities.SystemUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.VideoNewsItem;

/**
 * Jobs 1-3 against an open API played by a server on 127.0.0.1 that checks each request's sign
 * by the rule SystemOpenInfo documents, records the request and answers from {@link #answers}.
 */
@RunWith(RobolectricTestRunner.class)
public class YouKuApiTest {
    /**
     * Action names, used both as keys of answers and to filter the recorded requests.
     */
    private static final String FEED = "youku.pgc.open.feed.load";
    private static final String CHANNELS = "youku.pgc.open.channel.list";
    private static final String REPORT = "youku.pgc.open.data.report";

    /**
     * Concurrent collections and a volatile field, because the server handler runs on a server
     * thread while the test thread reads them.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /**
     * 0 means answer with 200; any other value is sent as the HTTP status, with the usual body.
     */
    private volatile int failureStatus;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        SystemUtil.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back for youku.api.url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/router/rest.json", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A TreeMap keeps the keys sorted, in the same order the sign is built in.
            Map<String, String> form = new TreeMap<>();
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            String answer;
            int status = 200;
            try {
                JSONObject sysParams = new JSONObject(form.get("opensysparams"));
                // action is copied into the form so that requestsOf can filter by it. sign then
                // overwrites it with the same value from sysParams.
                form.put("action", sysParams.getString("action"));
                requests.add(form);
                // A wrong sign is still recorded, but it is answered with status 1. A right sign
                // gets the body stored for the action.
                answer = sysParams.getString("sign").equals(sign(form, sysParams))
                        ? answers.get(form.get("action")) : "{\"status\":1,\"msg\":\"invalid sign\"}";
                if (failureStatus != 0) {
                    status = failureStatus;
                }
            } catch (Exception e) {
                // Rethrown unchecked, because the handler may throw only IOException and
                // JSONException is checked.
                throw new RuntimeException(e);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count, not the character count, so non-ASCII answers
            // arrive whole.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Set in each test, because the port changes every time the server starts.
        System.setProperty("youku.api.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/router/rest.json");
        // Defaults for every test: a channel list with the single channel news, and a successful
        // report answer.
        answers.put(CHANNELS, channelList("news"));
        answers.put(REPORT, "{\"msg\":\"success\"}");
    }

    /** YouKuApi keeps its page counters and track infos for the whole run: each test has its own channel. */
    private static String channelList(String channelKey) {
        // Example: channelList("news") gives one channel with channel_key news and track_info
        // ti-news, and the visit report must echo that track_info.
        return "{\"msg\":\"success\",\"result\":[{\"channel_key\":\"" + channelKey + "\",\"track_info\":\"ti-"
                + channelKey + "\"}]}";
    }

    @After
    public void tearDown() {
        // Stops at once and clears the property, so later code does not aim at a closed port.
        server.stop(0);
        System.clearProperty("youku.api.url");
    }

    /** The documented rule: sorted keys, each followed by its URL-encoded value, the secret, MD5. */
    private static String sign(Map<String, String> form, JSONObject sysParams) throws Exception {
        TreeMap<String, String> signed = new TreeMap<>(form);
        // opensysparams itself is not signed; its five system fields are signed as if they were
        // top-level keys.
        signed.remove("opensysparams");
        for (String key : new String[] {"client_id", "action", "timestamp", "version", "sign_method"}) {
            signed.put(key, sysParams.getString(key));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            // Keys and values are joined with no separators, each key followed straight away by
            // its encoded value, in sorted key order.
            text.append(entry.getKey()).append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        // A fixed secret is appended after the last pair, before hashing.
        text.append("apnlccabhjaaeijjkhddhbfeaagcpkll");
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        // Same formatting as StringUtils.md5, so a match means the same 32 lowercase hex
        // characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * Holds what the feed callback delivered, so the asserts run on the test thread after the
     * callback has returned.
     */
    private static class Result {
        int errCode;
        String msg;
        boolean hasNext;
        List<VideoNewsItem> items;
    }

    /** Loads one page and idles the main looper, where the client answers, until the callback. */
    private Result load(String channelKey) {
        AtomicReference<Result> done = new AtomicReference<>();
        YouKuApi.loadFeed(RuntimeEnvironment.getApplication(), channelKey, false,
                (errCode, msg, hasNext, newsItems) -> {
                    Result result = new Result();
                    result.errCode = errCode;
                    result.msg = msg;
                    result.hasNext = hasNext;
                    result.items = newsItems;
                    done.set(result);
                });
        // A timeout fails the test inside idleUntil; otherwise done holds the result.
        idleUntil(() -> done.get() != null);
        return done.get();
    }

    private void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of returning false, unlike the example's idleUntil.
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private List<Map<String, String>> requestsOf(String action) {
        List<Map<String, String>> found = new ArrayList<>();
        // Iterates a snapshot; CopyOnWriteArrayList never throws while the server adds to it.
        for (Map<String, String> request : requests) {
            if (action.equals(request.get("action"))) {
                found.add(request);
            }
        }
        return found;
    }

    /**
     * Nested component for a video. Its title, uploader name, preview duration, cover url,
     * trackInfo and extra value must turn into the flat item fields asserted below.
     */
    private static final String VIDEO = "{\"template\":{\"type\":\"video\"},\"itemResult\":{\"title\":\"Clip\","
            + "\"publishTime\":1765800000000,\"uploader\":{\"name\":\"Desk\"},\"preview\":{\"duration\":95},"
            + "\"poster\":{\"cover\":{\"url\":\"http://img/1.jpg\"}},"
            + "\"action\":{\"trackInfo\":\"tv\",\"extra\":{\"value\":\"http://v/1.mp4\"}}}}";

    /**
     * Ad component. Fields under bid.native and its content feed the ad fields, and duration is
     * the string "15" here but must come out as the int 15.
     */
    private static final String AD = "{\"template\":{\"type\":\"ad\"},\"itemResult\":{\"action\":{\"trackInfo\":\"ta\"},"
            + "\"bid\":{\"native\":{\"furl\":\"http://f\",\"turl\":\"http://t\",\"download_url\":\"http://d\","
            + "\"native_template_id\":7,\"vurl\":[\"http://vu\"],\"curl\":[\"http://cu\"],"
            + "\"content\":{\"title\":\"Ad\",\"source\":\"Shop\","
            + "\"image\":[{\"url\":\"http://img/ad.jpg\",\"width\":640,\"height\":360}],"
            + "\"video\":[{\"url\":\"http://v/ad.mp4\",\"duration\":\"15\"}]}}}}}";

    @Test
    public void loadFeedParsesVideoAndAdAndReportsTheVisit() {
        // error 1 alongside a result counts as a successful page: the test expects errCode 0 and
        // both components as items.
        answers.put(FEED, "{\"error\":1,\"result\":{\"hasNext\":true,\"components\":[" + VIDEO + "," + AD + "]}}");

        Result result = load("news");

        assertEquals(0, result.errCode);
        assertTrue(result.hasNext);
        assertEquals(2, result.items.size());
        VideoNewsItem video = result.items.get(0);
        // channelKey comes from the channel that was requested, since the component JSON has none.
        assertEquals("news", video.channelKey);
        assertEquals("video", video.templateType);
        assertEquals("tv", video.trackInfo);
        assertEquals("Clip", video.title);
        assertEquals("Desk", video.source);
        assertEquals("http://v/1.mp4", video.videoUrl);
        assertEquals(95, video.duration);
        assertEquals(1765800000000L, video.publishTime);
        assertEquals("http://img/1.jpg", video.images.get(0).url);
        VideoNewsItem ad = result.items.get(1);
        assertEquals("ta", ad.trackInfo);
        assertEquals("Ad", ad.title);
        assertEquals("Shop", ad.source);
        assertEquals("http://f", ad.furl);
        assertEquals("http://t", ad.turl);
        assertEquals("http://d", ad.downloadUrl);
        assertEquals(7, ad.nativeTemplateId);
        // The vurl and curl arrays become videoUrls and clickUrls.
        assertEquals("[http://vu]", ad.videoUrls.toString());
        assertEquals("[http://cu]", ad.clickUrls.toString());
        assertEquals("http://v/ad.mp4", ad.videoUrl);
        assertEquals(15, ad.duration);
        assertEquals(360, ad.images.get(0).height);

        Map<String, String> feed = requestsOf(FEED).get(0);
        // The first load of a channel asks for page 1 with 10 items.
        assertEquals("1", feed.get("page_no"));
        assertEquals("10", feed.get("page_size"));
        // system_info is JSON text that must carry at least the screen resolution.
        assertTrue(feed.get("system_info").contains("\"resolution\":"));

        // The visit is sent after the callback, so it is waited for. Its track_info comes from the
        // channel list, not from the items.
        idleUntil(() -> !requestsOf(REPORT).isEmpty());
        Map<String, String> visit = requestsOf(REPORT).get(0);
        assertEquals("news", visit.get("channel_key"));
        assertEquals("visit", visit.get("event_id"));
        assertEquals("ti-news", visit.get("track_info"));
    }

    @Test
    public void pageCounterMovesOnAndTrackInfoIsFetchedOnce() {
        answers.put(CHANNELS, channelList("sports"));
        answers.put(FEED, "{\"error\":1,\"result\":{\"hasNext\":false,\"components\":[" + VIDEO + "]}}");

        load("sports");
        // Waits for the first visit, so that a count of 2 later belongs to the second page.
        idleUntil(() -> requestsOf(REPORT).size() == 1);
        Result second = load("sports");
        idleUntil(() -> requestsOf(REPORT).size() == 2);

        assertEquals(false, second.hasNext);
        // The second load of the same channel asks for page 2.
        assertEquals("2", requestsOf(FEED).get(1).get("page_no"));
        // The channel list is fetched once, and its track info is reused for the second visit.
        assertEquals(1, requestsOf(CHANNELS).size());
        assertEquals("ti-sports", requestsOf(REPORT).get(1).get("track_info"));
    }

    @Test
    public void failedAnswersGiveErrorsAndNoItems() {
        // A status field marks a refused call: errCode -1, the server's msg, and null items.
        answers.put(FEED, "{\"status\":3,\"msg\":\"channel closed\"}");
        Result refused = load("closed");
        assertEquals(-1, refused.errCode);
        assertEquals("channel closed", refused.msg);
        assertNull(refused.items);

        // A JSON array instead of an object gives errCode 0, but still null items.
        answers.put(FEED, "[]");
        Result notAnObject = load("closed");
        assertEquals(0, notAnObject.errCode);
        assertNull(notAnObject.items);

        // HTTP 500 gives errCode -1 and an empty msg, even though the body is valid JSON.
        failureStatus = 500;
        answers.put(FEED, "{}");
        Result httpFailure = load("closed");
        assertEquals(-1, httpFailure.errCode);
        assertEquals("", httpFailure.msg);
        // Checked right away: none of the three failed pages may send a visit report.
        assertTrue(requestsOf(REPORT).isEmpty());
    }

    @Test
    public void reportEventSendsTheEventAndLogsTheAnswer() {
        // Sends the given track info as is, with no feed load before it.
        YouKuApi.reportEvent(RuntimeEnvironment.getApplication(), "news", "click", "ti-click");

        // Waits for the INFO log entry holding the success body, which is the only sign that the
        // answer came back.
        idleUntil(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YouKuApi")) {
                if (item.type == Log.INFO && item.msg.contains("{\"msg\":\"success\"}")) {
                    return true;
                }
            }
            return false;
        });
        Map<String, String> report = requestsOf(REPORT).get(0);
        assertEquals("news", report.get("channel_key"));
        assertEquals("click", report.get("event_id"));
        assertEquals("ti-click", report.get("track_info"));
        // With no extra data, extra is sent as an empty JSON object.
        assertEquals("{}", report.get("extra"));
    }
}

/*
 * Builds signed form requests to a remote video open API to load a paged feed of video and ad
 * cards per channel and to report channel visits. Each request serializes a fresh SystemInfo
 * device snapshot with Gson, creates a SystemOpenInfo for the action, signs the sorted parameters,
 * and sends both through HttpRequester. loadFeed keeps a per-channel page counter and turns the
 * returned components into VideoNewsItem objects for a FeedCallback. After a parsed feed it calls
 * reportChannelVisit, which reads the track info cached from the last channel list or fetches that
 * list first. All state is static and shared by every caller.
 */
package com.opera.newsflow.sourceadapter.youku;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.VideoNewsItem;

public class YouKuApi {
    /**
     * Built once by getGson and then reused by every request.
     */
    private static Gson gson;
    /**
     * Maps a channel key to the page number most recently requested for it; a missing key counts
     * as page 0.
     */
    private static Map<String, Integer> pageNumbers = new HashMap<>();
    /**
     * Maps channel_key to track_info from the last channel list response; reportChannelVisit reads
     * it to report visits.
     */
    private static Map<String, String> trackInfos = new HashMap<>();

    /**
     * The open API's router URL; the system property youku.api.url, read at each request,
     * points the library elsewhere.
     */
    private static String getApiUrl() {
        return System.getProperty("youku.api.url", "https://openapi.youku.com/router/rest.json");
    }

    private static Gson getGson() {
        if (gson == null) {
            final JsonDeserializer<VideoNewsItem> videoNewsItemJsonDeserializer = new JsonDeserializer<VideoNewsItem>() {
                public VideoNewsItem deserialize(JsonElement json,
                                            Type typeOfT,
                                            JsonDeserializationContext context)
                        throws JsonParseException {
                    VideoNewsItem videoNewsItem = null;
                    try {
                        // A JSONException is caught here, so Gson receives null for that item
                        // instead of an exception.
                        videoNewsItem = VideoNewsItem.fromJson(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return videoNewsItem;
                }
            };
            // Because of the Expose filter, a field added without @Expose is left out of
            // system_info and opensysparams.
            gson = new GsonBuilder().registerTypeAdapter(VideoNewsItem.class, videoNewsItemJsonDeserializer)
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
        }
        return gson;
    }

    /**
     * Returns "0" when offline, "WIFI" on wifi, "2", "3" or "4" for the cellular generation, "1"
     * for unknown cellular, and "999" for any other connection type.
     */
    private static String getNetworkType() {
        if (!DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            return "0";
        }
        DeviceInfoUtils.ConnectionType type = DeviceInfoUtils.getConnectionType(SystemUtil.getContext());
        switch (type) {
            case WIFI:
                return "WIFI";
            case TYPE_2G:
                return "2";
            case TYPE_3G:
                return "3";
            case TYPE_4G:
                return "4";
            case TYPE_CELL_UNKNOWN:
                return "1";
            default:
                return "999";
        }
    }

    /**
     * Joins the mobile country code and network code as strings, so MCC 123 with MNC 45 yields
     * "12345".
     */
    private static String getOperator() {
        Context context = SystemUtil.getContext();
        return DeviceInfoUtils.getMcc(context) + DeviceInfoUtils.getMnc(context);
    }

    /**
     * Signs with no business parameters and posts system_info plus opensysparams. On a response
     * whose msg is "success" it rebuilds trackInfos and then calls the callback. On failure, or on
     * any other msg, the callback is not called.
     */
    private static void fetchChannelList(Context context, final ChannelListCallback callback) {
        try {
            final SystemInfo systemInfo = new SystemInfo();
            // The same JSON string is both signed and sent, so the server hashes exactly the bytes
            // the signature was computed over.
            final String systemInfoJsonStr = getGson().toJson(systemInfo);
            final SystemOpenInfo systemOpenInfo = new SystemOpenInfo("youku.pgc.open.channel.list");
            // Signing has to come before opensysparams is serialized, because the sign field is
            // part of that JSON.
            systemOpenInfo.signBasic(systemInfoJsonStr);

            RequestParams params = new RequestParams();
            params.put("system_info", systemInfoJsonStr);
            params.put("opensysparams", getGson().toJson(systemOpenInfo));
            HttpRequester.request(context, getApiUrl(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The cache is emptied on every successful HTTP response, before msg is
                    // checked.
                    trackInfos.clear();
                    if (response.optString("msg").equals("success")) {
                        JSONArray result = response.optJSONArray("result");
                        for (int i = 0; i < result.length(); ++i) {
                            String channelKey = result.optJSONObject(i).optString("channel_key");
                            String trackInfo = result.optJSONObject(i).optString("track_info");
                            trackInfos.put(channelKey, trackInfo);
                        }
                        // Runs only after the loop has filled the map, so callers can read
                        // trackInfos inside onChannelsLoaded.
                        callback.onChannelsLoaded();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a cached entry the visit is reported at once. Otherwise the channel list is loaded
     * first, and the report uses whatever the fresh map holds for the key, which is null if the
     * channel is not in the list.
     */
    private static void reportChannelVisit(final String channelKey) {
        if (trackInfos.containsKey(channelKey)) {
            reportEvent(SystemUtil.getContext(), channelKey, "visit", trackInfos.get(channelKey));
        } else {
            fetchChannelList(SystemUtil.getContext(), new ChannelListCallback() {
                @Override
                public void onChannelsLoaded() {
                    reportEvent(SystemUtil.getContext(),
                            channelKey,
                            "visit",
                            trackInfos.get(channelKey));
                }
            });
        }
    }

    /**
     * Posts a data report for one channel event. channel_key, event_id, track_info and extra are
     * both signed and sent as form fields, and the response is only logged.
     */
    public static void reportEvent(Context context, final String channelKey, final String eventId, final String trackInfo) {
        try {
            SystemInfo systemInfo = new SystemInfo();
            final String systemInfoJsonStr = getGson().toJson(systemInfo);
            final SystemOpenInfo systemOpenInfo = new SystemOpenInfo("youku.pgc.open.data.report");
            // These four business values must match the form fields set below one for one, or the
            // signature will not verify.
            systemOpenInfo.signReportParams(systemInfoJsonStr, channelKey, eventId, trackInfo);

            RequestParams params = new RequestParams();
            params.put("channel_key", channelKey);
            params.put("extra", "{}");
            params.put("event_id", eventId);
            params.put("track_info", trackInfo);
            params.put("system_info", systemInfoJsonStr);
            params.put("opensysparams", getGson().toJson(systemOpenInfo));
            HttpRequester.request(context, getApiUrl(), params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    OpLog.log("YouKuApi", "YouKu onSuccess responseString: code = " + statusCode
                            + ",headers = " + headers + ",response = " + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by fetchChannelList once trackInfos has been refilled from a successful response.
     */
    public static interface ChannelListCallback {
        void onChannelsLoaded();
    }

    /**
     * errCode is 0 for a parsed or empty success and -1 for a failure. newsItems is null unless a
     * feed was parsed, and hasNext comes from the result's hasNext flag.
     */
    public static interface FeedCallback {
        void onFeedResult(int errCode, String msg, boolean hasNext, List<VideoNewsItem> newsItems);
    }

    /**
     * A device and app snapshot taken at construction. The SerializedName values are the keys the
     * server reads inside system_info.
     */
    static class SystemInfo {
        @Expose @SerializedName("btype") final String bizType;
        @Expose @SerializedName("device") final String deviceModel;
        @Expose @SerializedName("imei") final String imei;
        @Expose @SerializedName("osVer") final String osVersion;
        @Expose @SerializedName("os") final String os;
        @Expose @SerializedName("ver") final String appVersion;
        @Expose @SerializedName("brand") final String brand;
        @Expose @SerializedName("appPackageKey") final String packageKey;
        @Expose @SerializedName("resolution") final String resolution;
        @Expose @SerializedName("network") final String network;
        @Expose @SerializedName("operator") final String operator;
        @Expose @SerializedName("yuid") final String yuid;

        /**
         * A new instance is built for every request, so network type, operator and screen size are
         * read fresh each time.
         */
        private SystemInfo() {
            this.os = "android";
            this.osVersion = Build.VERSION.RELEASE;
            this.packageKey = SystemUtil.getContext().getPackageName();
            this.appVersion = DeviceInfoUtils.getAppVersion(SystemUtil.getContext());
            this.operator = YouKuApi.getOperator();
            this.network = YouKuApi.getNetworkType();
            this.brand = DeviceInfoUtils.getBrand();
            this.yuid = DeviceInfoUtils.getUniqueId(SystemUtil.getContext());
            this.imei = DeviceInfoUtils.getImei(SystemUtil.getContext());
            this.bizType = DeviceInfoUtils.getDeviceType();
            this.resolution = new ScreenSize().getResolution();
            // The device key is always the fixed text "ANDROID", not the hardware model.
            this.deviceModel = "ANDROID";
        }

        /**
         * Used only to build the resolution string. Its fields are not exposed, so Gson skips
         * them.
         */
        static class ScreenSize {
            final String height;
            final String width;

            private ScreenSize() {
                this.height = String.valueOf(DeviceInfoUtils.getScreenHeight(SystemUtil.getContext()));
                this.width = String.valueOf(DeviceInfoUtils.getScreenWidth(SystemUtil.getContext()));
            }

            /**
             * Width comes first, so a screen 1080 wide and 1920 high yields "1080*1920".
             */
            private String getResolution() {
                return this.width + "*" + this.height;
            }
        }
    }

    /**
     * Serialized as the opensysparams field. The constructor fixes the timestamp, version and sign
     * method. sign starts empty, is filled in by one of the sign methods, and the object must be
     * serialized only after signing.
     */
    public static class SystemOpenInfo {
        /**
         * A fixed client id. It is signed in signParams and also sent in the JSON.
         */
        @Expose @SerializedName("client_id") final String clientId = "SlSXHgkMTBcHeAwB";
        @Expose @SerializedName("action") final String action;
        @Expose @SerializedName("timestamp") final String timestamp;
        @Expose @SerializedName("version") final String version;
        @Expose @SerializedName("sign_method") final String signMethod;
        @Expose @SerializedName("sign") String sign;

        public SystemOpenInfo(String action) {
            // Converts to Unix seconds by integer division, so 1234567 ms becomes "1234".
            this.timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            this.version = "3.0";
            this.signMethod = "md5";
            this.sign = "";
            this.action = action;
        }

        private void signBasic(String systemInfoJsonStr) {
            signParams(systemInfoJsonStr, null);
        }

        /**
         * Signs the feed parameters. page_size 10 and biz_context "{}" must match the values
         * loadFeed puts in the form.
         */
        public void signFeedParams(String systemInfoJsonStr,
                                   String channelKey,
                                   int pageNo) {
            final TreeMap<String, Object> bizParams = new TreeMap<>();
            bizParams.put("channel_key", channelKey);
            bizParams.put("page_no", pageNo);
            bizParams.put("page_size", 10);
            bizParams.put("biz_context", "{}");
            // pageNo is boxed as an Integer here, and buildSignature turns it back into text with
            // toString.
            signParams(systemInfoJsonStr, bizParams);
        }

        private void signReportParams(String systemInfoJsonStr,
                                      String channelKey,
                                      String eventId,
                                      String trackInfo) {
            final TreeMap<String, Object> bizParams = new TreeMap<>();
            bizParams.put("channel_key", channelKey);
            bizParams.put("event_id", eventId);
            bizParams.put("track_info", trackInfo);
            bizParams.put("extra", "{}");
            signParams(systemInfoJsonStr, bizParams);
        }

        /**
         * Merges the standard fields and the business parameters into one TreeMap, so keys are
         * hashed in alphabetical order whatever order they were put in. A business key with the
         * same name as a standard key would replace it. If signing throws, sign keeps its previous
         * value, which is "" for a new object.
         */
        private void signParams(String systemInfoJsonStr, TreeMap<String, Object> bizParams) {
            final TreeMap<String, Object> dataMap = new TreeMap<>();
            dataMap.put("action", this.action);
            dataMap.put("system_info", systemInfoJsonStr);
            dataMap.put("client_id", this.clientId);
            dataMap.put("timestamp", this.timestamp);
            dataMap.put("version", this.version);
            dataMap.put("sign_method", this.signMethod);
            if (bizParams != null) {
                dataMap.putAll(bizParams);
            }
            // The secret is only appended to the hashed string and never sent as a field.
            String signSecret = "apnlccabhjaaeijjkhddhbfeaagcpkll";
            try {
                this.sign = buildSignature(dataMap, signSecret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Concatenates the sorted keys with their URL-encoded values, appends the secret and hashes it with MD5.
        private static String buildSignature(TreeMap<String, Object> dataMap, String secret)
                throws Exception {
            String signature = null;
            final StringBuffer sb = new StringBuffer();
            // Each key is followed by its URL-encoded value with no separator. For example,
            // {"a":"x y","b":"1"} yields "ax+yb1" before the secret, because URLEncoder turns a
            // space into '+'. A null value makes toString throw, and signParams catches that.
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                sb.append(entry.getKey());
                sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            sb.append(secret);
            try {
                // If hashing throws, null is returned. sign then becomes null, and Gson leaves
                // null fields out of the JSON by default.
                signature = StringUtils.md5(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return signature;
        }
    }

    /**
     * getString throws JSONException when "url" is missing. In loadFeed that lands in the catch
     * block, and the whole feed is dropped.
     */
    private static NewsItem.Image parseImage(JSONObject imageJsonObject) throws JSONException {
        String imageUrl = imageJsonObject.getString("url");
        return new NewsItem.Image(imageUrl);
    }

    /**
     * Unlike parseImage, this keeps the width and height given by the ad payload.
     */
    private static NewsItem.Image buildImage(String url, int width, int height) throws JSONException {
        return new NewsItem.Image(url, width, height);
    }

    /**
     * Moves the channel's counter forward before sending, so the first call stores 1 and sends
     * page_no 1, and the next sends 2. The counter also moves forward when the request later
     * fails.
     */
    public static void loadFeed(Context context, final String channelKey, boolean isAutoPlay, final FeedCallback callback) {
        final Integer currentPage = pageNumbers.get(channelKey);
        final int page = currentPage == null ? 0 : currentPage;
        pageNumbers.put(channelKey, page + 1);

        final SystemInfo systemInfo = new SystemInfo();
        final String systemInfoJsonStr = getGson().toJson(systemInfo);
        final SystemOpenInfo systemOpenInfo = new SystemOpenInfo("youku.pgc.open.feed.load");
        // The signed page is read back from the map after the increment, so it matches the page_no
        // form field below.
        systemOpenInfo.signFeedParams(systemInfoJsonStr, channelKey, pageNumbers.get(channelKey));

        RequestParams params = new RequestParams();
        params.put("channel_key", channelKey);
        params.put("biz_context", "{}");
        params.put("page_no", pageNumbers.get(channelKey));
        params.put("page_size", 10);
        params.put("system_info", systemInfoJsonStr);
        params.put("opensysparams", getGson().toJson(systemOpenInfo));

        // Only a JSON object body is parsed. The other overrides map failures to -1 and non-object
        // success bodies to an empty success.
        HttpRequester.request(context, getApiUrl(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // An "error" value of 1 marks a successful feed here.
                        if (response.optInt("error") == 1) {
                            JSONObject resultJsonObject = response.optJSONObject("result");
                            // The initial capacity is the number of keys in result, which is only
                            // a sizing hint.
                            List<VideoNewsItem> videoNewsItems = new ArrayList<>(resultJsonObject.length());
                            JSONArray componentsJsonArray = resultJsonObject.optJSONArray("components");
                            if (componentsJsonArray != null) {
                                for (int i = 0; i < componentsJsonArray.length(); i++) {
                                    VideoNewsItem newsInfo = new VideoNewsItem();
                                    newsInfo.channelKey = channelKey;
                                    JSONObject item = componentsJsonArray.getJSONObject(i);
                                    // The template type picks the branch below. Types other than
                                    // "ad" and "video" are still added, with only channelKey,
                                    // templateType and trackInfo set.
                                    newsInfo.templateType = item.optJSONObject("template").optString("type");
                                    JSONObject itemResult = item.optJSONObject("itemResult");
                                    newsInfo.trackInfo = itemResult.optJSONObject("action").optString("trackInfo");
                                    switch (newsInfo.templateType) {
                                        case "ad":
                                            JSONObject nativeInfo = itemResult.optJSONObject("bid").optJSONObject("native");
                                            // Only the first image in the ad content is used.
                                            JSONObject jImage = nativeInfo.optJSONObject("content").optJSONArray("image").optJSONObject(0);
                                            newsInfo.furl = nativeInfo.optString("furl");
                                            newsInfo.turl = nativeInfo.optString("turl");
                                            newsInfo.downloadUrl = nativeInfo.optString("download_url");
                                            // Ads supply no publish time, so the time of parsing
                                            // is used.
                                            newsInfo.publishTime = System.currentTimeMillis();
                                            newsInfo.images.add(buildImage(jImage.optString("url"), jImage.optInt("width"), jImage.optInt("height")));
                                            newsInfo.source = nativeInfo.optJSONObject("content").optString("source");
                                            newsInfo.title = nativeInfo.optJSONObject("content").optString("title");
                                            newsInfo.nativeTemplateId = nativeInfo.optInt("native_template_id");
                                            if (nativeInfo.optJSONArray("vurl") != null) {
                                                for (int k = 0; k < nativeInfo.optJSONArray("vurl").length(); k++) {
                                                    newsInfo.videoUrls.add(nativeInfo.optJSONArray("vurl").getString(k));
                                                }
                                            }
                                            if (nativeInfo.optJSONArray("curl") != null) {
                                                for (int k = 0; k < nativeInfo.optJSONArray("curl").length(); k++) {
                                                    newsInfo.clickUrls.add(nativeInfo.optJSONArray("curl").optString(k));
                                                }
                                            }
                                            JSONArray videos = nativeInfo.optJSONObject("content").optJSONArray("video");
                                            if (videos != null) {
                                                newsInfo.videoUrl = videos.optJSONObject(0).optString("url");
                                                // The ad duration comes as text. A non-numeric value
                                                // throws NumberFormatException, the catch below
                                                // takes it, and the whole feed is discarded.
                                                newsInfo.duration = Integer.valueOf(videos.optJSONObject(0).optString("duration"));
                                            }
                                            break;
                                        case "video":
                                            // Video durations come from the preview block as a
                                            // number, not as text.
                                            newsInfo.duration = itemResult.optJSONObject("preview").optInt("duration");
                                            newsInfo.publishTime = itemResult.optLong("publishTime");
                                            newsInfo.source = itemResult.optJSONObject("uploader").optString("name");
                                            newsInfo.videoUrl = itemResult.optJSONObject("action").optJSONObject("extra").optString("value");
                                            newsInfo.title = itemResult.optString("title");
                                            newsInfo.images.add(parseImage(itemResult.optJSONObject("poster").optJSONObject("cover")));
                                            break;
                                    }
                                    videoNewsItems.add(newsInfo);
                                }
                            }
                            // The visit is reported only after every component has parsed, and
                            // before the caller is handed the items.
                            reportChannelVisit(channelKey);
                            callback.onFeedResult(0, "", resultJsonObject.optBoolean("hasNext"), videoNewsItems);
                            return;
                        } else if (response.optInt("status") != 0) {
                            callback.onFeedResult(-1, response.optString("msg"), false, null);
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception here drops the items already parsed and falls through to
                        // the empty result below.
                        e.printStackTrace();
                    }
                }
                // Reached for a null response, for status 0 without error 1, and after a parsing
                // exception. The caller gets success with no items and hasNext false.
                callback.onFeedResult(0, "", false, null);
                return;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Every failure variant reports -1 with an empty message and no items.
                callback.onFeedResult(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onFeedResult(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFeedResult(-1, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Plain-text and array bodies are treated as an empty success, not an error.
                callback.onFeedResult(0, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onFeedResult(0, "", false, null);
            }
        });
    }
}

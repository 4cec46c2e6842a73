/*
 * Parses a flat JSON object into the public fields of a video or ad item, after parseRawJson has
 * kept the original text. An absent string key gives null, an absent number gives 0, and an absent
 * array leaves its list empty. A present value of the wrong shape, such as a non-object inside
 * images, throws JSONException. The Gson overload prints the element back to text and takes the
 * same path.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video or ad of a YouKu channel feed. The JSON form keys each field by its name, with images
 * as objects of url, width and height.
 */
public class VideoNewsItem extends NewsItem {
    public String channelKey;
    public String templateType;
    public String trackInfo;
    public String furl;
    public String turl;
    public String downloadUrl;
    public long publishTime;
    /**
     * Final and filled in place, so a fresh item has empty lists, never null ones.
     */
    public final List<Image> images = new ArrayList<>();
    public String source;
    public String title;
    public int nativeTemplateId;
    public final List<String> videoUrls = new ArrayList<>();
    public final List<String> clickUrls = new ArrayList<>();
    public String videoUrl;
    public int duration;

    /**
     * Goes through text, so the raw JSON kept is Gson's printing of the element.
     */
    public static VideoNewsItem fromJson(JsonElement json) throws JSONException {
        return fromJson(json.toString());
    }

    public static VideoNewsItem fromJson(String json) throws JSONException {
        VideoNewsItem newsItem = new VideoNewsItem();
        JSONObject jsonObject = newsItem.parseRawJson(json);
        // The null fallback keeps absent keys null instead of the empty string optString would
        // give.
        newsItem.channelKey = jsonObject.optString("channelKey", null);
        newsItem.templateType = jsonObject.optString("templateType", null);
        newsItem.trackInfo = jsonObject.optString("trackInfo", null);
        newsItem.furl = jsonObject.optString("furl", null);
        newsItem.turl = jsonObject.optString("turl", null);
        newsItem.downloadUrl = jsonObject.optString("downloadUrl", null);
        newsItem.publishTime = jsonObject.optLong("publishTime");
        JSONArray images = jsonObject.optJSONArray("images");
        // The null check sits in the loop condition, so a missing images array simply adds
        // nothing.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            // Each image must be an object. A missing url gives null, and missing width or height
            // gives 0.
            newsItem.images.add(new Image(image.optString("url", null),
                    image.optInt("width"), image.optInt("height")));
        }
        newsItem.source = jsonObject.optString("source", null);
        newsItem.title = jsonObject.optString("title", null);
        newsItem.nativeTemplateId = jsonObject.optInt("nativeTemplateId");
        readStrings(jsonObject.optJSONArray("videoUrls"), newsItem.videoUrls);
        readStrings(jsonObject.optJSONArray("clickUrls"), newsItem.clickUrls);
        newsItem.videoUrl = jsonObject.optString("videoUrl", null);
        newsItem.duration = jsonObject.optInt("duration");
        return newsItem;
    }

    /**
     * Appends to the given list without clearing it, so calling it twice on one item would repeat
     * the entries.
     */
    private static void readStrings(JSONArray jsonArray, List<String> strings) throws JSONException {
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            strings.add(jsonArray.getString(i));
        }
    }
}

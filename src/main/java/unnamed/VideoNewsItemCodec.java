/*
 * Encodes and decodes FeedEntry values as JSON for the JsonCodec interface, via VideoNewsItem.
 * parseItem renders the JSONObject as text, builds a VideoNewsItem and converts a non-null result
 * with FeedEntryConverter. toJsonObject parses the entry's stored raw JSON. Errors in either path
 * are printed and give null.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoNewsItemCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    private VideoNewsItem parseNewsItem(JSONObject jsonObject) throws JSONException {
        return VideoNewsItem.fromJson(jsonObject.toString());
    }

    private FeedEntry toFeedEntry(NewsItem newsItem) {
        return FeedEntryConverter.fromNewsItem(newsItem);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        try {
            VideoNewsItem newsItem = parseNewsItem(jsonObject);
            if (newsItem != null) {
                feedEntry = toFeedEntry(newsItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedEntry;
    }

    public JSONObject toJsonObject(FeedEntry item) {
        // A null item throws NullPointerException here, since only the raw string is checked.
        String json = item.getNewsItem().getRawJson();
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}

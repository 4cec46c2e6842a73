/*
 * Converts WuLiNewsItem JSON to FeedEntry values and back for the JsonCodec interface. Parsing
 * re-serializes the JSONObject to text, builds a WuLiNewsItem and hands a non-null one to
 * FeedEntryConverter. Serializing turns the entry's stored raw JSON string into a fresh
 * JSONObject. Failures print a stack trace and return null.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.wuli.WuLiNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class WuLiNewsItemCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    private WuLiNewsItem parseNewsItem(JSONObject jsonObject) throws JSONException {
        return WuLiNewsItem.fromJson(jsonObject.toString());
    }

    private FeedEntry toFeedEntry(NewsItem newsItem) {
        return FeedEntryConverter.fromNewsItem(newsItem);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        try {
            WuLiNewsItem newsItem = parseNewsItem(jsonObject);
            if (newsItem != null) {
                feedEntry = toFeedEntry(newsItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedEntry;
    }

    public JSONObject toJsonObject(FeedEntry item) {
        // Null or empty raw text returns null; malformed text is caught below and also yields
        // null.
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

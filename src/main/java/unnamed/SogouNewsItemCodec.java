/*
 * Bridges SogouNewsItem JSON and FeedEntry for the JsonCodec interface. Parsing turns the
 * JSONObject into text, builds a SogouNewsItem and passes it straight to FeedEntryConverter.
 * Serializing re-parses the news item's stored raw JSON. Failures print a stack trace and produce
 * null.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.sogou.SogouNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SogouNewsItemCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        try {
            SogouNewsItem newsItem = SogouNewsItem.fromJson(jsonObject.toString());
            feedEntry = FeedEntryConverter.fromNewsItem(newsItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedEntry;
    }

    public JSONObject toJsonObject(FeedEntry item) {
        String json = item.getNewsItem().getRawJson();
        // TextUtils.isEmpty is true for null as well as empty text, so either skips parsing and
        // returns null.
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

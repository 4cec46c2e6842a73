/*
 * Maps JSON objects to FeedEntry values and back as a JsonCodec. parseItem rebuilds an
 * ArticleNewsItem from the object's string form and converts it through FeedEntryConverter.
 * toJsonObject parses the raw JSON string stored on the entry's news item into a new JSONObject.
 * Parse or conversion failures are printed and turned into null.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemJsonCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    /**
     * fromJson takes a string, so the already-parsed object is serialized back to text first.
     */
    private ArticleNewsItem parseNewsItem(JSONObject jsonObject) throws JSONException {
        return ArticleNewsItem.fromJson(jsonObject.toString());
    }

    private FeedEntry toFeedEntry(NewsItem newsItem) {
        return FeedEntryConverter.fromNewsItem(newsItem);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        try {
            ArticleNewsItem newsItem = parseNewsItem(jsonObject);
            if (newsItem != null) {
                feedEntry = toFeedEntry(newsItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return feedEntry;
    }

    public JSONObject toJsonObject(FeedEntry item) {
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

/*
 * Converts JSON objects to FeedEntry values and back for the JsonCodec contract. Parsing turns the
 * JSONObject into text, builds an ImageNewsItem from it and wraps that with FeedEntryConverter.
 * Serializing re-parses the raw JSON kept on the entry's news item. Either direction prints a
 * stack trace and returns null on failure.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleNewsItemCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        // A non-JSONObject argument throws ClassCastException here, outside parseItem's catch.
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    private ImageNewsItem parseNewsItem(JSONObject jsonObject) throws JSONException {
        return ImageNewsItem.fromJson(jsonObject.toString());
    }

    private FeedEntry toFeedEntry(NewsItem newsItem) {
        return FeedEntryConverter.fromNewsItem(newsItem);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        // A null jsonObject fails at toString inside this try, so it also yields null.
        try {
            ImageNewsItem newsItem = parseNewsItem(jsonObject);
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

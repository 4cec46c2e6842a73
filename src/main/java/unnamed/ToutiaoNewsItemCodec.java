/*
 * Translates between JSONObject and FeedEntry for the JsonCodec interface using ToutiaoNewsItem.
 * Parsing stringifies the object, builds a ToutiaoNewsItem and converts it with FeedEntryConverter
 * only when that item is non-null. Serializing parses the raw JSON string held on the entry's news
 * item. Bad data throws nothing: errors are printed and null is returned.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.newsflow.sourceadapter.NewsItem;
import com.opera.newsflow.sourceadapter.toutiao.ToutiaoNewsItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ToutiaoNewsItemCodec implements JsonCodec {
    @Override
    public FeedEntry parseObject(Object json) {
        return parseItem((JSONObject) json);
    }

    @Override
    public Object serialize(FeedEntry item) {
        return toJsonObject(item);
    }

    private ToutiaoNewsItem parseNewsItem(JSONObject jsonObject) throws JSONException {
        return ToutiaoNewsItem.fromJson(jsonObject.toString());
    }

    private FeedEntry toFeedEntry(NewsItem newsItem) {
        return FeedEntryConverter.fromNewsItem(newsItem);
    }

    public FeedEntry parseItem(JSONObject jsonObject) {
        FeedEntry feedEntry = null;
        try {
            ToutiaoNewsItem newsItem = parseNewsItem(jsonObject);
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

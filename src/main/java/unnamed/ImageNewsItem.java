/*
 * Creates an image news item from a JSON string, filled in by the parser it inherits.
 */
package unnamed;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;

public class ImageNewsItem extends NewsItem {
    public static ImageNewsItem fromJson(String json) throws JSONException {
        ImageNewsItem newsItem = new ImageNewsItem();
        // If parsing throws JSONException, it propagates and no partly filled item is returned.
        newsItem.parseRawJson(json);
        return newsItem;
    }
}

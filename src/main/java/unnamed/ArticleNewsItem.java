/*
 * Builds an ArticleNewsItem from JSON text without reading any field; it keeps only the raw text.
 */
package unnamed;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;

public class ArticleNewsItem extends NewsItem {
    public static ArticleNewsItem fromJson(String json) throws JSONException {
        ArticleNewsItem newsItem = new ArticleNewsItem();
        newsItem.parseRawJson(json);
        return newsItem;
    }
}

/*
 * Wraps any news item, null included, in a new FeedEntry without checks.
 */
package unnamed;

import com.opera.newsflow.sourceadapter.NewsItem;

public class FeedEntryConverter {
    public static FeedEntry fromNewsItem(NewsItem newsItem) {
        return new FeedEntry(newsItem);
    }
}

/*
 * Immutable wrapper around one news item. Only code in this package can construct it, as
 * FeedEntryConverter does.
 */
package unnamed;

import com.opera.newsflow.sourceadapter.NewsItem;

/**
 * One entry of the feed, holding its news item.
 */
public class FeedEntry {
    private final NewsItem newsItem;

    FeedEntry(NewsItem newsItem) {
        this.newsItem = newsItem;
    }

    public NewsItem getNewsItem() {
        return newsItem;
    }
}

/*
 * Builds a ToutiaoNewsItem from JSON text without reading any field; it keeps only the raw text
 * for later use.
 */
package com.opera.newsflow.sourceadapter.toutiao;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;

public class ToutiaoNewsItem extends NewsItem {
    public static ToutiaoNewsItem fromJson(String json) throws JSONException {
        ToutiaoNewsItem newsItem = new ToutiaoNewsItem();
        newsItem.parseRawJson(json);
        return newsItem;
    }
}

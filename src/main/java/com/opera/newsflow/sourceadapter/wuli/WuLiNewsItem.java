/*
 * Builds a WuLiNewsItem from JSON text without reading any field; it keeps only the raw text.
 */
package com.opera.newsflow.sourceadapter.wuli;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;

public class WuLiNewsItem extends NewsItem {
    public static WuLiNewsItem fromJson(String json) throws JSONException {
        WuLiNewsItem newsItem = new WuLiNewsItem();
        newsItem.parseRawJson(json);
        return newsItem;
    }
}

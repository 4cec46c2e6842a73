/*
 * Builds a SogouNewsItem from JSON text without reading any field; it keeps only the raw text.
 */
package com.opera.newsflow.sourceadapter.sogou;

import com.opera.newsflow.sourceadapter.NewsItem;

import org.json.JSONException;

public class SogouNewsItem extends NewsItem {
    public static SogouNewsItem fromJson(String json) throws JSONException {
        SogouNewsItem newsItem = new SogouNewsItem();
        newsItem.parseRawJson(json);
        return newsItem;
    }
}

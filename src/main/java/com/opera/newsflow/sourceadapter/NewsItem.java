/*
 * Base type for parsed news items. A subclass creates an instance, calls parseRawJson and reads
 * its own fields from the returned object, while the source text stays available through
 * getRawJson. Image is a plain immutable holder for a picture's url and pixel size.
 */
package com.opera.newsflow.sourceadapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of every news item: it keeps the JSON text the item was parsed from.
 */
public abstract class NewsItem {
    /**
     * Null until a parseRawJson call succeeds.
     */
    private String rawJson;

    public String getRawJson() {
        return rawJson;
    }

    /**
     * Parses the text as a JSON object and keeps it as this item's raw JSON; malformed text
     * throws JSONException and keeps nothing.
     */
    protected JSONObject parseRawJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // Assigned only after the parse succeeds, so a failing parse leaves any earlier value
        // untouched.
        rawJson = json;
        return jsonObject;
    }

    public static class Image {
        public final String url;
        public final int width;
        public final int height;

        public Image(String url) {
            // A url alone gives a size of 0 by 0.
            this(url, 0, 0);
        }

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }
}

/*
 * Sends every request as a POST through one static AsyncHttpClient, so all callers share its
 * settings. The method returns at once, and the result arrives later through the handler.
 */
package com.opera.android.utilities;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Posts requests through one shared client; the handler gets the answer on the caller's looper.
 */
public class HttpRequester {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void request(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        client.post(context, url, params, handler);
    }
}

/*
 * Keeps one process-wide context in a static field. init stores the application context so no
 * Activity is held, and getContext returns null until init has run.
 */
package com.opera.android.utilities;

import android.content.Context;

/**
 * Holds the application context, handed in once by the library's caller before any other call.
 */
public class SystemUtil {
    private static Context context;

    public static void init(Context context) {
        SystemUtil.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

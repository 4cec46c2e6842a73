/*
 * Writes a message to the Android log at INFO level under the caller's tag.
 */
package com.opera.android.utilities;

import android.util.Log;

public class OpLog {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}

/*
 * Sends warning messages to android.util.Log under the caller's tag.
 */
package com.fenreria.sdk.core;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}

/*
 * Stand-in for SafeDK's Logger, from an outside SDK that no registry serves: it only logs the
 * message through android.util.Log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}

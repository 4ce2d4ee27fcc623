package com.fenreria.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Starts ACTION_VIEW activities for URLs; each call returns whether one could be started.
 */
public final class DeeplinkOpener {
    private DeeplinkOpener() {
    }

    /**
     * A deep link that nothing handles falls back to fallbackUrl; requestCode >= 0 starts it for
     * a result.
     */
    public static boolean openDeeplink(Activity activity, String url, String fallbackUrl, int requestCode) {
        // The fallback is tried only when the first start fails and it is non-empty and differs
        // from url, so the same URL is never started twice.
        return start(activity, url, requestCode, false)
                || (!TextUtils.isEmpty(fallbackUrl) && !fallbackUrl.equals(url)
                && start(activity, fallbackUrl, requestCode, false));
    }

    /**
     * A market link that nothing handles falls back to fallbackUrl.
     */
    public static boolean openMarket(Activity activity, String url, String fallbackUrl) {
        // -1 starts the activity without waiting for a result.
        return openDeeplink(activity, url, fallbackUrl, -1);
    }

    public static boolean openUrlOutside(Activity activity, String url, boolean newTask) {
        return start(activity, url, -1, newTask);
    }

    private static boolean start(Activity activity, String url, int requestCode, boolean newTask) {
        // trim removes surrounding whitespace before parsing; a null url throws
        // NullPointerException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        if (newTask) {
            // Lets the target start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

package com.fenreria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

final class CustomTabsPackageFinder {
    private CustomTabsPackageFinder() {
    }

    /**
     * A package that handles http VIEW intents and offers the Custom Tabs service, the default
     * browser first; null when there is none.
     */
    static String findPackageName(Context context) {
        // Any http URL does here; it only selects apps that can open web pages and is never
        // fetched.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        List<String> browsers = new ArrayList<>();
        // Flags 0 lists every matching activity, not only the default ones.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        // CustomTabsClient keeps only packages offering the Custom Tabs service.
        return CustomTabsClient.getPackageName(context, browsers);
    }
}

/*
 * Keeps one process-wide link to a browser's Custom Tabs service, used to prefetch and open URLs.
 * The first init or getInstance call finds a supporting package and binds to it, and
 * onClientConnected stores the client and warms it up. openUrl only prefetches: with a warmed-up
 * client it records the URL and hints it through a session, otherwise it just tries to bind again.
 * launchUrl2 opens a URL in a Custom Tab built on that same session, which is also published to
 * CustomTabsSessionHolder.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.safedk.android.utils.Logger;

import java.util.List;

public class CustomTabsManager implements CustomTabsConnectionCallback {
    private static final String TAG = "CustomTabsManager";

    /**
     * Cleared on disconnect; while null no session can be made, so prefetching is skipped.
     */
    private CustomTabsClient client;
    private CustomTabsSession session;
    private CustomTabsServiceConnection connection;
    private String packageName;
    /**
     * Result of client.warmup; openUrl prefetches only while this is true and a client is
     * connected.
     */
    private boolean warmedUp;
    private static CustomTabsManager instance;

    /**
     * URL last accepted by openUrl, read by mayLaunchPage as the main prefetch target.
     */
    private Uri pendingUri;
    /**
     * Passed to mayLaunchUrl as the bundles for other likely URLs; while null only pendingUri is
     * hinted.
     */
    List<Bundle> prefetchExtras = null;

    private CustomTabsManager(Context context) {
        resolvePackageAndBind(context);
    }

    private void resolvePackageAndBind(Context context) {
        packageName = CustomTabsPackageFinder.findPackageName(context);
        bindService(context);
    }

    private void bindService(Context context) {
        // Binding is skipped once a client exists or a binding is made, or when no package
        // supports Custom Tabs.
        if (client != null || connection != null) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        connection = new TabsServiceConnection(this);

        // The application context is bound so the binding does not hold on to a passed Activity.
        // On failure connection goes back to null, which lets a later call try again.
        boolean result = CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), packageName, connection);
        if (!result) {
            connection = null;
        }
    }

    public static CustomTabsManager getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    /**
     * Creates or retrieves an exiting CustomTabsSession.
     *
     * @return a CustomTabsSession.
     */
    private CustomTabsSession getOrCreateSession() {
        // With no client any earlier session is dropped and callers get null.
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(new NavigationCallback());
            // Each newly made session is published to CustomTabsSessionHolder for use outside this
            // class.
            CustomTabsSessionHolder.setSession(session);
        }
        return session;
    }

    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new CustomTabsManager(context);
    }

    @Override
    public void onClientConnected(CustomTabsClient customTabsClient) {
        client = customTabsClient;
        if (null != client) {
            // The warmup result decides whether openUrl prefetches.
            warmedUp = client.warmup(0);
        }
    }

    @Override
    public void onClientDisconnected() {
        client = null;
    }

    public void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Without a warmed-up client the URL is not kept: only a new bind is attempted, and a
        // later call must pass the URL again.
        if (client == null || !warmedUp) {
            resolvePackageAndBind(context);
        } else {
            pendingUri = Uri.parse(url.trim());
            mayLaunchPage();
        }
    }


    private void mayLaunchPage() {
        CustomTabsSession session = getOrCreateSession();
        if (client != null && session != null) {
            session.mayLaunchUrl(pendingUri, null, prefetchExtras);
        }
    }


    private static class NavigationCallback extends CustomTabsCallback {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
        }
    }

    public void launchUrl2(Context context, String url) {
        try {
            CustomTabsSession customTabsSession = getOrCreateSession();

            // The session is null when no client is connected; the intent is then built without
            // one.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(customTabsSession);
            CustomTabsIntent customTabsIntent = builder.build();
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context.
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            Uri uri = Uri.parse(url.trim());
            safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(customTabsIntent,context, uri);
        } catch (ActivityNotFoundException exception) {
            // No app could handle the intent, so the user gets a short message instead of a crash.
            Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the call, then launches the intent; a null Uri is skipped.
     */
    public static void safedk_CustomTabsIntent_launchUrl_46a735ad316dd66561bc1347435a4f91(CustomTabsIntent customTabsIntent, Context context, Uri uri) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V");
        if (uri == null) {
            return;
        }
        customTabsIntent.launchUrl(context, uri);
    }
}

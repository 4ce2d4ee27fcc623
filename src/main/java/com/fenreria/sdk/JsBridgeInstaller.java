package com.fenreria.sdk;

import android.app.Activity;
import android.webkit.WebView;

import com.fenreria.sdk.core.webview.jsbridge.JsBridge;

/**
 * What a host app calls to give its WebView's pages the SDK's JavaScript bridge.
 */
public final class JsBridgeInstaller {
    private JsBridgeInstaller() {
    }

    /**
     * Each call makes a new bridge and CommonJsHandler; nothing here keeps a reference to them.
     */
    public static void install(Activity activity, WebView webView) {
        new JsBridge(activity, webView, new CommonJsHandler()).attach();
    }
}

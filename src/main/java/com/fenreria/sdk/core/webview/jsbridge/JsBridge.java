/*
 * Routes calls from page script in a WebView to a JsMethodHandler on the main thread. Page script
 * cannot reach the bridge until attach has run. Each call is wrapped in a JsCallContext with the
 * parsed params, the Activity, the current page URL and a reply callback, and the reply is
 * evaluated as script in the page.
 */
package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The object page script calls, put on the WebView as window.FenreriaJsBridge. A page calls
 * FenreriaJsBridge.call(method, paramsJson, callbackId) and gets the answer through
 * window.fenreriaJsbCallback(callbackId, response).
 */
public class JsBridge {
    public static final String NAME = "FenreriaJsBridge";
    public static final String CALLBACK = "fenreriaJsbCallback";

    private final Activity activity;
    private final WebView webView;
    private final JsMethodHandler handler;
    /**
     * JavascriptInterface calls arrive on a bridge thread, while getUrl and evaluateJavascript
     * must run on the main thread, so every call is posted here.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(Activity activity, WebView webView, JsMethodHandler handler) {
        this.activity = activity;
        this.webView = webView;
        this.handler = handler;
    }

    public void attach() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, NAME);
    }

    /**
     * Called by page script on the WebView's bridge thread; the call runs on the main thread.
     */
    @JavascriptInterface
    public void call(final String method, final String params, final String callbackId) {
        mainHandler.post(() -> {
            // JsonPrimitive turns the callback id into a quoted, escaped JS string, and a null id
            // becomes "null". The if-guard skips the reply when the page has no such function.
            JsCallContext.Callback callback = response -> webView.evaluateJavascript("if(window." + CALLBACK + "){window."
                    + CALLBACK + "(" + new JsonPrimitive(String.valueOf(callbackId)) + "," + response.toJson() + ")}", null);
            handler.handle(new JsCallContext(method, parseParams(params), activity, webView.getUrl(), callback));
        });
    }

    private static JsonObject parseParams(String params) {
        try {
            JsonElement element = params == null ? null : JsonParser.parseString(params);
            // Null, malformed or non-object params, such as "[1]", all become an empty object, so
            // handlers never get null.
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
}

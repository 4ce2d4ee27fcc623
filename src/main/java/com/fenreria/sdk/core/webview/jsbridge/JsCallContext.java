package com.fenreria.sdk.core.webview.jsbridge;

import android.app.Activity;

import com.google.gson.JsonObject;

/**
 * One call from page script: the method name, its params, the Activity and page it came from,
 * and the callback that answers the page.
 */
public class JsCallContext {
    /**
     * JsBridge implements this to send the response to the page's JavaScript callback.
     */
    public interface Callback {
        void onResult(JsResponse response);
    }

    private final String methodName;
    private final JsonObject params;
    private final Activity activity;
    /**
     * This is the WebView's URL when the call ran, and JsMethodHandler checks permission against
     * it.
     */
    private final String pageUrl;
    private final Callback callback;

    public JsCallContext(String methodName, JsonObject params, Activity activity, String pageUrl, Callback callback) {
        this.methodName = methodName;
        this.params = params;
        this.activity = activity;
        this.pageUrl = pageUrl;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public JsonObject getParams() {
        return params;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public Callback getCallback() {
        return callback;
    }
}

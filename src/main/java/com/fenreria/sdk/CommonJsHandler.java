/*
 * Exposes JavaScript bridge methods that let web content list the bridge names this handler
 * supports and ask the host to open a URL in a custom tab, through a deep link, in an app market
 * or in an external browser. Each handler is marked with JsMethod, giving the name the page calls
 * and a permission of 0, and reportSupportedJsb finds them by reflection on the runtime class. The
 * four open methods share one pattern: no callback at all when the context has no activity, "url
 * is empty." for a missing or empty url param, and otherwise success or "open error." from the
 * open attempt.
 */
package com.fenreria.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.fenreria.sdk.core.DeeplinkOpener;
import com.fenreria.sdk.core.webview.jsbridge.JsCallContext;
import com.fenreria.sdk.core.webview.jsbridge.JsMethod;
import com.fenreria.sdk.core.webview.jsbridge.JsMethodHandler;
import com.fenreria.sdk.core.webview.jsbridge.JsResponse;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;

class CommonJsHandler extends JsMethodHandler {

    @JsMethod(name = "getSupportJsb", permission = 0)
    public void reportSupportedJsb(JsCallContext callContext) {
        JsonObject response = new JsonObject();
        StringBuilder jsbList = new StringBuilder();
        Class<?> clz = this.getClass();
        // getMethods returns public methods only, including inherited ones, so annotated public
        // methods of a subclass or superclass are listed too; Java does not fix their order.
        Method[] methods = clz.getMethods();
        for (Method method : methods) {
            JsMethod jsMethod = method.getAnnotation(JsMethod.class);
            if (jsMethod != null) {
                String methodName = jsMethod.name();
                // The comma goes only between names, so names a and b give "a,b", and no annotated
                // methods gives an empty string.
                if (jsbList.length() > 0) {
                    jsbList.append(",");
                }
                jsbList.append(methodName);
            }
        }
        response.addProperty("jsbList", jsbList.toString());
        callContext.getCallback().onResult(JsResponse.success(response));
    }

    /**
     * Open an http(s) URL in a Chrome tab.
     *
     * @param callContext the call context to handle
     */
    @JsMethod(name = "openChromeTab", permission = 0)
    public void openChromeTab(JsCallContext callContext) {
        Activity activity = callContext.getActivity();
        if (activity == null) {
            // Returning here sends no result, so the page's callback is never called for this
            // request.
            return;
        }
        // The null default makes a missing url param fall into the empty check below.
        String url = JsonParamReader.getString(callContext.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            callContext.getCallback().onResult(JsResponse.error(-1, "url is empty."));
            return;
        }
        // Only http and https URLs are launched; any other scheme gets "open error." without
        // opening anything.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            CustomTabsManager.getInstance(activity).launchUrl2(activity, url);
            // Success is reported as soon as launchUrl2 returns, since the shown code gets no
            // result from it to check.
            callContext.getCallback().onResult(JsResponse.success(null));
        } else {
            callContext.getCallback().onResult(JsResponse.error(-1, "open error."));
        }
    }

    /**
     * Open a URL in an App using deep link
     *
     * @param callContext the call context to handle
     */
    @JsMethod(name = "openDeeplink", permission = 0)
    public void openDeeplink(JsCallContext callContext) {
        Activity activity = callContext.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonParamReader.getString(callContext.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            callContext.getCallback().onResult(JsResponse.error(-1, "url is empty."));
            return;
        }
        // The reply follows the boolean returned by DeeplinkOpener, with true mapped to success
        // and false to "open error.".
        if (DeeplinkOpener.openDeeplink(activity, url, url, -1)) {
            callContext.getCallback().onResult(JsResponse.success(null));
        } else {
            callContext.getCallback().onResult(JsResponse.error(-1, "open error."));
        }
    }

    /**
     * Open a URL in app market
     *
     * @param callContext the call context to handle
     */
    @JsMethod(name = "openMarket", permission = 0)
    public void openMarket(JsCallContext callContext) {
        Activity activity = callContext.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonParamReader.getString(callContext.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            callContext.getCallback().onResult(JsResponse.error(-1, "url is empty."));
            return;
        }
        if (DeeplinkOpener.openMarket(activity, url, url)) {
            callContext.getCallback().onResult(JsResponse.success(null));
        } else {
            callContext.getCallback().onResult(JsResponse.error(-1, "open error."));
        }
    }

    /**
     * Open a URL in outside browser
     *
     * @param callContext the call context to handle
     */
    @JsMethod(name = "openUrlOutSide", permission = 0)
    public void openUrlOutSide(JsCallContext callContext) {
        Activity activity = callContext.getActivity();
        if (activity == null) {
            return;
        }
        String url = JsonParamReader.getString(callContext.getParams(), "url", null);
        if (TextUtils.isEmpty(url)) {
            callContext.getCallback().onResult(JsResponse.error(-1, "url is empty."));
            return;
        }
        // As above, the reply depends only on whether openUrlOutside returns true.
        if (DeeplinkOpener.openUrlOutside(activity, url, false)) {
            callContext.getCallback().onResult(JsResponse.success(null));
        } else {
            callContext.getCallback().onResult(JsResponse.error(-1, "open error."));
        }
    }
}

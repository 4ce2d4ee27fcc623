package com.fenreria.sdk.core.webview.jsbridge;

import com.fenreria.sdk.UrlLevelManager;

import java.lang.reflect.Method;

/**
 * Base of the handlers page script calls: a call runs the public method whose JsMethod name
 * matches, once the page's level grants the method's permission.
 */
public abstract class JsMethodHandler {

    public void handle(JsCallContext callContext) {
        // getMethods lists only public methods, inherited ones included, and the first name match
        // wins.
        for (Method method : getClass().getMethods()) {
            JsMethod jsMethod = method.getAnnotation(JsMethod.class);
            if (jsMethod == null || !jsMethod.name().equals(callContext.getMethodName())) {
                continue;
            }
            // Checked before invoking, so a denied call never runs the method.
            if (!UrlLevelManager.getInstance().hasVisitPermission(callContext.getPageUrl(), jsMethod.permission())) {
                callContext.getCallback().onResult(JsResponse.error(-1, "no permission."));
                return;
            }
            try {
                // The handler class need not be public.
                method.setAccessible(true);
                // The method must take a single JsCallContext; any other signature ends in the
                // error answer below.
                method.invoke(this, callContext);
            } catch (Exception e) {
                // The method's own exception is unwrapped from the reflection wrapper and passed
                // to the page.
                callContext.getCallback().onResult(JsResponse.error(-1, String.valueOf(e.getCause() != null ? e.getCause() : e)));
            }
            return;
        }
        callContext.getCallback().onResult(JsResponse.error(-1, "method not found: " + callContext.getMethodName()));
    }
}

package com.fenreria.sdk.core.webview.jsbridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a JsMethodHandler method that page script calls by name; the page needs the permission
 * bits of its level in UrlLevelManager.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsMethod {
    /**
     * The name page script passes as the method.
     */
    String name();

    /**
     * These are the bits the page's level must hold; the default is 0.
     */
    long permission() default 0;
}

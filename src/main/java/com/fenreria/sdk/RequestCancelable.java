package com.fenreria.sdk;

/**
 * Kept by the caller of SignedRequest; cancel() stops delivery to both callbacks.
 */
public interface RequestCancelable {
    void cancel();
}

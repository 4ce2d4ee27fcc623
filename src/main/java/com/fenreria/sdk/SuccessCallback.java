package com.fenreria.sdk;

/**
 * Receives a SignedRequest's 200 body: as it is for a String T, otherwise parsed from JSON.
 */
public interface SuccessCallback<T> {
    /**
     * SignedRequest delivers this on the main thread.
     */
    void onSuccess(T data);
}

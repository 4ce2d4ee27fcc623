package com.fenreria.sdk;

/**
 * Receives a SignedRequest's failure: the status code and body, or -1 and the error's message.
 */
public interface ErrorCallback<T> {
    /**
     * code is -1 when no response arrived; message may then be null.
     */
    void onError(int code, String message);
}

package com.fenreria.sdk;

import io.reactivex.SingleOnSubscribe;

import java.io.InputStream;

final class DownloadSourceFactory {
    private DownloadSourceFactory() {
    }

    /**
     * Opens the URL with HttpClient's getStream and emits the response, or the error.
     */
    static SingleOnSubscribe<HttpClient.Response<InputStream>> create(final String url) {
        return emitter -> {
            try {
                emitter.onSuccess(new HttpClient.HttpRequestBuilder(url).build().getStream());
            } catch (Throwable e) {
                // tryOnError drops an error that comes after disposal instead of passing it to
                // RxJava's global error handler.
                emitter.tryOnError(e);
            }
        };
    }
}

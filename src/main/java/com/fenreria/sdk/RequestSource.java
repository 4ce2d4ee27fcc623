/*
 * Each factory returns an RxJava source that runs one HttpClient request synchronously when
 * subscribed.
 */
package com.fenreria.sdk;

import io.reactivex.SingleOnSubscribe;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * The blocking requests behind SignedRequest: each emits HttpClient's response, or its error.
 */
final class RequestSource {
    private RequestSource() {
    }

    /**
     * POST with data as the UTF-8 body.
     */
    static SingleOnSubscribe<HttpClient.Response<String>> of(final String url, final String data) {
        return emitter -> {
            try {
                HttpClient.HttpRequestBuilder builder = new HttpClient.HttpRequestBuilder(url);
                // Null data sends the POST without setting a body.
                if (data != null) {
                    builder.setBody(data.getBytes(Charset.forName("UTF-8")));
                }
                emitter.onSuccess(builder.build().post());
            } catch (Throwable e) {
                emitter.tryOnError(e);
            }
        };
    }

    /**
     * GET with the params as the query.
     */
    static SingleOnSubscribe<HttpClient.Response<String>> of(final String url, final Map<String, String> params) {
        return emitter -> {
            try {
                // Flattened as key, value pairs in the map's iteration order, e.g. {a=1, b=2}
                // gives [a, 1, b, 2]; null params give an empty query.
                String[] parts = new String[params == null ? 0 : params.size() * 2];
                int i = 0;
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        parts[i++] = entry.getKey();
                        parts[i++] = entry.getValue();
                    }
                }
                emitter.onSuccess(new HttpClient.HttpRequestBuilder(url).setParams(parts).build().get());
            } catch (Throwable e) {
                emitter.tryOnError(e);
            }
        };
    }
}

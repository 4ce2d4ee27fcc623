package com.fenreria.sdk;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Hands a SignedRequest's result to the caller's callbacks. The success callback's T is read from
 * its declared SuccessCallback type; a String T, or a T that can't be read (a lambda), gets the
 * body as it is, any other T is parsed from the JSON body.
 */
class ResponseHandler<T> {
    private final SuccessCallback<T> success;
    private final ErrorCallback<T> error;

    ResponseHandler(SuccessCallback<T> success, ErrorCallback<T> error) {
        this.success = success;
        this.error = error;
    }

    @SuppressWarnings("unchecked")
    void deliverSuccess(String body) {
        // Without a success callback, the body is dropped without being parsed.
        if (success == null) {
            return;
        }
        T data;
        try {
            Type type = resultType();
            // A body that isn't valid JSON for the type becomes an error with code -1; an empty or
            // null body gives null data.
            data = type == String.class ? (T) body : (T) new Gson().fromJson(body, type);
        } catch (RuntimeException e) {
            deliverError(null, e);
            return;
        }
        // Outside the try, so an exception thrown by the callback never turns into an error
        // callback.
        success.onSuccess(data);
    }

    void deliverError(HttpClient.Response<String> response, Throwable throwable) {
        if (error == null) {
            return;
        }
        if (response != null) {
            error.onError(response.statusCode, response.body);
        } else {
            // -1 means there was no HTTP response; the message may be null.
            error.onError(-1, throwable == null ? null : throwable.getMessage());
        }
    }

    private Type resultType() {
        // Only interfaces declared directly by the callback's own class count; a subclass of an
        // implementing class, or a lambda, falls back to String.
        for (Type type : success.getClass().getGenericInterfaces()) {
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == SuccessCallback.class) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                // A type variable, e.g. from a generic callback class, also falls back to String.
                if (argument instanceof Class || argument instanceof ParameterizedType) {
                    return argument;
                }
            }
        }
        return String.class;
    }
}

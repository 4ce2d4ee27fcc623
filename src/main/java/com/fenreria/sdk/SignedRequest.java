/*
 * Sends HTTP requests built by RequestSource through RxJava and reports the outcome to callbacks
 * on the Android main thread. Each public method wraps its callbacks in a ResponseHandler and
 * treats only status 200 as success. Any other response goes to deliverError with no throwable,
 * and a stream error goes there with no response. requestSigned first computes a signature over
 * the params plus the secret, then sends the params plus that signature. Every call returns an
 * RxCancelable around the subscription's Disposable.
 */
package com.fenreria.sdk;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.DigestException;
import java.util.HashMap;
import java.util.Map;

public class SignedRequest {
    public static <T> RequestCancelable request(String url, String data, SuccessCallback<T> success, ErrorCallback<T> error) {
        final ResponseHandler<T> handler = new ResponseHandler<>(success, error);
        Disposable disposable = Single.create(RequestSource.of(url, data))
                .subscribeOn(SchedulerProvider.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.Response<String>>() {
                    @Override
                    public void accept(HttpClient.Response<String> response) throws Exception {
                        // Any status other than exactly 200, including 204 or 301, goes to the
                        // error callback along with the response.
                        if (response.statusCode == 200) {
                            handler.deliverSuccess(response.body);
                        } else {
                            handler.deliverError(response, null);
                        }
                    }
                }, throwable -> {
                    onRequestError(handler, throwable);
                });
        return new RxCancelable(disposable);
    }

    public static <T> RequestCancelable request(String url, Map<String, String> params, SuccessCallback<T> success, ErrorCallback<T> error) {
        final ResponseHandler<T> handler = new ResponseHandler<>(success, error);
        Disposable disposable = Single.create(RequestSource.of(url, params))
                .subscribeOn(SchedulerProvider.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.Response<String>>() {
                    @Override
                    public void accept(HttpClient.Response<String> response) throws Exception {
                        if (response.statusCode == 200) {
                            handler.deliverSuccess(response.body);
                        } else {
                            handler.deliverError(response, null);
                        }
                    }
                }, throwable -> {
                    onMapRequestError(handler, throwable);
                });
        return new RxCancelable(disposable);
    }

    public static <T> RequestCancelable requestSigned(String url, final Map<String, String> params, String secret, SuccessCallback<T> success, ErrorCallback<T> error) {
        final ResponseHandler<T> handler = new ResponseHandler<>(success, error);

        // The computation subscribeOn sits closest to the source, so signing runs there and the
        // later io subscribeOn does not move it. flatMap subscribes the request Single on the
        // thread that emitted the signature.
        Disposable disposable = signAsync(params, secret).subscribeOn(Schedulers.computation())
                .flatMap(sign -> signedRequest(params, url, sign))
                .subscribeOn(SchedulerProvider.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpClient.Response<String>>() {
                    @Override
                    public void accept(HttpClient.Response<String> response) throws Exception {
                        if (response.statusCode == 200) {
                            handler.deliverSuccess(response.body);
                        } else {
                            handler.deliverError(response, null);
                        }
                    }
                }, throwable -> {
                    onSignedRequestError(handler, throwable);
                });
        return new RxCancelable(disposable);
    }

    private static Single<String> signAsync(Map<String, String> params, String secret) {
        return Single.create(emitter -> signParams(params, secret, emitter));
    }

    /**
     * Signs a copy, so appSecret never enters the caller's map, and an appSecret key already in
     * params is overwritten by secret. A DigestException is rethrown as a plain Exception without
     * its cause. Single.create turns that throw into an error that reaches onSignedRequestError.
     */
    private static void signParams(Map<String, String> params, String secret, SingleEmitter<String> emitter)
            throws Exception {
        try {
            Map<String, String> signParams = new HashMap<>();
            for (String key : params.keySet()) {
                signParams.put(key, params.get(key));
            }
            // 加上secret
            signParams.put("appSecret", secret);
            String result = SignatureUtils.sign(signParams);
            emitter.onSuccess(result);
        } catch (DigestException e) {
            throw new Exception("signature error");
        }
    }

    private static SingleSource<HttpClient.Response<String>> signedRequest(Map<String, String> params,
                                                                                  String url, String sign) {
        // The signature is sent along with the params in a copy, so the caller's map stays as it
        // was and can sign a later request again.
        Map<String, String> signedParams = new HashMap<>(params);
        // The secret is only signed, never sent, because this copy starts from the caller's params
        // and not from the map signed in signParams. A caller key named signature is replaced.
        signedParams.put("signature", sign);
        return Single.create(RequestSource.of(url, signedParams));
    }

    /**
     * The three error helpers behave the same: each passes the throwable with a null response,
     * unlike a non-200 reply, which arrives with a response and no throwable.
     */
    private static void onRequestError(final ResponseHandler<?> handler, Throwable e) {
        handler.deliverError(null, e);
    }

    private static void onMapRequestError(final ResponseHandler<?> handler, Throwable e) {
        handler.deliverError(null, e);
    }

    private static void onSignedRequestError(final ResponseHandler<?> handler, Throwable e) {
        handler.deliverError(null, e);
    }

}

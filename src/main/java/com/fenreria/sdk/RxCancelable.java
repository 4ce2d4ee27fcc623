/*
 * Adapts an RxJava Disposable to RequestCancelable, so cancel disposes the wrapped subscription.
 */
package com.fenreria.sdk;

import io.reactivex.disposables.Disposable;

class RxCancelable implements RequestCancelable {
    private final Disposable disposable;

    RxCancelable(Disposable disposable) {
        this.disposable = disposable;
    }

    @Override
    public void cancel() {
        disposable.dispose();
    }
}

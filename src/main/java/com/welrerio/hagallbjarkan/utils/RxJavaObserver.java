/*
 * onSubscribe drops the Disposable, so this observer keeps no handle to cancel the stream.
 */
package com.welrerio.hagallbjarkan.utils;

import android.util.Log;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/** An Observer that needs only onNext; errors are logged unless onError is overridden. */
public abstract class RxJavaObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        // String.valueOf logs "null" for an exception without a message.
        Log.e("RxJavaObserver", String.valueOf(e.getMessage()));
    }

    @Override
    public void onComplete() {
    }
}

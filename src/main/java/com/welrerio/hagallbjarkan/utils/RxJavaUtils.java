/*
 * Builds RxJava observables that subscribe on the io scheduler and deliver to observers on the
 * Android main thread.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxJavaUtils {
    private static final LockUtils lockUtils = new LockUtils();

    /**
     * The emitter code in onSubscribe runs on an io thread, and items reach observers on the main
     * looper, so observers may touch UI.
     */
    public static <T> Observable<T> create(final ObservableOnSubscribe<T> onSubscribe){
        return Observable.create(onSubscribe).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> Observable<T> writeLock(){
        // The source never emits, completes or fails
        return Observable.<T>create(emitter -> {
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}

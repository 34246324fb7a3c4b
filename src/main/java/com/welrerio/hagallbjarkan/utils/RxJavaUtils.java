package com.welrerio.hagallbjarkan.utils;

import nm.a_2;

import vl.b_2;

import wl.f_2;
import wl.h_2;

public class RxJavaUtils {
    private static final LockUtils lockUtils = new LockUtils();

    /**
     * writeLock appends the same two calls, so change both methods together.
     */
    public static <T> f_2<T> create(final h_2<T> onSubscribe){
        return f_2.b(onSubscribe).i(a_2.a()).d(b_2.c());
    }

    public static <T> f_2<T> writeLock(){
        // The source never emits, completes or fails
        return f_2.<T>b(emitter -> {
        }).i(a_2.a()).d(b_2.c());
    }
}

/*
 * Listener for a firmware update: progress values, completion, and a failure carrying its
 * exception.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

public interface OTACallback {
    void onComplete();

    void onFailed(RuntimeException e);

    void onProgress(int progress);
}

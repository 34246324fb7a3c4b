/*
 * Callback for a request that completes later; failure carries an int code and a message instead
 * of data.
 */
package service;

/**
 * The answer to a request that another side (the Dart side, a device) completes later: exactly one of
 * onSuccess or onFailure is called.
 */
public interface RequestCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, String msg);
}

/*
 * The type of result is chosen by whoever deserializes the reply; fields absent from the JSON stay
 * null.
 */
package com.welrerio.magichome2.flutter.mapbox.bean;

/**
 * The geocoder's reply envelope {status, msg, result}; Gson fills it by field name.
 */
public class TDTMapResponse<T> {

    private String status;
    private String msg;
    private T result;

    public String getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public T getResult() {
        return result;
    }
}

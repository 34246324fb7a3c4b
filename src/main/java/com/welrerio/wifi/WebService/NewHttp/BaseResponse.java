/*
 * Generic server reply envelope: a status code, a message, a typed payload and an optional token.
 */
package com.welrerio.wifi.WebService.NewHttp;

import java.io.Serializable;

public class BaseResponse<T> implements Serializable {
    public int code;

    public String msg;

    public T data;

    public String token;

}

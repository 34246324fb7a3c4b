/*
 * Runtime exception for a failed request that carries the server's numeric code alongside its
 * message.
 */
package com.welrerio.wifi.WebService.NewHttp;

public class RequestErrorException extends RuntimeException{
    private int code;

    public int getCode() {
        return code;
    }

    public RequestErrorException(int code, String msg){
        super(msg);
        this.code = code;
    }
}

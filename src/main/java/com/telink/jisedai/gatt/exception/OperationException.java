/*
 * Unchecked exception carrying an ErrorCode, whose constant name becomes its message.
 */
package com.telink.jisedai.gatt.exception;

public class OperationException extends RuntimeException {

    private ErrorCode errorCode;

    public OperationException(ErrorCode errorCode){
        super(errorCode.name());
        this.errorCode = errorCode;
    }

}

/*
 * Plain constants, with no codes or messages attached.
 */
package com.telink.jisedai.gatt.exception;

/** Why a GATT operation of the mesh provisioning link failed. */
public enum ErrorCode {
    READ_FAILED, WRITE_FAILED, TIME_OUT, DISCONNECT, UNKNOWN
}

/*
 * Unchecked exception carrying an integer code. Codes -1 to -4 are the predefined step failures;
 * other values come through the public constructor.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/** A failed firmware update: a step of the update, or the result code the device gave. */
public class OTAException extends RuntimeException {
    /**
     * Shared instances, so their stack trace is captured once when the class is initialised, not
     * where they are thrown.
     */
    public static final OTAException DISCONNECT = new OTAException(-1);
    public static final OTAException STEP_ONE_FAILED = new OTAException(-2);
    public static final OTAException STEP_TWO_FAILED = new OTAException(-3);
    public static final OTAException STEP_THREE_FAILED = new OTAException(-4);

    private final int code;

    public OTAException(int code) {
        super("OTA failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

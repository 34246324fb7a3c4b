/*
 * Parses a raw status frame into a DeviceState. The array is stored as the raw state, a 16-bit
 * length is read from it, and power and mode are set only when that length is non-zero. hasHeader
 * checks the two leading bytes against HEADER.
 */
package com.welrerio.wifi.Device;

import java.util.Arrays;

public class DeviceState2 extends DeviceState {
    public static final byte[] HEADER = new byte[]{(byte) 0xEA, (byte) 0x81};

    public DeviceState2(StateDataFromType stateDataFromType, byte[] stateData) {
        super(stateDataFromType);
        setStateData(stateData);
        // Reads a big-endian 16-bit length from bytes 3 and 4: 0x01 then 0x02 gives 258. The masks
        // stop a negative byte 4 from sign-extending into the high byte.
        setLength((stateData[3] << 8 & 0xff00 | stateData[4] & 0xff) & 0xffff);
        // A zero length leaves power off and mode 0 and skips reading bytes 5 and 6.
        if (getLength() == 0) {
            return;
        }
        if (stateData[6] == 35) {
            setOn(true);
        }
        setMode(stateData[5] & 0xff);
    }

    public static boolean hasHeader(byte[] header) {
        // The array must hold at least two bytes; the result is true only when they are 0xEA
        // followed by 0x81.
        byte b1 = header[0];
        byte b2 = header[1];
        return Arrays.equals(HEADER, new byte[]{b1, b2});
    }
}

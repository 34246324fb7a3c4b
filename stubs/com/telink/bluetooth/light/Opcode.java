// Stands in for the Telink light SDK's Opcode (the SDK is not served): the mesh command opcodes the tree names.
package com.telink.bluetooth.light;

public enum Opcode {
    /** A light's status report (address, online, brightness). */
    BLE_GATT_OP_CTRL_DC((byte) 0xDC);

    private final byte value;

    Opcode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}

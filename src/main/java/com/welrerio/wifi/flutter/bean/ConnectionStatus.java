/*
 * Each constant holds an explicit long code, so reordering the constants does not change what
 * getValue reports.
 */
package com.welrerio.wifi.flutter.bean;

// 设备连接状态, as Flutter numbers it
public enum ConnectionStatus {
    OffLine(0),
    OnlineLocal(1),
    OnLineRemote(2);

    private final long value;

    ConnectionStatus(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}

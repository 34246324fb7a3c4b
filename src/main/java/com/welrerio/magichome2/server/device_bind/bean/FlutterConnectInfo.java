/*
 * Holds a device MAC and a connection flag, both fixed at construction; the one-argument
 * constructor sets the flag to false.
 */
package com.welrerio.magichome2.server.device_bind.bean;

import androidx.annotation.Keep;

@Keep
public class FlutterConnectInfo {
    private final String mac;
    private final boolean isConnected;

    public FlutterConnectInfo(String mac) {
        this(mac, false);
    }

    public FlutterConnectInfo(String mac, boolean isConnected) {
        this.mac = mac;
        this.isConnected = isConnected;
    }
}

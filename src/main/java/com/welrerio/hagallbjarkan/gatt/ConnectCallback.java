/*
 * In HBConnectionImpl, onConnecting fires inside connect before the attempt starts, and
 * onConnected fires once notifications are enabled.
 */
package com.welrerio.hagallbjarkan.gatt;

/**
 * Link events. onDisconnected comes when a link that was up goes down, or when a connect attempt
 * fails; onClose always comes last, once the link is released.
 */
public interface ConnectCallback {
    void onClose();

    void onConnected();

    void onConnecting();

    void onDisconnected();
}

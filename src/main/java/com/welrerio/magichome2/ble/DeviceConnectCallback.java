/*
 * Watches a connection after a successful connect and forwards its connect events to the app's
 * listener. On a disconnect it detaches itself, has ZGBleLibExpand drop the device's cached
 * connection, and then tells the listener.
 */
package com.welrerio.magichome2.ble;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;

class DeviceConnectCallback implements ConnectCallback {
    final ZGBleLibExpand expand;
    final ZGBleLibExpand.ConnectionListener listener;
    final HBConnection newConnection;
    final ZGHBDeviceHandler zghbDeviceHandler;
    final String remoteId;

    DeviceConnectCallback(ZGBleLibExpand expand, ZGBleLibExpand.ConnectionListener listener, HBConnection newConnection, ZGHBDeviceHandler zghbDeviceHandler, String remoteId){
        this.expand = expand;
        this.listener = listener;
        this.newConnection = newConnection;
        this.zghbDeviceHandler = zghbDeviceHandler;
        this.remoteId = remoteId;
    }

    @Override
    public void onClose(){
        // Detaching stops a closed connection from calling back into this object again.
        this.newConnection.setConnectCallback(null);
    }

    @Override
    public void onConnected(){
        this.listener.onConnected();
    }

    @Override
    public void onConnecting(){
    }

    @Override
    public void onDisconnected(){
        // Detaching first keeps a repeated event from repeating the teardown. disconnectDevice
        // removes the key from the handler's cache before the listener is told.
        this.newConnection.setConnectCallback(null);
        this.expand.disconnectDevice(this.zghbDeviceHandler, this.remoteId);
        this.listener.onDisconnected();
    }
}

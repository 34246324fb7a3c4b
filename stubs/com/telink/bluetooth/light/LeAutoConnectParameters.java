// Stands in for the Telink light SDK's LeAutoConnectParameters (the SDK is not served): which mesh to log into.
package com.telink.bluetooth.light;

import com.telink.util.Strings;

public class LeAutoConnectParameters {
    byte[] meshName;
    byte[] password;
    boolean autoEnableNotification;
    int timeoutSeconds = 15;

    public LeAutoConnectParameters setMeshName(String meshName) {
        this.meshName = Strings.stringToBytes(meshName, 16);
        return this;
    }

    public LeAutoConnectParameters setPassword(String password) {
        this.password = Strings.stringToBytes(password, 16);
        return this;
    }

    public LeAutoConnectParameters autoEnableNotification(boolean enable) {
        this.autoEnableNotification = enable;
        return this;
    }

    public LeAutoConnectParameters setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }
}

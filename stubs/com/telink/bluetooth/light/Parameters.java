// Stands in for the Telink light SDK's Parameters (the SDK is not served): makes the parameter sets of the adapter.
package com.telink.bluetooth.light;

public class Parameters {
    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }
}

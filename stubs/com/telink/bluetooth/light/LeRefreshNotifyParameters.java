// Stands in for the Telink light SDK's LeRefreshNotifyParameters (the SDK is not served): how the lights' status
// reports are asked for. The light stand-in reports on every change once asked, so the counts are only kept.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters {
    int repeatCount = 1;
    int interval = 1000;

    public LeRefreshNotifyParameters setRefreshRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public LeRefreshNotifyParameters setRefreshInterval(int interval) {
        this.interval = interval;
        return this;
    }
}

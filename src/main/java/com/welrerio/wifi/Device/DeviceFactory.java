/*
 * Always builds a DeviceDefaultType. With a null DeviceInfo it makes a blank one carrying only the
 * type, so the id and module type start null.
 */
package com.welrerio.wifi.Device;

public class DeviceFactory {
    public static BaseDeviceInfo createDevice(int type, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
            deviceInfo.setProductType(type);
        }
        return new DeviceDefaultType(deviceInfo, type);
    }
}

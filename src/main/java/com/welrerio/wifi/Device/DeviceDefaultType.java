/*
 * Fallback device model that reports a generic type name, no status mode and no control class,
 * along with whatever product type it was constructed with.
 */
package com.welrerio.wifi.Device;

public class DeviceDefaultType extends BaseDeviceInfo {
    private int productType;

    public DeviceDefaultType(DeviceInfo deviceInfo, int productType) {
        super(deviceInfo);
        this.productType = productType;
    }

    @Override
    public String getTypeName() {
        return "Unknown ";
    }

    @Override
    public int getProductType() {
        return this.productType;
    }

    @Override
    public StatusModeType getStatusMode() {
        return StatusModeType.StatusModeType_NONE;
    }

    @Override
    public Class<?> getControlClass() {
        return null;
    }
}

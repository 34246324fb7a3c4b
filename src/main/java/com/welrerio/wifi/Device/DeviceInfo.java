/*
 * Serializable record of a device's name, module type, flags, MAC, product type and sub-type.
 * BaseDeviceInfo reads the MAC as its id and copies the module type. The fields are
 * package-private, so classes in this package can also set them directly.
 */
package com.welrerio.wifi.Device;

import com.welrerio.wifi.Device.ModuleType.BaseModuleType;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    String name;
    BaseModuleType moduleType;
    int flags;
    String mac;
    int productType;
    int subType = 0;

    public int getProductType() {
        return this.productType;
    }

    public BaseModuleType getModuleType() {
        return this.moduleType;
    }

    public String getMac() {
        return this.mac;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}

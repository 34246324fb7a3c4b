/*
 * Mutable holder for one Wi-Fi device's details. The constructor sets every field at once, and
 * each field can then be read or replaced on its own through a getter and a setter. Nothing is
 * checked or copied, so fields may be null and callers share the same objects.
 */
package com.welrerio.magichome2.server.ap_bind.bean;

import androidx.annotation.Keep;

import java.util.Map;

@Keep
public class BindWifiDevice {
    private String macAddress;
    private String name;
    private int productId;
    private int version;
    private String securityId;
    private String moduleId;
    private String firmwareVer;
    /**
     * Free-form extra attributes; the map passed in is stored as is, so later changes the caller
     * makes to it show through getAttributes.
     */
    private Map<String, Object> attributes;
    private String uuid;

    /**
     * Parameter order matters because several String arguments sit side by side: swapping two of
     * them still compiles but stores the values in the wrong fields.
     */
    public BindWifiDevice(String macAddress, String name, int productId, int version, String securityId, String moduleId, String firmwareVer, Map<String, Object> attributes, String uuid) {
        this.macAddress = macAddress;
        this.name = name;
        this.productId = productId;
        this.version = version;
        this.securityId = securityId;
        this.moduleId = moduleId;
        this.firmwareVer = firmwareVer;
        this.attributes = attributes;
        this.uuid = uuid;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String getFirmwareVer() {
        return firmwareVer;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public int getProductId() {
        return productId;
    }

    public String getSecurityId() {
        return securityId;
    }

    public String getUuid() {
        return uuid;
    }

    public int getVersion() {
        return version;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}

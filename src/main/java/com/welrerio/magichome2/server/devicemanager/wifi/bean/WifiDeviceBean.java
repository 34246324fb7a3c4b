/*
 * Wraps a device model built by DeviceFactory for a given category and forwards every overridden
 * getter and setter to it, so callers get category-specific behaviour through one bean type. The
 * constructor builds the delegate, applies the optional "moduleID" extra and sets the delegate's
 * device id. The extras map is kept for getCustomUuid. The superclass is also built from the same
 * DeviceInfo, but all overridden accessors read and write the delegate's state instead.
 */
package com.welrerio.magichome2.server.devicemanager.wifi.bean;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.ModuleType.BaseModuleType;

import java.util.Map;
import java.util.Objects;

public class WifiDeviceBean extends BaseDeviceInfo {


    // 拓展信息
    private Map<String, Object> extras;

    // 按设备类别创建的实际设备，下面的方法都委托给它
    private BaseDeviceInfo delegate;

    public WifiDeviceBean(int deviceCategory, DeviceInfo deviceInfo, String timerData, Map<String, Object> extras) {
        super(deviceInfo);
        this.delegate = DeviceFactory.createDevice(deviceCategory, deviceInfo);
        // The module type is changed only when the extras carry "moduleID". Otherwise the delegate
        // keeps the type DeviceFactory gave it. Any object is accepted and turned into its string
        // form.
        Object moduleType = extras.get("moduleID");
        if (moduleType != null){
            this.delegate.setModuleType(moduleType.toString());
        }
        // The timerData argument becomes the delegate's device id, which getDeviceId and
        // getCustomUuid read later.
        this.delegate.setDeviceId(timerData);
        this.extras = extras;
    }

    @Override
    public boolean isAkModule() {
        return delegate.isAkModule();
    }

    @Override
    public boolean isSupported() {
        return delegate.isSupported();
    }

    @Override
    public boolean hasCapability() {
        return delegate.hasCapability();
    }

    @Override
    public void setName(String name) {
        delegate.setName(name);
    }

    @Override
    public void setRemark(String remark) {
        delegate.setRemark(remark);
    }

    @Override
    public void setDeviceId(String deviceId) {
        delegate.setDeviceId(deviceId);
    }

    @Override
    public void setModuleType(String moduleType) {
        delegate.setModuleType(moduleType);
    }

    @Override
    public void setState(DeviceState state) {
        delegate.setState(state);
    }

    @Override
    public void setLocalStatus(ConnectionStatusLocal localStatus) {
        delegate.setLocalStatus(localStatus);
    }

    @Override
    public void setGroup(int group) {
        delegate.setGroup(group);
    }

    /**
     * The device's cloud id, kept as the MAC of the delegate's device info; getDeviceId() is the
     * module's MAC.
     */
    public String getCloudDeviceId() {
        return delegate.getDeviceInfo().getMac();
    }

    /**
     * Returns the "uuid" extra only when it differs from the device id. The comparison ignores
     * case: uuid "ab12" against device id "AB12" counts as equal and gives null, while "cd34" is
     * returned unchanged.
     */
    public String getCustomUuid(){
        // A missing "uuid" key gives null. When a uuid is present, the device id must be non-null
        // for the comparison below.
        String customUuid = (extras.get("uuid") == null) ? null : extras.get("uuid").toString();
        if (customUuid != null && !Objects.equals(customUuid.toUpperCase(), delegate.getDeviceId().toUpperCase())){
            return customUuid;
        }
        return null;
    }

    @Override
    public int getColor() {
        return delegate.getColor();
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        return delegate.getConnectionStatus();
    }

    @Override
    public int getBrightness() {
        return this.delegate.getBrightness();
    }

    @Override
    public String getTypeName() {
        return delegate.getTypeName();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return delegate.getDeviceInfo();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public int getProductType() {
        return this.delegate.getProductType();
    }

    @Override
    public String getRemark() {
        return this.delegate.getRemark();
    }

    @Override
    public boolean isPoweredOn() {
        return this.delegate.isPoweredOn();
    }

    @Override
    public String getDeviceId() {
        return this.delegate.getDeviceId();
    }

    @Override
    public BaseModuleType getModuleType() {
        return this.delegate.getModuleType();
    }

    @Override
    public String getDisplayName() {
        return this.delegate.getDisplayName();
    }

    @Override
    public int getDisplayColor() {
        return this.delegate.getDisplayColor();
    }

    @Override
    public DeviceState getState() {
        return this.delegate.getState();
    }

    @Override
    public ConnectionStatusLocal getLocalStatus() {
        return this.delegate.getLocalStatus();
    }

    @Override
    public StatusModeType getStatusMode() {
        return this.delegate.getStatusMode();
    }

    @Override
    public ConnectionStatusRemote getRemoteStatus() {
        return this.delegate.getRemoteStatus();
    }

    @Override
    public Class<?> getControlClass() {
        return this.delegate.getControlClass();
    }

    @Override
    public int getGroup() {
        return this.delegate.getGroup();
    }

    @Override
    public int getWarmLevel() {
        return this.delegate.getWarmLevel();
    }


}

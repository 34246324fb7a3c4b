/*
 * Abstract model of one controllable device. It wraps the DeviceInfo it was built from, keeps
 * user-facing fields such as name, remark and group, and holds a DeviceState with the latest
 * colour and brightness bytes. Subclasses supply the type name, product type, status mode and
 * control class, and getDisplayName and getDisplayColor combine these with the state. Connection
 * health is tracked separately for local Wi-Fi, remote and BLE, and a fixed order of checks
 * collapses it into one ConnectionStatus. Because the class is Serializable, its non-transient
 * fields are serialised with it.
 */
package com.welrerio.wifi.Device;

import android.graphics.Color;
import android.text.TextUtils;

import color.ColorUtils;

import com.welrerio.wifi.Device.ModuleType.BaseModuleType;


import java.io.Serializable;

public abstract class BaseDeviceInfo implements Serializable {
    private DeviceInfo deviceInfo;

    private String name;
    private int group = 0;
    private String remark = "";
    private String deviceId;
    private BaseModuleType moduleType;
    protected DeviceState state;

    private int productType = 0;
    /**
     * All three channels start as not found, so a new device reports OffLine.
     */
    private ConnectionStatusLocal localStatus = ConnectionStatusLocal.LocalNotFound;
    private ConnectionStatusRemote remoteStatus = ConnectionStatusRemote.RemoteNotFound;
    private ConnectionStatusBle bleStatus = ConnectionStatusBle.BleNotFound;

    private int retryCount = 0;
    private String customName;

    /**
     * The private no-argument constructor cannot be called by subclasses, so every instance has to
     * be built from a DeviceInfo.
     */
    private BaseDeviceInfo() {
    }

    /**
     * The device id is taken from the MAC, and the state starts empty with InitEmpty as its
     * source. A null deviceInfo throws here.
     */
    public BaseDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.deviceId = deviceInfo.getMac();
        this.moduleType = deviceInfo.getModuleType();
        state = new DeviceState(DeviceState.StateDataFromType.InitEmpty);
    }

    public abstract String getTypeName();

    public abstract int getProductType();

    public abstract StatusModeType getStatusMode();

    /**
     * Returns true for three exact module names or for any name starting with HF-A11. moduleName
     * must be non-null.
     */
    public static boolean isSpecialModel(BaseModuleType moduleType) {
        String modelCode = moduleType.moduleName;
        if ("HF-LPB100-ZJ002".equals(modelCode) || "HF-LPB100-ZJ001".equals(modelCode) || "HF-LPB100-ZJ011".equals(modelCode)) {
            return true;
        }
        return modelCode.startsWith("HF-A11");
    }

    public static boolean isKnownModel(String moduleName) {
        return BaseModuleType.forName(moduleName).isKnown();
    }

    public boolean isAkModule() {
        return this.moduleType.moduleName.startsWith("AK");
    }

    public boolean isSupported() {
        return true;
    }

    public boolean hasCapability() {
        return this.moduleType.hasCapability();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = BaseModuleType.forName(moduleType);
    }

    public void setState(DeviceState deviceState) {
        this.state = deviceState;
    }

    public void setLocalStatus(ConnectionStatusLocal connectionStatusLocal) {
        this.localStatus = connectionStatusLocal;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public enum ConnectionStatusLocal {
        LocalNotFound(0),
        LocalConnecting(1),
        LocalConnected(2),
        LocalFailed(3);

        int code;

        ConnectionStatusLocal(int code) {
            this.code = code;
        }
    }

    public enum ConnectionStatusRemote {
        RemoteNotFound(0),
        RemoteOnLine(1),
        RemoteOffLine(2);

        int code;

        ConnectionStatusRemote(int code) {
            this.code = code;
        }
    }

    public enum ConnectionStatusBle {
        BleNotFound(0),
        BleOnline(1),
        BleOffline(2),
        BleConnecting(3);

        int code;

        ConnectionStatusBle(int code) {
            this.code = code;
        }
    }

    public enum ConnectionStatus {
        Connecting,
        OnlineLocal_BLE,
        OnlineLocal_Wifi_BLE,
        OnLineLocal_Wifi,
        OnLineRemoteOnly,
        OffLine
    }

    public enum StatusModeType {
        StatusModeType_Cool,
        StatusModeType_RGB,
        StatusModeType_RGB_W_Both,
        StatusModeType_Warm,
        StatusModeType_CCT,
        StatusModeType_Dynamic,
        StatusModeType_NONE_NO_BRIGHT,
        StatusModeType_NONE
    }

    public int getColor() {
        if (this.state == null) {
            return 0;
        }
        // Each Byte channel is masked to 0..255, so a stored -1 becomes 255 rather than a negative
        // component. A null state gives 0, which is transparent black.
        return Color.rgb(this.state.red.byteValue() & 0xff, this.state.green.byteValue() & 0xff, this.state.blue.byteValue() & 0xff);
    }

    /**
     * Checks run in order of precedence. A pending local or BLE connection wins unless remote is
     * online; then comes BLE online, then local Wi-Fi, then remote. For example, local Connected
     * with BLE Online reports OnlineLocal_BLE, while local Connecting with remote OnLine falls
     * through to the later checks.
     */
    public ConnectionStatus getConnectionStatus() {
        if ((this.localStatus == ConnectionStatusLocal.LocalConnecting || this.bleStatus == ConnectionStatusBle.BleConnecting) && this.remoteStatus != ConnectionStatusRemote.RemoteOnLine) {
            return ConnectionStatus.Connecting;
        }
        if (this.bleStatus == ConnectionStatusBle.BleOnline) {
            return ConnectionStatus.OnlineLocal_BLE;
        }
        if (this.localStatus == ConnectionStatusLocal.LocalConnected) {
            return ConnectionStatus.OnLineLocal_Wifi;
        }
        if (this.remoteStatus == ConnectionStatusRemote.RemoteOnLine) {
            return ConnectionStatus.OnLineRemoteOnly;
        }
        return ConnectionStatus.OffLine;
    }

    public int getBrightness() {
        if (this.state == null) {
            return 0;
        }
        // Masked to 0..255 so that a negative stored byte reads as its unsigned value.
        return this.state.brightness.byteValue() & 0xff;
    }
    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public String getName() {
        return this.name;
    }

    public String getRemark() {
        return this.remark;
    }

    public boolean isPoweredOn() {
        if (this.state == null) {
            return false;
        }
        return this.state.isOn();
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public BaseModuleType getModuleType() {
        return this.moduleType;
    }

    public String getDisplayName() {
        if (!TextUtils.isEmpty(this.customName)) {
            return this.customName;
        }
        // Without a custom name, this uses characters 6 to 11 of deviceId, so deviceId must hold
        // at least 12 characters: a 12-character id AABBCCDDEEFF contributes DDEEFF.
        return getTypeName() + " " + this.deviceId.substring(6, 12);
    }

    public int getDisplayColor() {
        // Picks the colour to show from the status mode. Modes without a case here, such as Cool,
        // Dynamic and the NONE variants, show white.
        switch (getStatusMode()) {
            case StatusModeType_RGB:
                return ColorUtils.withBrightness(getColor(), 1F);
            case StatusModeType_RGB_W_Both:
                int color = getColor();
                // A black RGB value in this mode falls back to the same fixed warm tone used for
                // Warm.
                if (ColorUtils.brightnessOf(color) == 0) {
                    return Color.rgb(255, 197, 143);
                }
                return ColorUtils.withBrightness(color, 1F);
            case StatusModeType_CCT:
                int bright = getBrightness();
                int warm = getWarmLevel();
                // The brightness share is bright / total: bright 100 and warm 300 give 0.25, which
                // is passed to the mapping below.
                int total = bright + warm;
                // When both levels are zero, the division below would be by zero, so plain white
                // is returned instead.
                if (total == 0) {
                    return Color.WHITE;
                }
                // Map the brightness share to a colour temperature between 2700K and 6500K
                return ColorUtils.fromTemperature((int) ColorUtils.mapRange(0F, 1F, 2700F, 6500F, 1F * bright / total));
            case StatusModeType_Warm:
                return Color.rgb(255, 197, 143);
            default:
                return Color.WHITE;
        }
    }

    public DeviceState getState() {
        return this.state;
    }

    public ConnectionStatusLocal getLocalStatus() {
        return this.localStatus;
    }

    public ConnectionStatusRemote getRemoteStatus() {
        return this.remoteStatus;
    }

    public int getGroup() {
        return this.group;
    }

    public int getWarmLevel() {
        if (this.state == null) {
            return 0;
        }
        // Masked to 0..255 in the same way as brightness, so the CCT share in getDisplayColor
        // never sees negative levels.
        return this.state.whiteLevel.byteValue() & 0xff;
    }

    /**
     * Subclasses may return null when there is no control class, as DeviceDefaultType does.
     */
    public abstract Class<?> getControlClass();
}

/*
 * Converts native device records into the message beans sent to Flutter.
 * transFormationFromBaseDevice builds the agreement bean with identity, product data and state
 * bytes, and maps the local and remote connection states to channel name lists.
 * transFormationFromDevice builds the lighter DeviceInfoBase, and transFormationFromDeviceState
 * turns each state field into an unsigned 0 to 255 long. The list method only applies the
 * single-device conversion to each element in order. createBleProperty builds separate property
 * maps for the two Bluetooth device subtypes.
 */
package com.welrerio.wifi.flutter.data;

import bytes.HexUtil;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.bean.ConnectionStatus;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataTransformationToFlutter {

    /**
     * Every bean built by transFormationFromBaseDevice gets this value as its entity type,
     * whatever its connection status.
     */
    public static final String ENTITY_TYPE = "TCP_WIFI";
    public static final String ENTITY_TYPE_BLE = "BLE";
    public static final String ENTITY_TYPE_BROADCAST_BLUE = "BROADCAST_BLUE";

    private static final byte[] OFFLINE_STATE_DATA = new byte[0];

    /**
     * Neither subtype gives an empty map, never null; params bytes go through
     * HexUtil.bytesToHex.
     */
    private static HashMap<Object, Object> createBleProperty(BaseDevice device) {
        HashMap<Object, Object> map = new HashMap<>();
        if (device instanceof NonConnectHBDevice) {
            map.put("firmwareId", ((NonConnectHBDevice) device).getFirmwareId());
            map.put("meshAddress", ((NonConnectHBDevice) device).getMeshAddress());
            map.put("networkId", ((NonConnectHBDevice) device).getNetworkId());
            map.put("sn", ((NonConnectHBDevice) device).getSn());
            map.put("opCode", ((NonConnectHBDevice) device).getOpCode());
            map.put("params", HexUtil.bytesToHex(((NonConnectHBDevice) device).getParams()));

        } else if (device instanceof ZGHBDevice) {
            map.put("sta", ((ZGHBDevice) device).getSta());
            map.put("firmwareVer", ((ZGHBDevice) device).getFirmwareVer());
            map.put("manufacturer", ((ZGHBDevice) device).getManufacturer());
            map.put("bleVersion", ((ZGHBDevice) device).getBleVersion());
            map.put("ledVersion", ((ZGHBDevice) device).getLedVersion());
            map.put("rfu", ((ZGHBDevice) device).getRfu());
        }
        return map;
    }


    /**
     * Device type comes from the record's own product type, but product id comes from its nested
     * device info, so the two can differ.
     */
    public static ControlMessages.DeviceAgreementBean transFormationFromBaseDevice(BaseDeviceInfo baseDevice) {
        ControlMessages.DeviceAgreementBean bean = new ControlMessages.DeviceAgreementBean();
        bean.setDeviceType((long) baseDevice.getProductType());
        bean.setId(baseDevice.getDeviceId());
        bean.setEntityType(ENTITY_TYPE);
        // The device id is used both as the bean id and as its MAC address.
        bean.setMacAddress(baseDevice.getDeviceId());
        bean.setName(baseDevice.getDisplayName());
        bean.setProductId((long) baseDevice.getDeviceInfo().getProductType());
        // With no state, stateData is left unset rather than set to empty bytes.
        if (baseDevice.getState() != null) {
            bean.setStateData(baseDevice.getState().getStateData());
        }
        // The version field carries the record's group value.
        bean.setVersion((long) baseDevice.getGroup());

        HashMap<Object, Object> property = new HashMap<>();
        // The property map always has exactly two keys: the module id and the record's remark
        // under "firmwareVer".
        property.put("moduleID", baseDevice.getModuleType().moduleId);
        property.put("firmwareVer", baseDevice.getRemark());
        bean.setProperty(property);

        ArrayList<String> localCC = new ArrayList<>();
        // Local channels follow the connection status: BLE only gives ["BLE"], Wi-Fi only gives
        // ["TCP"], both give ["BLE", "TCP"], and any other status such as OffLine, Connecting or
        // OnLineRemoteOnly gives an empty list.
        if (baseDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            localCC.add(CommunicationChannels.BLE.name());
        } else if (baseDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            localCC.add(CommunicationChannels.TCP.name());
        } else if (baseDevice.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_Wifi_BLE) {
            localCC.add(CommunicationChannels.BLE.name());
            localCC.add(CommunicationChannels.TCP.name());
        }
        bean.setLocalCommunicationChannels(localCC);

        ArrayList<String> remoteCC = new ArrayList<>();
        // HTTP is the only remote channel and is listed only when the remote status is
        // RemoteOnLine; otherwise the list is empty, not null.
        if (baseDevice.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            remoteCC.add(CommunicationChannels.HTTP.name());
        }
        bean.setRemoteCommunicationChannels(remoteCC);
        return bean;
    }


    /**
     * The connection status must not be null, since a switch on null throws NullPointerException;
     * the device state stays unset when the device has no state.
     */
    public static Messages.DeviceInfoBase transFormationFromDevice(BaseDeviceInfo baseDevice) {
        Messages.DeviceInfoBase device = new Messages.DeviceInfoBase();
        // Three Flutter statuses are derived: Connecting counts as offline, and every local
        // variant collapses to OnlineLocal, so Flutter cannot tell BLE from Wi-Fi here. A status
        // with no case leaves the field unset.
        switch (baseDevice.getConnectionStatus()) {
            case Connecting:
            case OffLine:
                device.setConnectionStatus(ConnectionStatus.OffLine.getValue());
                break;
            case OnlineLocal_BLE:
            case OnlineLocal_Wifi_BLE:
            case OnLineLocal_Wifi:
                device.setConnectionStatus(ConnectionStatus.OnlineLocal.getValue());
                break;
            case OnLineRemoteOnly:
                device.setConnectionStatus(ConnectionStatus.OnLineRemote.getValue());
                break;
        }

        device.setDeviceType((long) baseDevice.getProductType());
        device.setMacAddress(baseDevice.getDeviceId());
        if (baseDevice.getState() != null) {
            device.setDeviceState(transFormationFromDeviceState(baseDevice.getState()));
        }
        return device;
    }

    /**
     * The output has one entry per input device, in the same order; an empty input gives an empty
     * list.
     */
    public static List<Messages.DeviceInfoBase> transFormationFromDeviceList(ArrayList<BaseDeviceInfo> devices) {
        ArrayList<Messages.DeviceInfoBase> deviceInfoBases = new ArrayList<>();
        for (BaseDeviceInfo bd : devices) {
            deviceInfoBases.add(transFormationFromDevice(bd));
        }
        return deviceInfoBases;
    }

    public static Messages.DeviceState transFormationFromDeviceState(DeviceState state) {
        Messages.DeviceState flutterState = new Messages.DeviceState();
        flutterState.setIsOpen(state.isOn());
        // byteValue() keeps the low 8 bits and & 0xFF reads them as unsigned, so a stored byte of
        // -1 (0xFF) is sent as 255 rather than -1.
        flutterState.setValue1((long) (state.ledType.byteValue() & 0xFF));
        flutterState.setValue2((long) (state.cmdFlag & 0xFF));
        flutterState.setValue3((long) (state.effect.byteValue() & 0xFF));
        flutterState.setValue4((long) (state.red.byteValue() & 0xFF));
        flutterState.setValue5((long) (state.green.byteValue() & 0xFF));
        flutterState.setValue6((long) (state.blue.byteValue() & 0xFF));
        flutterState.setValue7((long) (state.whiteLevel.byteValue() & 0xFF));
        // Brightness and the control flag go into the two "keep" slots instead of the numbered
        // values.
        flutterState.setValueKeep1((long) (state.brightness.byteValue() & 0xFF));
        flutterState.setValueKeep2((long) (state.ctrlFlag.byteValue() & 0xFF));
        return flutterState;
    }

}

// Stands in for the Telink light SDK's LightController (the SDK is not served): one GATT link to a mesh light,
// through android.bluetooth. It connects and finds the mesh service (event 3; 4 when the link drops, 5 when it can't
// be had), logs in with the mesh name and password (0 or 1), sends commands, turns on status reports, reads the
// firmware revision (80 or 81) and sends a firmware update (73 progress, 71 done, 72 refused). It speaks the mesh
// light's GATT protocol in the clear: the SDK's mesh security (session keys, command encryption) is not rebuilt.
package com.telink.bluetooth.light;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.telink.util.Event;
import com.telink.util.EventListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class LightController {
    static final int LOGIN_SUCCESS = 0, LOGIN_FAILURE = 1, CONNECTED = 3, DISCONNECTED = 4, CONNECT_FAILURE = 5;
    static final int OTA_SUCCESS = 71, OTA_FAILURE = 72, OTA_PROGRESS = 73, FIRMWARE = 80, FIRMWARE_FAILURE = 81;
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final int OTA_PACKET = 16;

    interface NotificationCallback {
        void onNotify(LightPeripheral light, int opcode, int src, byte[] data);
    }

    private final Map<Integer, List<EventListener<Integer>>> listeners = new HashMap<>();
    private volatile LightPeripheral currentLight;
    private volatile BluetoothGatt gatt;
    private NotificationCallback notificationCallback;
    private volatile int otaProgress;
    private int sequence;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!isCurrent(g)) return;
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) event(CONNECT_FAILURE);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                g.close();
                event(status == BluetoothGatt.GATT_SUCCESS ? DISCONNECTED : CONNECT_FAILURE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (!isCurrent(g)) return;
            event(status == BluetoothGatt.GATT_SUCCESS && find(UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue()) != null
                    ? CONNECTED : CONNECT_FAILURE);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (!isCurrent(g)) return;
            boolean ok = status == BluetoothGatt.GATT_SUCCESS && value.length > 0;
            if (FIRMWARE_REVISION.equals(c.getUuid())) {
                if (ok) currentLight.setFirmwareRevision(new String(value, StandardCharsets.US_ASCII));
                event(ok ? FIRMWARE : FIRMWARE_FAILURE);
            } else if (UuidInformation.TELINK_CHARACTERISTIC_OTA.getValue().equals(c.getUuid())) {
                event(ok && value[0] == 1 ? OTA_SUCCESS : OTA_FAILURE);
            } else if (UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue().equals(c.getUuid())) {
                event(ok && value[0] == 0x0D ? LOGIN_SUCCESS : LOGIN_FAILURE);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            NotificationCallback notify = notificationCallback;
            if (!isCurrent(g) || notify == null || value.length < 10) return;
            notify.onNotify(currentLight, value[7] & 0xFF, (value[3] & 0xFF) | (value[4] & 0xFF) << 8,
                    Arrays.copyOfRange(value, 10, value.length));
        }
    };

    public synchronized void addEventListener(int type, EventListener<Integer> listener) {
        listeners.computeIfAbsent(type, key -> new ArrayList<>()).add(listener);
    }

    public synchronized void removeEventListener(EventListener<Integer> listener) {
        for (List<EventListener<Integer>> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void dispatchEvent(Event<Integer> event) {
        List<EventListener<Integer>> targets;
        synchronized (this) {
            targets = new ArrayList<>(listeners.getOrDefault(event.getType(), new ArrayList<>()));
        }
        for (EventListener<Integer> listener : targets) {
            listener.performed(event);
        }
    }

    private void event(int type) {
        dispatchEvent(new Event<>(this, type));
    }

    void setNotificationCallback(NotificationCallback notificationCallback) {
        this.notificationCallback = notificationCallback;
    }

    public LightPeripheral getCurrentLight() {
        return currentLight;
    }

    /** Waits for a connect still assigning its gatt: the stack may call back before connectGatt returns. */
    private boolean isCurrent(BluetoothGatt g) {
        synchronized (callback) {
            return g == gatt;
        }
    }

    public void connect(Context context, LightPeripheral light) {
        disconnect();
        currentLight = light;
        BluetoothGatt link;
        synchronized (callback) {
            link = light.getDevice().connectGatt(context, false, callback);
            gatt = link;
        }
        if (link == null) event(CONNECT_FAILURE);
    }

    public void disconnect() {
        BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
    }

    public void login(byte[] meshName, byte[] password) {
        byte[] name = Arrays.copyOf(meshName, 16);
        byte[] key = Arrays.copyOf(password, 16);
        byte[] login = new byte[17];
        login[0] = 0x0C;
        for (int i = 0; i < 16; i++) login[i + 1] = (byte) (name[i] ^ key[i]);
        if (!write(UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue(), login) || !read(UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue())) {
            event(LOGIN_FAILURE);
        }
    }

    /** A command to the light or group at the mesh address (0xFFFF: all). */
    public synchronized void sendCommand(byte opcode, int address, byte[] params) {
        int vendor = Manufacture.getDefault().getVendorId();
        int sno = ++sequence;
        byte[] packet = new byte[10 + params.length];
        byte[] head = {(byte) sno, (byte) (sno >> 8), (byte) (sno >> 16), 0, 0, (byte) address, (byte) (address >> 8), opcode,
                (byte) vendor, (byte) (vendor >> 8)};
        System.arraycopy(head, 0, packet, 0, 10);
        System.arraycopy(params, 0, packet, 10, params.length);
        write(UuidInformation.TELINK_CHARACTERISTIC_COMMAND.getValue(), packet);
    }

    /** Turns on the lights' status reports on the notify characteristic. */
    public void enableNotification() {
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic notify = find(UuidInformation.TELINK_CHARACTERISTIC_NOTIFY.getValue());
        if (link == null || notify == null) return;
        link.setCharacteristicNotification(notify, true);
        write(notify.getUuid(), new byte[]{1});
    }

    public void requestFirmware() {
        if (!read(FIRMWARE_REVISION)) event(FIRMWARE_FAILURE);
    }

    /** Sends the image in numbered packets, then its CRC-32, and reads whether the light took it. */
    public void startOta(byte[] firmware) {
        int count = (firmware.length + OTA_PACKET - 1) / OTA_PACKET;
        UUID ota = UuidInformation.TELINK_CHARACTERISTIC_OTA.getValue();
        for (int i = 0; i < count; i++) {
            int length = Math.min(OTA_PACKET, firmware.length - i * OTA_PACKET);
            byte[] packet = new byte[length + 2];
            packet[0] = (byte) i;
            packet[1] = (byte) (i >> 8);
            System.arraycopy(firmware, i * OTA_PACKET, packet, 2, length);
            if (!write(ota, packet)) {
                event(OTA_FAILURE);
                return;
            }
            otaProgress = (i + 1) * 100 / count;
            event(OTA_PROGRESS);
        }
        CRC32 crc = new CRC32();
        crc.update(firmware);
        long value = crc.getValue();
        byte[] end = {(byte) 0xFF, (byte) 0xFF, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        if (!write(ota, end) || !read(ota)) event(OTA_FAILURE);
    }

    public int getOtaProgress() {
        return otaProgress;
    }

    private BluetoothGattCharacteristic find(UUID uuid) {
        BluetoothGatt link = gatt;
        if (link == null) return null;
        for (BluetoothGattService service : link.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) return characteristic;
        }
        return null;
    }

    private boolean write(UUID uuid, byte[] value) {
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic characteristic = find(uuid);
        if (link == null || characteristic == null) return false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(value);
        return link.writeCharacteristic(characteristic);
    }

    private boolean read(UUID uuid) {
        BluetoothGatt link = gatt;
        BluetoothGattCharacteristic characteristic = find(uuid);
        return link != null && characteristic != null && link.readCharacteristic(characteristic);
    }
}

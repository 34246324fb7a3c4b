/*
 * Stand-in for a ZG BLE LED controller, played through Robolectric's Bluetooth shadows: it
 * advertises its name and a ZG manufacturer record (maker 0x5A) to every running LE scan, and
 * answers GATT links from its own state.
 * Command service ffff (write ff01, notify ff02): segments [seq, last flag | index, data] carry
 * [cmd, lenHi, lenLo, payload]; payload 71 23/24 turns it on/off, 31 r g b sets the colour. Every
 * command is answered under its own cmd with the state, then the state is uploaded under 0x16.
 * Update service fe00 (write fe01, notify fe02): 01 starts, 02 [indexHi, indexLo, data] segments
 * are acked with their index, 03 [CRC-16/CCITT, 4 bytes] checks and installs the image.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZGBleLight implements Closeable {
    static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_SERVICE = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_WRITE = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_NOTIFY = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final byte[] mac;
    public final String name;
    public volatile boolean on = true;
    public volatile int red = 255, green = 255, blue = 255;
    public volatile int firmwareVersion = 1;
    public volatile byte[] firmware = new byte[0];
    /** Every update segment index the device took, in order. */
    public final java.util.List<Integer> otaSegments = new java.util.concurrent.CopyOnWriteArrayList<>();

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> daemon(r, "radio"));
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "advertising"));

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    public ZGBleLight(String address, String name) {
        this.name = name;
        this.mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        // Advertises on a fixed 100 ms period with no random delay, whereas Bluetooth LE
        // advertising adds a random 0 to 10 ms delay to each advertising event.
        air.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** The advertised MAC as the app prints it: upper-case hex without separators. */
    public String macHex() {
        StringBuilder builder = new StringBuilder();
        for (byte b : mac) builder.append(String.format("%02X", b & 0xFF));
        return builder.toString();
    }

    public byte[] state() {
        return new byte[]{(byte) (on ? 0x23 : 0x24), 0x61, 0, (byte) red, (byte) green, (byte) blue, 0, 0, 0, 0, 0};
    }

    /** Flags, complete name and the 29-byte ZG manufacturer record, zero-padded to 62 bytes. */
    public byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        byte[] record = new byte[29];
        record[0] = 0x01; // sta
        record[1] = 0x5A;
        record[2] = 0x01;
        record[3] = 0x05; // BLE version
        System.arraycopy(mac, 0, record, 4, 6);
        record[10] = 0x00;
        record[11] = 0x33; // product id
        record[12] = (byte) firmwareVersion;
        record[13] = 0x01; // LED version
        System.arraycopy(state(), 0, record, 16, 11);
        out.write(30);
        out.write(0xFF);
        out.write(record, 0, record.length);
        byte[] bytes = new byte[62];
        byte[] written = out.toByteArray();
        System.arraycopy(written, 0, bytes, 0, written.length);
        return bytes;
    }

    private void advertise() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            // The signal strength is always -50, whereas a real radio reports a value that varies
            // with distance and surroundings.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                    SystemClock.elapsedRealtimeNanos());
            // Every registered scan callback receives every advertisement with
            // CALLBACK_TYPE_ALL_MATCHES, whatever scan filters or settings the app passed, whereas
            // Android's LE scanner only delivers results that match the scan's filters.
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        new Link(gatt);
    }

    /** One GATT link from the app; callbacks reach the app from the radio thread, in order. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final BluetoothGattCharacteristic otaNotify = characteristic(OTA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        final Set<UUID> notifying = new HashSet<>();
        final ByteArrayOutputStream segments = new ByteArrayOutputStream();
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        int mtu = 23;
        boolean wideOta;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            shadow.addDiscoverableService(service(SERVICE, characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE), notify));
            shadow.addDiscoverableService(service(OTA_SERVICE, characteristic(OTA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE), otaNotify));
            shadow.allowCharacteristicNotification(notify);
            shadow.allowCharacteristicNotification(otaNotify);
            shadow.setGattCallback(this);
            radio.execute(() -> shadow.notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = Math.min(newMtu, 247);
            radio.execute(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying.add(descriptor.getCharacteristic().getUuid());
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(uuid)) onSegment(value);
                else if (OTA_WRITE.equals(uuid)) onOtaFrame(value);
            });
        }

        private void onSegment(byte[] segment) {
            if ((segment[1] & 0x7F) == 0) segments.reset();
            segments.write(segment, 2, segment.length - 2);
            if ((segment[1] & 0x80) == 0) return;
            byte[] pdu = segments.toByteArray();
            int length = ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
            byte[] payload = new byte[length];
            System.arraycopy(pdu, 3, payload, 0, length);
            if (payload.length >= 2 && payload[0] == 0x71) on = payload[1] == 0x23;
            if (payload.length >= 4 && payload[0] == 0x31) {
                red = payload[1] & 0xFF;
                green = payload[2] & 0xFF;
                blue = payload[3] & 0xFF;
            }
            send(segment[0], pdu[0], state());
            send(segment[0], (byte) 0x16, state());
        }

        private void send(byte seq, byte cmd, byte[] payload) {
            if (!notifying.contains(NOTIFY)) return;
            byte[] pdu = new byte[payload.length + 3];
            pdu[0] = cmd;
            pdu[1] = (byte) (payload.length >> 8);
            pdu[2] = (byte) payload.length;
            System.arraycopy(payload, 0, pdu, 3, payload.length);
            int chunk = mtu - 5;
            int count = (pdu.length + chunk - 1) / chunk;
            for (int i = 0; i < count; i++) {
                int length = Math.min(chunk, pdu.length - i * chunk);
                byte[] segment = new byte[length + 2];
                segment[0] = seq;
                segment[1] = (byte) ((i == count - 1 ? 0x80 : 0) | i);
                System.arraycopy(pdu, i * chunk, segment, 2, length);
                app.onCharacteristicChanged(gatt, notify, segment);
            }
        }

        private void onOtaFrame(byte[] frame) {
            int cmd = frame[0] & 0xFF;
            if (cmd == 0x01) {
                wideOta = frame.length > 2;
                image.reset();
                otaSegments.clear();
                answer(0, cmd);
                return;
            }
            int offset = wideOta ? 3 : 2;
            int length = wideOta ? ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF) : frame[1] & 0xFF;
            if (cmd == 0x02) {
                int index = ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
                if (index == otaSegments.size()) {
                    image.write(frame, offset + 2, length - 2);
                    otaSegments.add(index);
                }
                int acked = otaSegments.size() - 1;
                answer(0, cmd, (byte) (acked >> 8), (byte) acked);
            } else if (cmd == 0x03) {
                byte[] received = image.toByteArray();
                int crc = ((frame[offset + 2] & 0xFF) << 8) | (frame[offset + 3] & 0xFF);
                if (crc == crc16(received)) {
                    firmware = received;
                    firmwareVersion++;
                    answer(0, cmd);
                } else {
                    answer(5, cmd);
                }
            }
        }

        private void answer(int result, int cmd, byte... payload) {
            if (!notifying.contains(OTA_NOTIFY)) return;
            byte[] frame = new byte[payload.length + 3];
            frame[0] = (byte) result;
            frame[1] = (byte) cmd;
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            app.onCharacteristicChanged(gatt, otaNotify, frame);
        }
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) service.addCharacteristic(characteristic);
        return service;
    }

    @Override
    public void close() {
        // Switched off: no more advertising or new links; the phone still gets its open links' callbacks.
        air.shutdownNow();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
    }
}

/*
 * Stand-in for a Telink private-mesh light (a device), played through Robolectric's Bluetooth shadows. It
 * advertises its mesh name and the mesh manufacturer record (vendor, mesh address, product, firmware) to running LE
 * scans (BluetoothLeScanner and BluetoothAdapter.startLeScan) every 100 ms, and answers GATT links on the mesh service (UuidInformation) from its own state, in the clear
 * framing of the Telink SDK stand-in (the SDK's mesh security and encryption are not rebuilt):
 * pair: 0C + (name XOR password) logs in (read: 0D, or 0E when name or password is wrong); 04 name, 05 password,
 * 06 long-term key set a new mesh (read: 07). command: [sno 3][src 2][dst 2][opcode][vendor 2][params], for its
 * address, 0 or FFFF, after login: E0 sets the mesh address, D0 turns it on (params[0] 1) or off. notify: 01 starts
 * status reports (opcode DC: address, online, brightness). update (OTA): [index LE 2][data] packets, then
 * FF FF + CRC-32 installs the image (read: 01 ok, 00 not); Device Information 2A26 reads its firmware revision.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.telink.bluetooth.light.Manufacture;
import com.telink.bluetooth.light.UuidInformation;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Every GATT connect to this device goes through the connection interceptor, which builds a Link.
 * The Link makes itself the shadow's callback, answers reads and writes from the light's volatile
 * fields, and passes each result on to the app's own callback. All Link work runs on one
 * single-thread radio executor. Replies therefore reach the app in the order the writes came in,
 * and the login, new-mesh and image state of a link needs no locks. Advertising runs on its own
 * scheduled thread. close stops only that thread and the interceptor and never shuts the radio
 * executor, so links already open keep getting callbacks.
 */
public class TelinkMeshLight implements Closeable {
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public volatile String meshName;
    public volatile byte[] password;
    public volatile byte[] longTermKey;
    public volatile int meshAddress;
    public volatile boolean on = true;
    public volatile int version = 0x0120;
    public volatile int product = 0x0105;
    public volatile int meshUUID = 0x1102;
    public volatile byte[] firmware = new byte[0];

    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> daemon(r, "mesh-radio"));
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "mesh-advertising"));

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        return thread;
    }

    public TelinkMeshLight(String address, String meshName, String password, int meshAddress) {
        this.meshName = meshName;
        this.password = bytes16(password);
        this.meshAddress = meshAddress;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(meshName);
        shadowDevice.setGattConnectionInterceptor(gatt -> new Link(gatt));
        air.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** The MAC as the app sends it: upper-case hex without separators. */
    public String macHex() {
        return device.getAddress().replace(":", "");
    }

    static byte[] bytes16(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 16);
    }

    /** "PPPPRRTTVVVV": product id (bytes swapped), revision, type, version, in hex. */
    public String firmwareRevision() {
        return String.format("%02X%02X%02X%02X%04X", product & 0xFF, product >> 8, 1, 5, version);
    }

    /** Name, a short maker field and the mesh record, zero-padded to 62 bytes. */
    byte[] advertisement() {
        byte[] name = meshName.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        int vendor = Manufacture.getDefault().getVendorId();
        out.write(new byte[]{3, (byte) 0xFF, (byte) vendor, (byte) (vendor >> 8)}, 0, 4);
        byte[] mac = new byte[4];
        for (int i = 0; i < 4; i++) mac[i] = (byte) Integer.parseInt(device.getAddress().substring(15 - 3 * i, 17 - 3 * i), 16);
        byte[] record = {(byte) (vendor >> 8), (byte) vendor, (byte) meshUUID, (byte) (meshUUID >> 8), mac[0], mac[1], mac[2], mac[3],
                (byte) (product >> 8), (byte) product,
                (byte) (on ? 1 : 0), (byte) meshAddress, (byte) (meshAddress >> 8), 0, 0, 0, 1, (byte) (version >> 8), (byte) version};
        out.write(record.length + 1);
        out.write(0xFF);
        out.write(record, 0, record.length);
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    private void advertise() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                callback.onLeScan(device, -55, advertisement());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void post(Runnable task) {
        try {
            radio.execute(task);
        } catch (RejectedExecutionException closed) {
            // the light is switched off: the link is gone
        }
    }

    /** One GATT link from the app; callbacks reach the app from the radio thread, in order. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify = characteristic(UuidInformation.TELINK_CHARACTERISTIC_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        byte[] pairReply = {0x0E}, updateReply = {0};
        byte[] newName, newPassword;
        boolean loggedIn, reporting;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService mesh = new BluetoothGattService(UuidInformation.TELINK_SERVICE.getValue(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mesh.addCharacteristic(notify);
            mesh.addCharacteristic(characteristic(UuidInformation.TELINK_CHARACTERISTIC_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            mesh.addCharacteristic(characteristic(UuidInformation.TELINK_CHARACTERISTIC_OTA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ));
            mesh.addCharacteristic(characteristic(UuidInformation.TELINK_CHARACTERISTIC_PAIR, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_READ));
            BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            information.addCharacteristic(new BluetoothGattCharacteristic(FIRMWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ));
            for (BluetoothGattService service : new BluetoothGattService[]{mesh, information}) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) c.setValue(new byte[]{0});
            }
            shadow.addDiscoverableService(mesh);
            shadow.addDiscoverableService(information);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(this);
            post(() -> shadow.notifyConnection(device.getAddress()));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            UUID uuid = c.getUuid();
            post(() -> {
                byte[] value = FIRMWARE_REVISION.equals(uuid) ? firmwareRevision().getBytes(StandardCharsets.US_ASCII)
                        : UuidInformation.TELINK_CHARACTERISTIC_OTA.getValue().equals(uuid) ? updateReply : pairReply;
                c.setValue(value);
                app.onCharacteristicRead(g, c, value, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            byte[] value = c.getValue().clone();
            post(() -> {
                if (UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue().equals(uuid)) onPair(value);
                else if (UuidInformation.TELINK_CHARACTERISTIC_COMMAND.getValue().equals(uuid) && loggedIn) onCommand(value);
                else if (UuidInformation.TELINK_CHARACTERISTIC_NOTIFY.getValue().equals(uuid) && loggedIn) {
                    reporting = value[0] == 1;
                    report();
                } else if (UuidInformation.TELINK_CHARACTERISTIC_OTA.getValue().equals(uuid) && loggedIn) onUpdate(value);
                app.onCharacteristicWrite(g, c, status);
            });
        }

        private void onPair(byte[] value) {
            byte[] field = Arrays.copyOfRange(value, 1, 17);
            if (value[0] == 0x0C) {
                byte[] name = bytes16(meshName);
                byte[] proof = new byte[16];
                for (int i = 0; i < 16; i++) proof[i] = (byte) (name[i] ^ password[i]);
                loggedIn = Arrays.equals(proof, field);
                pairReply = new byte[]{(byte) (loggedIn ? 0x0D : 0x0E)};
            } else if (!loggedIn) {
                pairReply = new byte[]{0x0E};
            } else if (value[0] == 0x04) {
                newName = field;
            } else if (value[0] == 0x05) {
                newPassword = field;
            } else if (value[0] == 0x06 && newName != null && newPassword != null) {
                int end = 0;
                while (end < 16 && newName[end] != 0) end++;
                meshName = new String(newName, 0, end, StandardCharsets.UTF_8);
                password = newPassword;
                longTermKey = field;
                ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
                shadowDevice.setName(meshName);
                pairReply = new byte[]{0x07};
            }
        }

        private void onCommand(byte[] packet) {
            int dst = (packet[5] & 0xFF) | (packet[6] & 0xFF) << 8;
            if (dst != 0 && dst != 0xFFFF && dst != meshAddress) return;
            int opcode = packet[7] & 0xFF;
            if (opcode == 0xE0) meshAddress = (packet[10] & 0xFF) | (packet[11] & 0xFF) << 8;
            if (opcode == 0xD0) on = packet[10] == 1;
            report();
        }

        private void onUpdate(byte[] packet) {
            if ((packet[0] & 0xFF) == 0xFF && (packet[1] & 0xFF) == 0xFF) {
                byte[] received = image.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(received);
                long sent = ((packet[2] & 0xFFL) << 24) | ((packet[3] & 0xFF) << 16) | ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
                boolean good = received.length > 5 && crc.getValue() == sent;
                if (good) {
                    firmware = received;
                    version = ((received[4] & 0xFF) << 8) | (received[5] & 0xFF);
                }
                updateReply = new byte[]{(byte) (good ? 1 : 0)};
                image.reset();
                return;
            }
            if (((packet[0] & 0xFF) | (packet[1] & 0xFF) << 8) == 0) image.reset();
            image.write(packet, 2, packet.length - 2);
        }

        private void report() {
            if (!reporting) return;
            int vendor = Manufacture.getDefault().getVendorId();
            byte[] status = {0, 0, 0, (byte) meshAddress, (byte) (meshAddress >> 8), 0, 0, (byte) 0xDC, (byte) vendor, (byte) (vendor >> 8),
                    (byte) meshAddress, 1, (byte) (on ? 100 : 0), 0, 0, 0, 0, 0, 0, 0};
            notify.setValue(status);
            app.onCharacteristicChanged(gatt, notify, status);
        }
    }

    static BluetoothGattCharacteristic characteristic(UuidInformation uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid.getValue(), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    @Override
    public void close() {
        // Switched off: no more advertising or new links; the phone still gets its open links' callbacks.
        air.shutdownNow();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
    }
}

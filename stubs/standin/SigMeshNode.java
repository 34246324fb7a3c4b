// Stand-in for a ZG SIG mesh light (a device that can't be had here), played through Robolectric's Bluetooth shadows.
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

import no.nordicsemi.android.mesh.utils.SecureUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a ZG SIG mesh light, played through Robolectric's Bluetooth shadows. It advertises to
 * running LE scans every 100 ms. Unprovisioned it advertises its name, provisioning service data (device UUID, OOB info) and a ZG manufacturer
 * record, and serves the Mesh Provisioning service (1827: Data In 2ADB, Data Out 2ADC): a
 * Provisioning Invite is answered with its Capabilities (one element, no OOB), the Provisioning Data
 * is kept (network key, IV index, address) and answered with Provisioning Complete. Provisioned it
 * advertises its network identity and serves the Mesh Proxy service (1828: Data In 2ADD, Data Out
 * 2ADE): Config AppKey Add is kept and answered with Config AppKey Status, the vendor security id
 * request (80 01) with its id; other vendor commands are applied to its state [on 23/off 24, mode, 0, r,
 * g, b] (71 23/24 turns it on/off, 31 r g b sets the colour) and answered with a state upload (vendor opcode 0x16). It
 * answers in the framing of the mesh library stand-in (proxy PDUs, SAR by the link's MTU, access PDUs
 * as [src][dst][access]). Every PDU it was sent is kept in {@link #received}.
 */
public class SigMeshNode implements Closeable {
    static final UUID PROVISIONING = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_IN = UUID.fromString("00002adb-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_OUT = UUID.fromString("00002adc-0000-1000-8000-00805f9b34fb");
    static final UUID PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    static final UUID PROXY_IN = UUID.fromString("00002add-0000-1000-8000-00805f9b34fb");
    static final UUID PROXY_OUT = UUID.fromString("00002ade-0000-1000-8000-00805f9b34fb");
    static final byte[] SECURITY_ID = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String name;
    public final UUID uuid;
    public final byte[] mac = new byte[6];
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    public volatile byte[] networkKey;
    public volatile int unicastAddress;
    public volatile byte[] appKey;
    public volatile byte[] state = {0x23, 0x61, 0x00, (byte) 0xFF, 0x00, 0x00};
    private final ExecutorService radio = Executors.newSingleThreadExecutor(SigMeshNode::daemon);
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(SigMeshNode::daemon);

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }

    public SigMeshNode(String address, String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(Link::new);
        air.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Sends its advertisement to every running LE scan. */
    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) return;
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
        }
    }

    @Override
    public void close() {
        // Switched off: no more advertising or new links; the phone still gets its open links' callbacks.
        air.shutdownNow();
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(null);
    }

    /** Flags, name, provisioning service data and the ZG manufacturer record. */
    public ScanResult scanResult() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        if (networkKey == null) {
            out.write(new byte[]{21, 0x16, 0x27, 0x18}, 0, 4);
            out.write(toBytes(uuid), 0, 16);
            out.write(new byte[]{0, 0}, 0, 2);
        } else {
            out.write(new byte[]{12, 0x16, 0x28, 0x18, 0x00}, 0, 5);
            out.write(SecureUtils.calculateK3(networkKey), 0, 8);
        }
        out.write(new byte[]{16, (byte) 0xFF, 0x01, 0x5A, 0x01}, 0, 5);
        out.write(mac, 0, 6);
        out.write(new byte[]{0x00, 0x44, 0x02, 0x01, 0x00, 0x01}, 0, 6);
        return new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), -40, SystemClock.elapsedRealtimeNanos());
    }

    static byte[] toBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getMostSignificantBits() >> (56 - 8 * i));
            bytes[8 + i] = (byte) (uuid.getLeastSignificantBits() >> (56 - 8 * i));
        }
        return bytes;
    }

    private class Link extends BluetoothGattCallback {
        final ShadowBluetoothGatt shadow;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final boolean proxy = networkKey != null;
        final BluetoothGattCharacteristic dataOut = characteristic(proxy ? PROXY_OUT : DATA_OUT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        byte[] incoming = new byte[0];
        int mtu = 23;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(proxy ? PROXY : PROVISIONING, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic(proxy ? PROXY_IN : DATA_IN, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            service.addCharacteristic(dataOut);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(dataOut);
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
            mtu = newMtu;
            radio.execute(() -> app.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                onSegment(value);
            });
        }

        private void onSegment(byte[] segment) {
            int sar = (segment[0] & 0xFF) >> 6;
            byte[] body = Arrays.copyOfRange(segment, 1, segment.length);
            if (sar <= 1) incoming = new byte[0];
            byte[] joined = Arrays.copyOf(incoming, incoming.length + body.length);
            System.arraycopy(body, 0, joined, incoming.length, body.length);
            incoming = joined;
            if (sar == 1 || sar == 2) return;
            byte[] pdu = new byte[incoming.length + 1];
            pdu[0] = (byte) (segment[0] & 0x3F);
            System.arraycopy(incoming, 0, pdu, 1, incoming.length);
            received.add(pdu);
            if (pdu[0] == 0x00) {
                onAccess((pdu[1] & 0xFF) << 8 | pdu[2] & 0xFF, Arrays.copyOfRange(pdu, 5, pdu.length));
                return;
            }
            // Of the provisioning PDUs only Invite and Data get an answer. Start, Public Key,
            // Confirmation and Random are dropped, so none of the ECDH exchange or confirmation
            // checks that a mesh profile node runs before Data take place.
            if (pdu[0] != 0x03) return;
            if (pdu[1] == 0x00) {
                notify(new byte[]{0x03, 0x01, 0x01, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
            } else if (pdu[1] == 0x07) {
                // Provisioning Data is read in the clear at fixed offsets: the network key, then
                // key index, flags and IV index, with the address at 25-26. A mesh profile node
                // decrypts it with the session key and checks its MIC first.
                networkKey = Arrays.copyOfRange(pdu, 2, 18);
                unicastAddress = (pdu[25] & 0xFF) << 8 | pdu[26] & 0xFF;
                notify(new byte[]{0x03, 0x08});
            }
        }

        private void onAccess(int src, byte[] access) {
            if (access[0] == 0x00) {
                // Any AppKey Add is stored and answered with status 0 (success), whatever its key
                // indexes. A mesh profile node reports errors such as an unknown NetKey index or
                // an index already bound to another key.
                appKey = Arrays.copyOfRange(access, 4, 20);
                reply(src, new byte[]{(byte) 0x80, 0x03, 0x00, access[1], access[2], access[3]});
            } else if ((access[0] & 0xC0) == 0xC0 && access.length >= 5 && access[3] == (byte) 0x80 && access[4] == 0x01) {
                byte[] answer = Arrays.copyOf(new byte[]{(byte) 0xD1, access[1], access[2], (byte) 0x80, 0x01}, 13);
                System.arraycopy(SECURITY_ID, 0, answer, 5, 8);
                reply(src, answer);
            } else if ((access[0] & 0xC0) == 0xC0) {
                if (access.length >= 5 && access[3] == 0x71) state[0] = access[4];
                if (access.length >= 7 && access[3] == 0x31) System.arraycopy(access, 4, state, 3, 3);
                byte[] answer = Arrays.copyOf(new byte[]{(byte) 0xD6, access[1], access[2]}, 3 + state.length);
                System.arraycopy(state, 0, answer, 3, state.length);
                reply(src, answer);
            }
        }

        private void reply(int dst, byte[] access) {
            // Replies leave out the mesh network layer as well: no IV index, sequence number, TTL
            // or encryption, only the two addresses ahead of the access payload.
            byte[] pdu = Arrays.copyOf(new byte[]{0x00, (byte) (unicastAddress >> 8), (byte) unicastAddress, (byte) (dst >> 8), (byte) dst}, 5 + access.length);
            System.arraycopy(access, 0, pdu, 5, access.length);
            int room = mtu - 4;
            for (int from = 1, i = 0; from < pdu.length; from += room, i++) {
                int to = Math.min(pdu.length, from + room);
                byte[] segment = new byte[1 + to - from];
                boolean first = from == 1, last = to == pdu.length;
                segment[0] = (byte) (first && last ? 0x00 : first ? 0x40 : last ? 0xC0 : 0x80);
                System.arraycopy(pdu, from, segment, 1, to - from);
                notify(segment);
            }
        }

        private void notify(byte[] pdu) {
            dataOut.setValue(pdu);
            app.onCharacteristicChanged(gatt, dataOut, pdu);
        }
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }
}

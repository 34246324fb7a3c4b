// Stand-in for the Nordic nRF Mesh library (no.nordicsemi.android:mesh, not served on Maven Central).
// A plain stand-in for a whole mesh stack, with the members ZGSigMeshApi calls: it keeps the network
// (import from Mesh CDB JSON, stored through the Room DAOs), reads advertisements (provisioning
// service data, mesh beacons, proxy network/node identity with the profile's k1/k3), frames proxy PDUs
// (SAR by MTU, reassembly) and provisioning PDUs (Invite, Capabilities, Start, Data, Complete, Failed),
// and builds access PDUs (opcode + parameters). The mesh security layers are not rebuilt: no
// public-key exchange or confirmation in provisioning, the Provisioning Data goes unencrypted, the
// device key is drawn by the provisioner, and access PDUs travel in the clear as network-type proxy
// PDUs laid out as [src 2][dst 2][access PDU].
package no.nordicsemi.android.mesh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import no.nordicsemi.android.mesh.data.MeshNetworkDao;
import no.nordicsemi.android.mesh.logger.MeshLogger;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningCapabilities;
import no.nordicsemi.android.mesh.provisionerstates.ProvisioningState;
import no.nordicsemi.android.mesh.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.mesh.transport.MeshMessage;
import no.nordicsemi.android.mesh.transport.ProvisionedMeshNode;
import no.nordicsemi.android.mesh.utils.MeshParserUtils;
import no.nordicsemi.android.mesh.utils.SecureUtils;

public class MeshManagerApi {
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "MeshManagerApi";
    private static final int PDU_NETWORK = 0x00, PDU_PROVISIONING = 0x03;

    private final MeshNetworkDao mMeshNetworkDao;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MeshManagerCallbacks managerCallbacks;
    private MeshProvisioningStatusCallbacks provisioningCallbacks;
    private MeshStatusCallbacks statusCallbacks;
    private MeshNetwork meshNetwork;
    private UnprovisionedMeshNode provisioningNode;
    private byte[] provisioningDeviceKey;
    private byte[] incoming = new byte[0];

    public MeshManagerApi(Context context) {
        mMeshNetworkDao = MeshNetworkDb.getDatabase(context).meshNetworkDao();
    }

    public void setMeshManagerCallbacks(MeshManagerCallbacks callbacks) { managerCallbacks = callbacks; }

    public void setProvisioningStatusCallbacks(MeshProvisioningStatusCallbacks callbacks) { provisioningCallbacks = callbacks; }

    public void setMeshStatusCallbacks(MeshStatusCallbacks callbacks) { statusCallbacks = callbacks; }

    public MeshNetwork getMeshNetwork() { return meshNetwork; }

    /** The data of a Mesh Beacon AD structure (type 0x2B) in a scan record, or null. */
    public byte[] getMeshBeaconData(byte[] advertisementData) {
        for (int i = 0; i + 1 < advertisementData.length && advertisementData[i] != 0; i += (advertisementData[i] & 0xFF) + 1) {
            int length = advertisementData[i] & 0xFF;
            if (advertisementData[i + 1] == 0x2B && i + 1 + length <= advertisementData.length) {
                return Arrays.copyOfRange(advertisementData, i + 2, i + 1 + length);
            }
        }
        return null;
    }

    public MeshBeacon getMeshBeacon(byte[] beaconData) {
        // Only an unprovisioned device beacon (type 0x00, at least 17 bytes) gives a beacon here,
        // and any other type gives null. The library also parses secure network beacons.
        return beaconData.length >= 17 && beaconData[0] == 0x00 ? new UnprovisionedBeacon(beaconData) : null;
    }

    /** The device UUID at the start of the provisioning service data. */
    public UUID getDeviceUuid(byte[] serviceData) {
        ByteBuffer buffer = ByteBuffer.wrap(serviceData, 0, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public boolean isAdvertisingWithNetworkIdentity(byte[] serviceData) {
        return serviceData != null && serviceData.length == 9 && serviceData[0] == 0x00;
    }

    public boolean networkIdMatches(byte[] serviceData) {
        if (meshNetwork == null) return false;
        byte[] networkId = Arrays.copyOfRange(serviceData, 1, 9);
        for (NetworkKey key : meshNetwork.netKeys) {
            if (Arrays.equals(SecureUtils.calculateK3(key.getKey()), networkId)) return true;
        }
        return false;
    }

    public boolean isAdvertisedWithNodeIdentity(byte[] serviceData) {
        return serviceData != null && serviceData.length == 17 && serviceData[0] == 0x01;
    }

    public boolean nodeIdentityMatches(ProvisionedMeshNode node, byte[] serviceData) {
        if (meshNetwork == null) return false;
        byte[] hash = Arrays.copyOfRange(serviceData, 1, 9);
        byte[] random = Arrays.copyOfRange(serviceData, 9, 17);
        for (NetworkKey key : meshNetwork.netKeys) {
            if (Arrays.equals(SecureUtils.calculateNodeIdentityHash(key.getKey(), random, node.getUnicastAddress()), hash)) return true;
        }
        return false;
    }

    /** Sends a Provisioning Invite with the attention duration in seconds. */
    public void identifyNode(UUID deviceUuid, int attentionTimer) {
        provisioningNode = new UnprovisionedMeshNode(deviceUuid);
        byte[] invite = {PDU_PROVISIONING, 0x00, (byte) attentionTimer};
        sendProvisioningPdu(invite);
        provisioningCallbacks.onProvisioningStateChanged(provisioningNode, ProvisioningState.States.PROVISIONING_INVITE, invite);
    }

    /** No-OOB provisioning: Provisioning Start, then the Provisioning Data for the assigned address. */
    public void startProvisioning(UnprovisionedMeshNode node) {
        // After Provisioning Start, the library goes on with the public key exchange, confirmation
        // and random values. It then encrypts the Provisioning Data with the session key and
        // derives the device key from the ECDH secret. Here Start is followed at once by the plain
        // Data PDU, and the device key is a random draw.
        if (meshNetwork == null || meshNetwork.unicastAddress == 0) throw new IllegalStateException("No unicast address assigned");
        provisioningNode = node;
        byte[] start = {PDU_PROVISIONING, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00};
        sendProvisioningPdu(start);
        provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_START, start);
        NetworkKey netKey = meshNetwork.getPrimaryNetworkKey();
        int ivIndex = meshNetwork.getIvIndex().getIvIndex();
        ByteBuffer data = ByteBuffer.allocate(27).put((byte) PDU_PROVISIONING).put((byte) 0x07).put(netKey.getKey())
                .putShort((short) netKey.getKeyIndex()).put((byte) (meshNetwork.getIvIndex().isIvUpdateActive() ? 0x02 : 0x00))
                .putInt(ivIndex).putShort((short) meshNetwork.unicastAddress);
        provisioningDeviceKey = new byte[16];
        new SecureRandom().nextBytes(provisioningDeviceKey);
        sendProvisioningPdu(data.array());
        provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_DATA_SENT, data.array());
    }

    private void sendProvisioningPdu(byte[] pdu) {
        for (byte[] segment : segment(pdu)) managerCallbacks.sendProvisioningPdu(provisioningNode, segment);
    }

    /** Builds the access PDU of the message and hands it on as a proxy PDU addressed to dst. */
    public void createMeshPdu(int dst, MeshMessage message) {
        if (meshNetwork == null || meshNetwork.provisionerAddress == null) throw new IllegalStateException("No provisioner address");
        byte[] opCode = MeshParserUtils.getOpCode(message.getOpCode());
        byte[] parameters = message.getParameters() == null ? new byte[0] : message.getParameters();
        // The library encrypts the access PDU with an application or device key, and the network
        // PDU with the network key, with sequence number, IV index and TTL added. Here the opcode
        // and parameters go out unencrypted, behind only the source and destination addresses.
        ByteBuffer pdu = ByteBuffer.allocate(5 + opCode.length + parameters.length).put((byte) PDU_NETWORK)
                .putShort(meshNetwork.provisionerAddress.shortValue()).putShort((short) dst).put(opCode).put(parameters);
        for (byte[] segment : segment(pdu.array())) managerCallbacks.onMeshPduCreated(segment);
        statusCallbacks.onMeshMessageProcessed(dst, message);
    }

    /** Proxy SAR: a PDU longer than the MTU goes as first (01), continuation (10) and last (11) segments. */
    private byte[][] segment(byte[] pdu) {
        int mtu = managerCallbacks.getMtu(), room = mtu - 1, count = (pdu.length - 2) / room + 1;
        if (pdu.length <= mtu) return new byte[][]{pdu};
        byte[][] segments = new byte[count][];
        for (int i = 0; i < count; i++) {
            int from = 1 + i * room, to = Math.min(pdu.length, from + room);
            segments[i] = new byte[1 + to - from];
            segments[i][0] = (byte) ((i == 0 ? 0x40 : i == count - 1 ? 0xC0 : 0x80) | pdu[0] & 0x3F);
            System.arraycopy(pdu, from, segments[i], 1, to - from);
        }
        return segments;
    }

    /** A notification from the proxy's Data Out characteristic. */
    public void handleNotifications(int mtu, byte[] pdu) {
        int sar = (pdu[0] & 0xFF) >> 6;
        byte[] body = Arrays.copyOfRange(pdu, 1, pdu.length);
        if (sar == 1) incoming = new byte[0];
        if (sar != 0) {
            byte[] joined = Arrays.copyOf(incoming, incoming.length + body.length);
            System.arraycopy(body, 0, joined, incoming.length, body.length);
            incoming = joined;
            if (sar != 3) return;
            body = incoming;
        }
        MeshLogger.log(Log.VERBOSE, TAG, "Received PDU type " + (pdu[0] & 0x3F));
        if ((pdu[0] & 0x3F) == PDU_PROVISIONING) {
            handleProvisioningPdu(body);
        } else if ((pdu[0] & 0x3F) == PDU_NETWORK && body.length > 4) {
            int src = (body[0] & 0xFF) << 8 | body[1] & 0xFF;
            byte[] access = Arrays.copyOfRange(body, 4, body.length);
            int opCodeLength = MeshParserUtils.getOpCodeLength(access[0] & 0xFF);
            // Only Config AppKey Status (opcode 0x8003) is decoded, and every other access message
            // goes to onUnknownPduReceived. The library first decrypts the network PDU and then
            // decodes each status message it knows.
            if (MeshParserUtils.getOpCode(access, opCodeLength) == 0x8003) {
                statusCallbacks.onMeshMessageReceived(src, new ConfigAppKeyStatus(Arrays.copyOfRange(access, 2, access.length)));
            } else {
                statusCallbacks.onUnknownPduReceived(src, access);
            }
        }
    }

    private void handleProvisioningPdu(byte[] body) {
        UnprovisionedMeshNode node = provisioningNode;
        if (node == null) return;
        switch (body[0]) {
            case 0x01:
                node.setProvisioningCapabilities(new ProvisioningCapabilities(Arrays.copyOfRange(body, 1, 12)));
                provisioningCallbacks.onProvisioningStateChanged(node, ProvisioningState.States.PROVISIONING_CAPABILITIES, body);
                break;
            case 0x08:
                ProvisionedMeshNode provisioned = new ProvisionedMeshNode(node.getDeviceUuid(), meshNetwork.unicastAddress, provisioningDeviceKey);
                meshNetwork.nodes.add(provisioned);
                meshNetwork.unicastAddress = 0;
                provisioningNode = null;
                provisioningCallbacks.onProvisioningCompleted(provisioned, ProvisioningState.States.PROVISIONING_COMPLETE, body);
                break;
            case 0x09:
                provisioningNode = null;
                provisioningCallbacks.onProvisioningFailed(node, ProvisioningState.States.PROVISIONING_FAILED, body);
                break;
            default:
                break;
        }
    }

    /** Called once a PDU was written; segments are already handed on together, so there is nothing left to send. */
    public void handleWriteCallbacks(int mtu, byte[] pdu) {
        MeshLogger.log(Log.VERBOSE, TAG, "PDU written, " + pdu.length + " bytes");
    }

    /** Imports a network in the Mesh Configuration Database JSON format, stores it and makes it current. */
    public void importMeshNetworkJson(String networkJson) {
        MeshNetworkDb.getDatabaseWriteExecutor().execute(() -> {
            try {
                MeshNetwork network = parseNetwork(new JSONObject(networkJson));
                mMeshNetworkDao.insert(network);
                meshNetwork = network;
                mainHandler.post(() -> managerCallbacks.onNetworkImported(network));
            } catch (Exception e) {
                mainHandler.post(() -> managerCallbacks.onNetworkImportFailed(e.toString()));
            }
        });
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static MeshNetwork parseNetwork(JSONObject json) throws Exception {
        MeshNetwork network = new MeshNetwork(json.getString("meshUUID"));
        network.setMeshName(json.optString("meshName", null));
        network.setId(json.optString("id", null));
        network.setTimestamp(System.currentTimeMillis());
        network.setIvIndex(new IvIndex(json.optInt("ivIndex", 0), false));
        network.setLastSelected(true);
        JSONArray netKeys = json.getJSONArray("netKeys");
        for (int i = 0; i < netKeys.length(); i++) {
            JSONObject key = netKeys.getJSONObject(i);
            network.netKeys.add(new NetworkKey(key.getInt("index"), hex(key.getString("key"))));
        }
        JSONArray appKeys = json.optJSONArray("appKeys");
        for (int i = 0; appKeys != null && i < appKeys.length(); i++) {
            JSONObject key = appKeys.getJSONObject(i);
            network.appKeys.add(new ApplicationKey(key.getInt("index"), key.getInt("boundNetKey"), hex(key.getString("key"))));
        }
        JSONArray provisioners = json.optJSONArray("provisioners");
        String provisionerUuid = provisioners == null || provisioners.length() == 0 ? null : provisioners.getJSONObject(0).optString("UUID");
        JSONArray nodes = json.optJSONArray("nodes");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String uuid = node.getString("UUID").replace("-", "");
            int address = Integer.parseInt(node.getString("unicastAddress"), 16);
            // A node whose UUID matches the first provisioner is left out of nodes, and only its
            // address is kept. The library keeps the provisioner's own node in the network's node
            // list.
            if (provisionerUuid != null && uuid.equalsIgnoreCase(provisionerUuid.replace("-", ""))) {
                network.provisionerAddress = address;
            } else {
                UUID nodeUuid = new UUID(Long.parseUnsignedLong(uuid.substring(0, 16), 16), Long.parseUnsignedLong(uuid.substring(16), 16));
                network.nodes.add(new ProvisionedMeshNode(nodeUuid, address, hex(node.optString("deviceKey", ""))));
            }
        }
        return network;
    }
}

/*
 * Runs one pairing exchange over a BleConnection: isReady gates it, setAttempt picks the mesh
 * address, and provision sends login, address and keys in that fixed order. A status byte is read
 * twice, after login and after the keys. Only a full success copies the new name, password and key
 * onto the BleDevice, so later code sees the light in its new mesh.
 */
package provision;

import com.telink.bluetooth.light.Manufacture;
import com.telink.bluetooth.light.UuidInformation;
import com.telink.jisedai.BleDevice;

import java.util.UUID;

/**
 * Pairs a connected light into a mesh over its pair and command characteristics: logs in with the light's
 * advertised mesh name and password, gives it its mesh address, then writes the new mesh name, password and
 * long-term key. The pairing goes in clear.
 */
public class ProvisionerImpl implements Provisioner {
    private static final byte LOGIN = 0x0C, LOGIN_OK = 0x0D;
    private static final byte MESH_NAME = 0x04, MESH_PASSWORD = 0x05, MESH_LTK = 0x06, MESH_SET_OK = 0x07;
    private static final byte SET_ADDRESS = (byte) 0xE0;

    private final BleConnection connection;
    /**
     * Zero until setAttempt is called; only its low 16 bits are sent, low byte first.
     */
    private int meshAddress;
    private byte[] meshName, password, longTermKey;

    public ProvisionerImpl(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean isReady() {
        return !connection.isDisconnected() && connection.getDevice() != null;
    }

    /** The attempt number is the mesh address that the light gets. */
    @Override
    public void setAttempt(int attempt) {
        meshAddress = attempt;
    }

    @Override
    public void setKeys(byte[] meshName, byte[] password, byte[] longTermKey) {
        this.meshName = meshName;
        this.password = password;
        this.longTermKey = longTermKey;
    }

    @Override
    public boolean provision(byte[] meshName, byte[] password, byte[] longTermKey) {
        // Overwrites anything given earlier through setKeys, so these arguments are the ones used.
        setKeys(meshName, password, longTermKey);
        BleDevice device = connection.getDevice();
        UUID pair = UuidInformation.TELINK_CHARACTERISTIC_PAIR.getValue();
        byte[] login = new byte[17];
        login[0] = LOGIN;
        // The login payload is the light's current mesh name XORed byte by byte with its current
        // password; both must hold at least 16 bytes.
        for (int i = 0; i < 16; i++) login[i + 1] = (byte) (device.getMeshName()[i] ^ device.getPassword()[i]);
        connection.sendCommand(pair, login, true);
        // Any other first reply byte ends pairing before the address or keys are sent.
        if (connection.readData(pair)[0] != LOGIN_OK) return false;

        int vendor = Manufacture.getDefault().getVendorId();
        // Twelve bytes: seven zeros, the SET_ADDRESS opcode, the vendor id low byte first, then
        // the mesh address low byte first; address 0x0102 goes out as 0x02, 0x01.
        byte[] address = {0, 0, 0, 0, 0, 0, 0, SET_ADDRESS, (byte) vendor, (byte) (vendor >> 8), (byte) meshAddress, (byte) (meshAddress >> 8)};
        connection.sendCommand(UuidInformation.TELINK_CHARACTERISTIC_COMMAND.getValue(), address, true);
        // Recorded before the keys are confirmed, so a later MESH_SET_OK failure still leaves the
        // device holding the new address.
        device.setMeshAddress(meshAddress);

        connection.sendCommand(pair, field(MESH_NAME, this.meshName), true);
        connection.sendCommand(pair, field(MESH_PASSWORD, this.password), true);
        connection.sendCommand(pair, field(MESH_LTK, this.longTermKey), true);
        // One status read covers all three key writes; on failure the device keeps its old name,
        // password and key.
        if (connection.readData(pair)[0] != MESH_SET_OK) return false;
        device.setMeshName(this.meshName);
        device.setPassword(this.password);
        device.setLongTermKey(this.longTermKey);
        return true;
    }

    /**
     * A 17-byte frame: the type byte, then up to 16 bytes of value, zero-padded or cut; a 5-byte
     * name leaves 11 zero bytes.
     */
    private static byte[] field(byte type, byte[] value) {
        byte[] field = new byte[17];
        field[0] = type;
        System.arraycopy(value, 0, field, 1, Math.min(16, value.length));
        return field;
    }
}

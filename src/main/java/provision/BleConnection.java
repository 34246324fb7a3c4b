/*
 * Operations provisioning needs on a link: connect and tear down, read and write by characteristic
 * UUID, and notifications routed to a NotifyListener.
 */
package provision;

import com.telink.jisedai.BleDevice;

import java.util.UUID;

/** A GATT link to one mesh light, as the provisioning code drives it (GattConnection). */
public interface BleConnection {
    void connect(BleDevice device);

    void disconnect();

    boolean isDisconnected();

    BleDevice getDevice();

    void setListener(ConnectionListener listener);

    byte[] readData(UUID uuid);

    void sendCommand(UUID uuid, byte[] command, boolean indicate);

    void setNotifyListener(NotifyListener listener);

    void enableNotification();
}

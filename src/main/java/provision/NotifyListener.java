/*
 * Each callback gets the characteristic's UUID with the raw notified bytes.
 */
package provision;

import java.util.UUID;

/** Receives the notifications of a BleConnection's characteristics. */
public interface NotifyListener {
    void onReceive(UUID uuid, byte[] data);
}

/*
 * Only onConnecting has an empty default; implementers must handle onPrepared and onDisconnect.
 */
package provision;

/** The state of a BleConnection: connecting, ready for reads and writes (prepared), or gone. */
public interface ConnectionListener {
    default void onConnecting() {
    }

    void onPrepared();

    void onDisconnect();
}

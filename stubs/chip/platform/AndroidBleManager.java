/*
 * Stand-in for the Matter (CHIP) platform's BLE manager (device SDK with a native library, not served): a plain
 * stand-in with no radio; the members the tree overrides answer as with no connection.
 */
package chip.platform;

import android.content.Context;

public class AndroidBleManager {
    public AndroidBleManager(Context context) {
    }

    public boolean onCloseConnection(int connId) {
        return false;
    }

    public int onGetMTU(int connId) {
        return 0;
    }

    public boolean onSendWriteRequest(int connId, byte[] svcId, byte[] charId, byte[] value) {
        return false;
    }

    public boolean onSubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        return false;
    }

    public boolean onUnsubscribeCharacteristic(int connId, byte[] svcId, byte[] charId) {
        return false;
    }
}

/*
 * Sends one command over TCP and blocks the caller until the reply reaches a requested byte count
 * or a timeout passes. connect opens a TcpClient to the stored address, unless an attached
 * LedDeviceConnection is already connected. That client's data feeds onDataReceived, which fills
 * receivedBytes and notifies waitLock once expectedLength is met. sendRequest arms expectedLength,
 * sends, waits on waitLock and copies out the bytes. The static requestLock makes connects and
 * requests run one at a time across all instances. close releases the socket only when it is not
 * the device's own client, then detach drops the references.
 */
package welrerio.device;

import android.os.Build;

import tcp.TcpClient;
import bytes.HexUtil;
import app.util.AppLog;
import app.network.NetworkBinder;

import java.util.ArrayList;

public class LedCommandRequest implements LedDeviceConnection.DataListener {
    /**
     * This is a static lock, so two instances can never send or connect at the same moment.
     */
    static Object requestLock = new Object();
    TcpClient connection;
    /**
     * -1 means no request is waiting. 0 means any reply completes the request. A positive value is
     * the byte count the reply must reach.
     */
    int expectedLength = -1;
    String address;
    private final Object waitLock = new Object();
    ArrayList<Byte> receivedBytes;
    boolean connected;
    private LedDeviceConnection device;

    public LedCommandRequest(String address) {
        this.address = address;
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
        AppLog.logDebug("LEDCommandRequest onReceived:" + length);
        String value = HexUtil.bytesToHex(data);
        AppLog.logDebug("Result received:" + value);

        // Bytes that arrive with no request armed, or after a timeout reset it to -1, are dropped
        // so they cannot mix into the next reply.
        if (this.expectedLength == -1) {
            AppLog.logDebug("update skip");
            return;
        }
        int i = 0;
        synchronized (this.waitLock) {
            if (this.receivedBytes == null) {
                this.receivedBytes = new ArrayList<>();
            }
            while (i < length) {
                byte b = data[i];
                this.receivedBytes.add(b);
                i++;
            }
            // Whole chunks are appended before the check. With expectedLength 4 and chunks of 2
            // and 3 bytes, the size after the second chunk is 5, so the waiter wakes holding 5
            // bytes and -1 makes later chunks get skipped.
            if ((this.receivedBytes != null && this.expectedLength == 0) || (this.receivedBytes != null && this.receivedBytes.size() >= this.expectedLength)) {
                this.expectedLength = -1;
                this.waitLock.notify();
                AppLog.logDebug("update notify");
            }
        }
    }

    public synchronized void close() {
        if (this.connection != null) {
            LedDeviceConnection device = this.device;
            // A connection that is also the device's shared client stays open, since closing it
            // would cut that device's link.
            if (device == null || device.getClient() != this.connection) {
                AppLog.logDebug("-------------close connect");
                this.connection.close();
                this.connection = null;
            }
        }
        detach();
    }

    public boolean connect(int port, int timeout) {
        LedDeviceConnection device = this.device;
        // The device's existing link is reused when it is up, and no socket is created.
        if (device != null && device.isConnected()) {
            return true;
        }
        AppLog.logDebug("-------------connect");
        synchronized (requestLock) {
            this.connection = new TcpClient(this.address, port) {
                @Override
                public void onStatusChanged(int status) {
                    // wake up a pending request when the connection fails
                    if (status == 2) {
                        synchronized (LedCommandRequest.this.waitLock) {
                            if (LedCommandRequest.this.receivedBytes != null) {
                                LedCommandRequest.this.waitLock.notify();
                            }
                        }
                    }
                }

                @Override
                public void onDataReceived(byte[] data, int length) {
                    LedCommandRequest.this.onDataReceived(data, length);
                }
            };
            // On API 23 and later the socket goes to NetworkBinder before connect is called, so
            // the binding is in place when it connects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkBinder.getInstance().bindSocket(this.connection.getSocket());
            }
            boolean success = this.connection.connect();
            // When the connect fails, connection still refers to the unconnected client.
            this.connected = success;
            if (!success) {
                return false;
            }
            return true;
        }
    }

    public void detach() {
        this.connection = null;
        LedDeviceConnection device = this.device;
        if (device != null) {
            device.removeDataListener(this);
        }
    }

    /**
     * connect must have set connection first. waitLock is held from arming through sendData until
     * wait releases it, so a fast reply blocks in onDataReceived until the wait has begun and its
     * notify cannot be lost.
     */
    public byte[] sendRequest(byte[] data, int timeout, int responseLength) throws Exception {
        synchronized (requestLock) {
            synchronized (this.waitLock) {
                this.receivedBytes = null;
                this.expectedLength = responseLength;
                this.connection.sendData(data);
                AppLog.logDebug("---------wait lock:" + data);
                this.waitLock.wait(timeout);
                // Still null after the wait means nothing arrived. Resetting to -1 makes late bytes
                // be ignored. The reply is copied under waitLock, as bytes may still be arriving.
                if (this.receivedBytes == null) {
                    this.expectedLength = -1;
                    StringBuilder sb = new StringBuilder();
                    sb.append("request time out:");
                    sb.append(data);
                    sb.append("!");
                    throw new Exception(sb.toString());
                }
                // receivedBytes can be non-null yet short when the timeout elapses. With
                // responseLength 4 and only 2 bytes in, those 2 bytes are returned and no
                // exception is thrown.
                byte[] result = new byte[this.receivedBytes.size()];
                for (int index = 0; index < this.receivedBytes.size(); index++) {
                    result[index] = this.receivedBytes.get(index).byteValue();
                }
                this.receivedBytes = null;
                this.expectedLength = -1;
                return result;
            }
        }
    }
}

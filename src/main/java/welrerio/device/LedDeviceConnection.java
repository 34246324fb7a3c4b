/*
 * Base class for a device link over TCP port 5577. connect starts a 5-second failure timer, opens
 * the client on a new thread and, once it connects, sends a status poll. Each received chunk goes
 * first to every DataListener. It then builds up until getMinResponseLength is reached and
 * parseState yields a state, which cancels the timer, posts a connected event and restarts a
 * 30-second heartbeat. ConnectionListener events reach the main thread through mainHandler codes 0
 * (connected), 1 (failed) and 3 (lost). Subclasses supply the poll packet, the minimum length and
 * the parser.
 */
package welrerio.device;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import tcp.TcpClient;
import bytes.HexUtil;
import app.network.NetworkBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LedDeviceConnection {

    boolean connected = false;
    TcpClient client;
    /**
     * Access goes through the LedDeviceConnection.class lock in add, remove and dispatch, a lock
     * that all instances share.
     */
    public Set<DataListener> listeners = new HashSet<DataListener>();
    ConnectionListener listener;
    /**
     * This handler runs on the main looper, so listener callbacks run on the UI thread whichever
     * thread posted the message.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    DeviceState state = (DeviceState) message.obj;
                    if (LedDeviceConnection.this.listener != null) {
                        LedDeviceConnection.this.listener.onConnected(LedDeviceConnection.this, state);
                        return;
                    } else {
                        return;
                    }
                }
                case 1: {
                    if (LedDeviceConnection.this.listener != null) {
                        LedDeviceConnection.this.listener.onConnecteFailed(LedDeviceConnection.this);
                        return;
                    }
                    return;
                }
                case 3: {
                    if (LedDeviceConnection.this.listener == null) return;
                    LedDeviceConnection.this.listener.onLostConnect(LedDeviceConnection.this);
                }
            }
        }
    };
    String address = "";
    /**
     * Returned by getPacketLength when deviceInfo or its module type is null.
     */
    int defaultSize;
    Timer timeoutTimer;
    Timer heartbeatTimer;
    Object responseLock = new Object();
    /**
     * Set on any received data and read after each heartbeat wait. missedHeartbeats is reset to 0
     * at the same point.
     */
    boolean responseReceived = false;
    int missedHeartbeats = 0;

    /**
     * When true, a heartbeat that gets no reply neither closes the client nor posts a lost event.
     */
    public boolean suppressLostNotify = false;
    BaseDeviceInfo deviceInfo;

    public LedDeviceConnection(String host, BaseDeviceInfo info) {
        this.deviceInfo = info;
        this.address = host;
    }

    private void runHeartbeat() {
        waitForHeartbeatAck();
    }

    /**
     * Reached both from the connect timeout and from client status 2. Clearing timeoutTimer here
     * stops the timeout from firing again after the client has reported a failure.
     */
    private synchronized void notifyConnectFailed() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        disconnectClient();
        Message message = mainHandler.obtainMessage(1);
        mainHandler.sendMessage(message);
    }

    private synchronized void notifyLostConnect() {
        disconnectClient();
        Message message = mainHandler.obtainMessage(3);
        mainHandler.sendMessage(message);
    }

    public void connect() {
        // The timer is a daemon, so its thread does not keep the process alive. If no state is
        // parsed within 5000 ms, the link is closed and reported as failed.
        timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LedDeviceConnection.this.notifyConnectFailed();
            }
        }, 5000);

        client = new TcpClient(address, 5577) {

            // Holds the bytes of the reply being built up. It is null between packets.
            ArrayList<Byte> buffer;

            @Override
            public void onStatusChanged(int status) {
                // Status 1 is reported as a lost connection (code 3) and status 2 as a failed
                // connect. Status 3 marks the link connected and sends the first poll, whose
                // parsed reply completes connect.
                switch (status) {
                    case 1:
                        LedDeviceConnection.this.connected = false;
                        LedDeviceConnection.this.disconnectClient();
                        Message message = mainHandler.obtainMessage(3);
                        mainHandler.sendMessage(message);
                        break;

                    case 2:
                        LedDeviceConnection.this.connected = false;
                        LedDeviceConnection.this.notifyConnectFailed();
                        break;
                    case 3:
                        LedDeviceConnection.this.connected = true;
                        sendStatusRequest();
                        break;
                }
            }

            @Override
            public void onDataReceived(byte[] data, int length) {
                // Listeners see each raw chunk before any buffering, which lets request objects
                // read replies on this shared link.
                synchronized (LedDeviceConnection.class) {
                    for (DataListener listener : listeners) {
                        listener.onDataReceived(data, length);
                    }

                }
                AppLog.logDebug("LEDControllerClient onReceived:" + length + HexUtil.bytesToHex(data));
                // Any incoming data counts as a heartbeat reply.
                LedDeviceConnection.this.responseReceived = true;
                LedDeviceConnection.this.missedHeartbeats = 0;
                if (this.buffer == null) {
                    this.buffer = new ArrayList<>();
                }
                for (int i = 0; i < length; i++) {
                    this.buffer.add(data[i]);
                }
                // With a minimum of 20 and chunks of 12 and 10 bytes, all 22 bytes are parsed
                // after the second chunk. The buffer is cleared even when parseState returns null,
                // so those bytes are discarded.
                if (this.buffer != null && this.buffer.size() >= getMinResponseLength()) {
                    byte[] packet = new byte[this.buffer.size()];
                    for (int i = 0; i < packet.length; i++) {
                        packet[i] = this.buffer.get(i);
                    }

                    DeviceState state = parseState(packet);
                    if (state != null) {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        Message message = mainHandler.obtainMessage(0);
                        message.obj = state;
                        mainHandler.sendMessage(message);
                        // Each parsed state restarts the heartbeat, putting the next beat another
                        // 30 seconds away.
                        startHeartbeat();
                    }
                    this.buffer = null;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkBinder.getInstance().bindSocket(this.client.getSocket());
        }
        // The client connects off the calling thread, so the outcome arrives only through
        // onStatusChanged or the timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LedDeviceConnection.this.client.connect();
            }

        }).start();
    }

    /**
     * Unlike sendPacket, this sends without checking the connected flag.
     */
    public void sendStatusRequest() {
        byte[] pack = buildPollPacket();
        client.sendData(pack);
    }

    /**
     * 开始心跳
     */

    public synchronized void startHeartbeat() {
        // Any earlier timer is cancelled first, so one heartbeat runs at a time. The first beat
        // comes after 30 s and then every 30 s, and the task stops itself once connected is false.
        stopHeartbeat();

        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!LedDeviceConnection.this.connected) {
                    LedDeviceConnection.this.stopHeartbeat();
                } else {
                    LedDeviceConnection.this.runHeartbeat();
                }
            }
        }, 30000, 30000);
    }

    public void addDataListener(DataListener listener) {
        synchronized (LedDeviceConnection.class) {
            listeners.add(listener);
        }
    }

    /**
     * Sends up to 3 polls and checks responseReceived after each 2-second wait. If none of the
     * three is answered, roughly 6 seconds in all, the link is closed and reported lost unless
     * suppressLostNotify is set. An interrupt only moves on to the check.
     */
    public void waitForHeartbeatAck() {
        synchronized (responseLock) {
            responseReceived = false;

            for (int i = 0; i < 3; i++) {
                byte[] pack = buildPollPacket();
                client.sendData(pack);

                try {
                    responseLock.wait(2000);
                } catch (InterruptedException e) {
                }

                if (responseReceived) {
                    break;
                }
            }

            if (!responseReceived && !suppressLostNotify) {
                notifyLostConnect();
            }
        }
    }

    public void disconnectClient() {
        // A closed client is no connection, whoever closes it (timeout, heartbeat, caller).
        this.connected = false;
        // The heartbeat is stopped before the close, so no further beat polls this client.
        LedDeviceConnection.this.stopHeartbeat();
        this.client.close();
    }

    public BaseDeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public TcpClient getClient() {
        return this.client;
    }

    protected abstract byte[] buildPollPacket();

    public boolean isConnected() {
        return this.connected;
    }


    public ConnectionListener getListener() {
        return this.listener;
    }

    /**
     * Uses the module type's packet length when there is one, and defaultSize otherwise.
     */
    public int getPacketLength() {
        if (this.deviceInfo == null || this.deviceInfo.getModuleType() == null) {
            return this.defaultSize;
        }
        return this.deviceInfo.getModuleType().packetLength;
    }

    protected abstract int getMinResponseLength();

    protected abstract DeviceState parseState(byte[] data);

    public String getAddress() {
        return this.address;
    }

    /**
     * Returns false if the listener was not registered.
     */
    public boolean removeDataListener(DataListener listener) {
        synchronized (LedDeviceConnection.class) {
            return listeners.remove(listener);
        }
    }

    /**
     * A packet sent while not connected is dropped silently.
     */
    public void sendPacket(byte[] packet) {
        if (connected) {
            client.sendData(packet);
        }
    }


    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Shares the instance lock with startHeartbeat, so cancelling and replacing the timer never
     * interleave.
     */
    public synchronized void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * The method names are used by implementers as they stand.
     */
    public interface ConnectionListener {
        void onConnected(LedDeviceConnection connection, DeviceState deviceState);

        void onConnecteFailed(LedDeviceConnection connection);

        void onLostConnect(LedDeviceConnection connection);

        void onReceiveDeviceResponse(LedDeviceConnection connection, byte[] data, int port);

        void onReceiveDeviceState(LedDeviceConnection connection, DeviceState deviceState);
    }

    public interface DataListener {
        void onDataReceived(byte[] data, int length);
    }

}

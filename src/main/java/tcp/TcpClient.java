/*
 * Wraps one socket for a single connection: connect blocks up to five seconds and then starts a
 * daemon reader. The reader passes a copy of each chunk to onDataReceived until the stream ends.
 * Status callbacks report the outcome, and close marks the end as intended so the reader stays
 * quiet.
 */
package tcp;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * One TCP connection. connect() blocks; received bytes and status changes arrive on a reader
 * thread. Status: 1 connection lost, 2 connect failed, 3 connected.
 */
public abstract class TcpClient {
    private final String host;
    private final int port;
    /**
     * Created once and never replaced, so an instance connects at most once; reconnecting takes a
     * new TcpClient.
     */
    private final Socket socket = new Socket();
    private OutputStream output;
    private volatile boolean closed = false;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean connect() {
        InputStream input;
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            output = socket.getOutputStream();
            input = socket.getInputStream();
        } catch (IOException e) {
            Log.i("TcpClient", "connect " + host + ":" + port + " failed: " + e);
            onStatusChanged(2);
            return false;
        }
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int length;
                // read returns -1 at end of stream, which ends the loop; a socket closed locally
                // throws instead.
                while ((length = input.read(buffer)) > 0) {
                    onDataReceived(Arrays.copyOf(buffer, length), length);
                }
            } catch (IOException e) {
                Log.i("TcpClient", "read " + host + " ended: " + e);
            }
            // Only an unexpected end reports status 1; after close the reader exits without a
            // callback.
            if (!closed) {
                onStatusChanged(1);
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The reader starts first, so data can reach onDataReceived before status 3 is reported.
        onStatusChanged(3);
        return true;
    }

    /**
     * Failures, including a call before a successful connect, are only logged; the caller gets no
     * signal.
     */
    public void sendData(byte[] data) {
        try {
            output.write(data);
            output.flush();
        } catch (Exception e) {
            Log.i("TcpClient", "send to " + host + " failed: " + e);
        }
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            Log.i("TcpClient", "close " + host + ": " + e);
        }
    }

    public abstract void onStatusChanged(int status);

    public abstract void onDataReceived(byte[] data, int length);
}

/*
 * Uses one datagram socket in two ways. The port constructor binds at once for listening through
 * startReceiving and the listener. The module constructor binds nothing until open picks a free
 * local port. sendAndReceive and receive serve request-and-reply exchanges with a timeout, and
 * close ends either mode. On the module form, open must come before any send or receive.
 */
package udp;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP socket on a local port: sends text datagrams and hands every received datagram to the
 * listener from a reader thread. Made for one module (new UdpClient(ip)), it also asks and waits
 * for the module's answer on port 48899.
 */
public class UdpClient {
    private DatagramSocket socket;
    private ReceiveListener receiveListener;
    /**
     * Set only by the module constructor; it is the host sendAndReceive writes to.
     */
    private String moduleIp;

    public interface ReceiveListener {
        void onReceive(byte[] receiveData);
    }

    public UdpClient(int localPort) throws SocketException {
        socket = new DatagramSocket(localPort);
        socket.setBroadcast(true);
    }

    public UdpClient(String moduleIp) {
        this.moduleIp = moduleIp;
    }

    public boolean open() {
        try {
            // Replaces the socket reference with a new one on a free local port each time it is
            // called.
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /** The module's answer to text, or null when none comes within timeout ms. */
    public String sendAndReceive(String text, int timeout) throws IOException {
        send(text, moduleIp, 48899);
        return receive(timeout);
    }

    /** The next datagram's text, or null when none comes within timeout ms. */
    public String receive(int timeout) throws IOException {
        // Milliseconds; a timeout of 0 would block until a datagram arrives.
        socket.setSoTimeout(timeout);
        byte[] buffer = new byte[1024];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Datagrams longer than 1024 bytes are cut to fit; only the received length is decoded,
        // with the platform default charset.
        return new String(packet.getData(), 0, packet.getLength());
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void setReceiveListener(ReceiveListener listener) {
        this.receiveListener = listener;
    }

    public void startReceiving() {
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            // The loop ends once close makes receive throw; the listener is read afresh each
            // round, so it can be swapped while the reader runs.
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                ReceiveListener listener = receiveListener;
                if (listener != null) {
                    // Copied because the buffer is reused for the next datagram.
                    listener.onReceive(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String text, String host, int port) throws IOException {
        // Encoded with the platform default charset.
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}

package udp;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * A UDP socket on a local port: sends text datagrams and hands every received datagram to the
 * listener from a reader thread.
 */
public class UdpClient {
    private final DatagramSocket socket;
    private ReceiveListener receiveListener;

    public interface ReceiveListener {
        void onReceive(byte[] receiveData);
    }

    public UdpClient(int localPort) throws SocketException {
        socket = new DatagramSocket(localPort);
        socket.setBroadcast(true);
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
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    break;
                }
                ReceiveListener listener = receiveListener;
                if (listener != null) {
                    listener.onReceive(Arrays.copyOf(packet.getData(), packet.getLength()));
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void send(String text, String host, int port) throws IOException {
        byte[] data = text.getBytes();
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
    }

    public void close() {
        socket.close();
    }
}

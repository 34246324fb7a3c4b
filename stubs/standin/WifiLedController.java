/*
 * Stand-in for a Wi-Fi LED controller (an HF-LPB100-family module) on the LAN: a plain device on
 * its own address (a loopback one such as 127.0.0.2), answering from its own state.
 * UDP 48899: the probe "HF-A11ASSISTHREAD" gets "ip,mac,model"; AT commands set it up (see answerUdp).
 * TCP 5577: the status query 81 8A 8B 96 gets the 14-byte status 81 .., EA 81 8A 8B the newer status EA 81 ..;
 * 71 23/24 .. turns it on/off; 31 r g b w .. sets the colour. Framed packets (B0 B1 B2 B3 00 01,
 * type, sequence, length, payload, checksum) carry the same payloads, and replies to them come
 * framed (B0 B1 B2 B3 00 02 ..).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Binds UDP 48899 and TCP 5577 on the given address and serves them on daemon threads, with one
 * more thread for each accepted TCP connection. Each connection buffers what it reads and hands it
 * to handle until handle needs more bytes, so commands split over reads or packed into one read
 * are both parsed. An unframed message counts as 8 bytes when it starts with 31 and as 4
 * otherwise. apply and answerUdp change state under the object's lock, and the status builders
 * read it under the same lock. close ends both server loops through the IOException their blocked
 * calls then throw.
 */
public class WifiLedController implements Closeable {
    public final String ip;
    public final String mac;
    public final String model;
    public final int productType;

    public volatile boolean on = true;
    public volatile int red = 0xFF, green = 0xFF, blue = 0xFF, white = 0;
    public volatile int mode = 0x61;
    public volatile boolean hasSubDevice;
    public final String firmware = "33_05_20240101";
    public volatile String routerSsid;
    public volatile String routerAuth;
    public volatile String routerPassword;

    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public WifiLedController(String ip, String mac, String model, int productType) throws IOException {
        this.ip = ip;
        this.mac = mac;
        this.model = model;
        this.productType = productType;
        InetAddress address = InetAddress.getByName(ip);
        udp = new DatagramSocket(new InetSocketAddress(address, 48899));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, 5577));
        start(this::serveUdp);
        start(this::acceptTcp);
    }

    private static void start(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveUdp() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength());
                String reply = answerUdp(text);
                if (reply != null) {
                    byte[] bytes = reply.getBytes();
                    udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The probe gets "ip,mac,model"; on its access point the module takes AT commands: the router
     * name (AT+WSSSID=) and security and password (AT+WSKEY=auth,encryption,key) are kept, its MAC
     * (AT+WSMAC) and firmware (AT+LVER, AT+VER) read, AT+MESHCFG tells whether it has sub-devices; any
     * other AT command is taken ("+ok"), AT+Z (restart) is not answered.
     */
    private synchronized String answerUdp(String text) {
        if (text.equals("HF-A11ASSISTHREAD")) {
            return ip + "," + mac + "," + model;
        }
        if (!text.startsWith("AT+") || text.startsWith("AT+Z")) {
            return null;
        }
        String command = text.trim();
        if (command.startsWith("AT+WSSSID=")) {
            routerSsid = command.substring("AT+WSSSID=".length());
        } else if (command.startsWith("AT+WSKEY=")) {
            String[] parts = command.substring("AT+WSKEY=".length()).split(",", 3);
            routerAuth = parts[0];
            routerPassword = parts.length > 2 ? parts[2] : "";
        } else if (command.equals("AT+WSMAC")) {
            return "+ok=" + mac + "\r\n\r\n";
        } else if (command.equals("AT+LVER") || command.equals("AT+VER")) {
            return "+ok=" + firmware + "\r\n\r\n";
        } else if (command.equals("AT+MESHCFG")) {
            return "+ok={\"hasSubDevice\":" + (hasSubDevice ? 1 : 0) + "}\r\n\r\n";
        }
        return "+ok\r\n\r\n";
    }

    private void acceptTcp() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> serveTcp(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket) {
            InputStream input = s.getInputStream();
            OutputStream output = s.getOutputStream();
            byte[] pending = new byte[0];
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                pending = concat(pending, Arrays.copyOf(buffer, length));
                int used;
                while (pending.length > 0 && (used = handle(pending, output)) > 0) {
                    pending = Arrays.copyOfRange(pending, used, pending.length);
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** Handles the first whole message in data; returns the bytes it took, 0 when more are needed. */
    private int handle(byte[] data, OutputStream output) throws IOException {
        if ((data[0] & 0xFF) == 0xB0) {
            if (data.length < 11) {
                return 0;
            }
            int total = 10 + ((data[8] & 0xFF) << 8 | (data[9] & 0xFF)) + 1;
            if (data.length < total) {
                return 0;
            }
            byte[] reply = apply(Arrays.copyOfRange(data, 10, total - 1));
            if (reply != null) {
                byte[] frame = concat(new byte[]{(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, 0, 2, data[6], data[7],
                        (byte) (reply.length >> 8), (byte) reply.length}, reply);
                output.write(concat(frame, new byte[]{checksum(frame, frame.length)}));
            }
            return total;
        }
        int size = (data[0] & 0xFF) == 0x31 ? 8 : 4;
        if (data.length < size) {
            return 0;
        }
        byte[] reply = apply(Arrays.copyOf(data, size));
        if (reply != null) {
            output.write(reply);
        }
        return size;
    }

    /** Applies one command to the state; returns the status for a query, else null. */
    private synchronized byte[] apply(byte[] command) {
        int opcode = command[0] & 0xFF;
        if (opcode == 0x81 || opcode == 0xEA) {
            return opcode == 0x81 ? status() : status2();
        }
        if (opcode == 0x71 && command.length > 1) {
            on = command[1] == 0x23;
        } else if (opcode == 0x31 && command.length > 4) {
            red = command[1] & 0xFF;
            green = command[2] & 0xFF;
            blue = command[3] & 0xFF;
            white = command[4] & 0xFF;
        }
        return null;
    }

    /** 81, product type, 23 on / 24 off, led type, flags, effect, r, g, b, w, mode, brightness, ctrl, checksum. */
    public synchronized byte[] status() {
        byte[] status = {(byte) 0x81, (byte) productType, (byte) (on ? 0x23 : 0x24), 0x01, 0, 0x61,
                (byte) red, (byte) green, (byte) blue, (byte) white, (byte) mode, (byte) 0xFF, 0x0F, 0};
        status[13] = checksum(status, 13);
        return status;
    }

    /** EA 81, led type, product type (2 bytes), mode, 23 on / 24 off, r, g, b, w, brightness. */
    public synchronized byte[] status2() {
        return new byte[]{(byte) 0xEA, (byte) 0x81, 0x01, (byte) (productType >> 8), (byte) productType, (byte) mode,
                (byte) (on ? 0x23 : 0x24), (byte) red, (byte) green, (byte) blue, (byte) white, (byte) 0xFF};
    }

    private static byte checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    @Override
    public void close() throws IOException {
        udp.close();
        tcp.close();
    }
}

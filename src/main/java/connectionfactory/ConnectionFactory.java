/*
 * Builds the LED device connection for one IP. createConnection chooses the subclass, and each
 * nested class supplies the hooks that its base class calls: the poll packet and minimum reply
 * size for the legacy path, and frame building and state parsing for the framed path.
 */
package connectionfactory;

import app.util.PacketCodec;
import com.welrerio.magichome2.server.devicemanager.wifi.bean.WifiDeviceBean;
import com.welrerio.wifi.Device.ModuleType.BaseModuleType;
import com.welrerio.wifi.Device.DeviceState;
import device.protocol.DeviceProtocol;
import welrerio.device.LedDeviceConnection;
import welrerio.device.LedProtocolDevice;

/**
 * Picks the LAN protocol by the module's version: framed packets from version 11 on, the plain
 * 14-byte status protocol before that.
 */
public class ConnectionFactory {

    public static LedDeviceConnection createConnection(String ip, WifiDeviceBean deviceInfo) {
        BaseModuleType moduleType = deviceInfo.getModuleType();
        // A null module type falls back to the legacy path. For example, version 10 gives
        // LegacyConnection and version 11 gives FramedConnection.
        if (moduleType != null && moduleType.version >= 11) {
            return new FramedConnection(ip, deviceInfo);
        }
        return new LegacyConnection(ip, deviceInfo);
    }

    static class LegacyConnection extends LedDeviceConnection {
        LegacyConnection(String host, WifiDeviceBean info) {
            super(host, info);
        }

        @Override
        protected byte[] buildPollPacket() {
            return DeviceProtocol.buildStatusRequest();
        }

        @Override
        protected int getMinResponseLength() {
            // Uses the packet length the base class reports as the smallest reply it accepts.
            return getPacketLength();
        }

        @Override
        protected DeviceState parseState(byte[] data) {
            return DeviceProtocol.DeviceStateParser.parseState(data, false);
        }
    }

    /**
     * A reply frame whose payload is a state reports the state; any other payload goes to the
     * listener as a device response.
     */
    static class FramedConnection extends LedProtocolDevice {
        FramedConnection(String host, WifiDeviceBean info) {
            super(host, info);
        }

        @Override
        protected byte[] buildFrame(byte[] payload, int sequence) {
            // Wraps each payload with the sequence number handed in by the base class.
            return PacketCodec.build(payload, sequence);
        }

        @Override
        protected DeviceState parseState(byte[] data) {
            FrameBuffer frame = new FrameBuffer(data);
            // A partial or malformed frame returns null without posting anything to the listener.
            if (!frame.hasFullHeader() || !frame.isValidFrame() || !frame.isFrameComplete()) {
                return null;
            }
            // Only the payload, stripped of the frame, goes to the state parser and to
            // postResponse.
            byte[] payload = PacketCodec.extractPayload(frame.getData());
            DeviceState state = DeviceProtocol.DeviceStateParser.parseState(payload, false);
            if (state == null) {
                // The whole payload is forwarded, and null is still returned, so no state comes
                // out of a response frame.
                postResponse(payload, payload.length);
            }
            return state;
        }
    }
}

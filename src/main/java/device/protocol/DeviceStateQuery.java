/*
 * Connects to a host on port 5577, sends one status request and wraps either the parsed
 * DeviceState or an error message in a Result. queryState picks the framing from the module's
 * version. Version 11 or higher goes to queryStateSecure, which wraps the request with PacketCodec
 * and unwraps the reply through a FrameBuffer. Lower versions send the bare DeviceProtocol
 * request. Both paths close the connection in a finally block.
 */
package device.protocol;

import com.welrerio.wifi.Device.DeviceState;

import app.util.PacketCodec;
import common.Result;
import com.welrerio.wifi.Device.ModuleType.BaseModuleType;
import welrerio.device.LedProtocolDevice;
import welrerio.device.LedCommandRequest;

public class DeviceStateQuery {

    /**
     * A frame counter shared by every secure query in the process. It advances after each send and
     * wraps within byte range, so 127 + 1 becomes -128.
     */
    private static byte sequence;

    public static Result<DeviceState> queryState(String moduleName, String host, int timeout) {
        // The version registered for the module name decides the framing. 11 is the first version
        // that uses the framed exchange.
        int version = BaseModuleType.forName(moduleName).version;
        if (version >= 11) {
            return queryStateSecure(host, version, timeout);
        }
        return queryStateLegacy(host, timeout);
    }

    public static Result<DeviceState> queryStateLegacy(String host, int timeout) {
        Result<DeviceState> result = new Result();
        LedCommandRequest deviceInstance = new LedCommandRequest(host);
        try {
            // A failed connect produces an error Result rather than an exception.
            if (deviceInstance.connect(5577, timeout)) {
                // The 14 matches the minimum legacy frame length that parseState requires.
                byte[] reply = deviceInstance.sendRequest(DeviceProtocol.buildStatusRequest(), timeout, 14);
                DeviceState state = DeviceProtocol.DeviceStateParser.parseState(reply, false);
                // A null from the parser means a bad header, length or checksum, and it is
                // reported as "Response empty".
                if (state == null) {
                    result.setError("Response empty");
                    return result;
                }
                result.setData(state);
            } else {
                result.setError("Connection failed!");
            }
        } catch (Exception e) {
            // The exception's message becomes the error text and may itself be null.
            result.setError(e.getMessage());
        } finally {
            // Runs on every exit, including the early return for an empty response.
            deviceInstance.close();
        }

        return result;
    }

    public static Result<DeviceState> queryStateSecure(String host, int version, int timeout) {
        Result<DeviceState> result = new Result();
        LedCommandRequest deviceInstance = new LedCommandRequest(host);
        try {
            if (deviceInstance.connect(5577, timeout)) {
                // The fixed header bytes, the current sequence and the value 2 are packed into one
                // frame.
                byte[] reply = deviceInstance.sendRequest(PacketCodec.build(DeviceProtocol.getHeaderBytes(), sequence, (byte) 2), timeout, 14);
                // The counter advances only after sendRequest returns. If sendRequest throws, the
                // next query reuses the same value.
                sequence = (byte) (sequence + 1);
                LedProtocolDevice.FrameBuffer frameBuffer = new LedProtocolDevice.FrameBuffer(reply);
                // An incomplete or malformed frame makes this method return null itself instead of
                // a Result with an error, so callers of queryState can receive either.
                if (!frameBuffer.hasFullHeader() || !frameBuffer.isValidFrame() || !frameBuffer.isFrameComplete()) {
                    return null;
                }
                // Only the payload inside the frame reaches parseState, which then applies the
                // same header, length and checksum rules.
                DeviceState state = DeviceProtocol.DeviceStateParser.parseState(PacketCodec.extractPayload(frameBuffer.getData()), false);
                if (state == null) {
                    result.setError("Response empty");
                    return result;
                }
                result.setData(state);
            } else {
                result.setError("Connection failed!");
            }
        } catch (Exception e) {
            result.setError(e.getMessage());
        } finally {
            deviceInstance.close();
        }

        return result;
    }
}

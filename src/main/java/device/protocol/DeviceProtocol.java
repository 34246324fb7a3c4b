/*
 * Builds and checks the byte frames of a device status exchange. checksum sums bytes modulo 256,
 * and buildStatusRequest puts that sum after a three-byte command. DeviceStateParser turns a reply
 * into a DeviceState: frames that DeviceState2 recognises are passed to it whole, and all others
 * are decoded here from a fixed 14-byte layout.
 */
package device.protocol;

import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2;

public class DeviceProtocol {

    /**
     * Adds the first length bytes as unsigned values and keeps only the low eight bits. For
     * example, 0xF0 + 0x20 = 0x110, which gives 0x10. An array shorter than length returns 0
     * instead of throwing.
     */
    public static byte checksum(byte[] data, int length) {
        if (data.length < length) return (byte) 0;
        int checksum = 0;
        for (int j = 0; j < length; j++) {
            // Masking with 0xFF stops bytes at or above 0x80 from being added as negative numbers.
            checksum += data[j] & 0xFF;
        }
        // The cast drops everything above the low byte, so overflow of the sum is intended.
        return (byte) checksum;
    }

    public static byte[] getHeaderBytes() {
        return new byte[]{(byte) 0xEA, (byte) 0x81, (byte) 0x8A, (byte) 0x8B};
    }

    public static byte[] buildStatusRequest() {
        byte[] statusRequest = {(byte) 0x81, (byte) 0x8A, (byte) 0x8B, 0};
        // The last slot gets the checksum of the bytes before it, so the checksum never counts
        // itself.
        statusRequest[statusRequest.length - 1] = checksum(statusRequest, statusRequest.length - 1);
        return statusRequest;
    }

    public static class DeviceStateParser {
        public static DeviceState parseState(byte[] stateData, boolean remote) {
            // Frames with the DeviceState2 header skip every check below and are tagged only with
            // whether the request was remote.
            if (DeviceState2.hasHeader(stateData)) {
                DeviceState.StateDataFromType stateDataFromType = remote ? DeviceState.StateDataFromType.RemoteRequest: DeviceState.StateDataFromType.LocalRequest;
                return new DeviceState2(stateDataFromType, stateData);
            }

            // This is computed before the length test. For arrays shorter than 13 bytes it returns
            // 0, and the test below rejects those arrays anyway.
            byte checksum = DeviceProtocol.checksum(stateData, 13);
            // Accepts only frames of at least 14 bytes that start with 0x81 and whose byte 13
            // equals the sum of bytes 0 to 12. Anything else falls through to null.
            if (stateData.length >= 14 && stateData[0] == (byte) 0x81 && stateData[13] == checksum) {
                DeviceState deviceState = remote ?
                        new DeviceState(DeviceState.StateDataFromType.RemoteRequest) :
                        new DeviceState(DeviceState.StateDataFromType.LocalRequest);

                deviceState.setStateData(stateData);
                // Length and mode are read as unsigned values. The other fields keep the raw
                // signed byte.
                deviceState.setLength(stateData[1] & 0xFF);
                // Power counts as on only when byte 2 is exactly 0x23. Every other value means
                // off.
                deviceState.setOn(stateData[2] == (byte) 0x23);
                deviceState.ledType = stateData[3];
                deviceState.cmdFlag = stateData[4];
                deviceState.effect = stateData[5];

                deviceState.red = stateData[6];
                deviceState.green = stateData[7];
                deviceState.blue = stateData[8];
                deviceState.whiteLevel = stateData[9];

                deviceState.setMode(stateData[10] & 0xFF);
                deviceState.brightness = stateData[11];
                deviceState.ctrlFlag = stateData[12];
                return deviceState;
            }
            // Null marks an unusable reply, and callers must test for it.
            return null;
        }
    }
}

/*
 * Adds a framed protocol on top of the TCP link. Polls and outgoing payloads are wrapped in frames
 * stamped with a sequence byte that the whole process shares. Responses and states are posted to
 * the main thread for the ConnectionListener. FrameBuffer builds up bytes and reads a frame's
 * length from header bytes 8 and 9. A minimum response length of 0 hands every received chunk
 * straight to the subclass's parseState.
 */
package welrerio.device;

import android.os.Handler;
import android.os.Looper;

import app.util.PacketCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import device.protocol.DeviceProtocol;

public abstract class LedProtocolDevice extends LedDeviceConnection {

    /**
     * This counter is shared by every instance. It wraps from 127 to -128.
     */
    private static byte sequenceNumber = 0;

    /**
     * Cleared on disconnect along with any queued posts.
     */
    protected boolean responsePending = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    public LedProtocolDevice(String deviceAddress, BaseDeviceInfo info) {
        super(deviceAddress, info);
    }


    public static class FrameBuffer {
        private byte[] data;

        public FrameBuffer(byte[] data) {
            this.data = data;
        }

        public void append(byte[] bytes) {
            byte[] newData = new byte[data.length + bytes.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(bytes, 0, newData, data.length, bytes.length);
            data = newData;
        }

        public boolean hasFullHeader() {
            // More than 10 bytes guarantees that indices 8 and 9 exist for getFrameLength.
            return data.length > 10;
        }

        public byte getLastByte() {
            // Valid only once isFrameComplete is true, or the index can run past the end of data.
            return data[getFrameLength() - 1];
        }

        public int getFrameLength() {
            // 10 header bytes, a big-endian length in bytes 8 and 9, and one trailing byte. With
            // 0x01 and 0x02 this gives 10 + 256 + 2 + 1 = 269, and & 0xFF makes 0x80 count as 128
            // rather than -128.
            return 10 + (data[8] & 0xFF) * 256 + (data[9] & 0xFF) + 1;
        }

        public byte[] getData() {
            return data;
        }

        public int getCommand() {
            // The signed byte is widened, so 0x90 comes back as -112.
            return data[7];
        }

        public boolean isFrameComplete() {
            return data.length >= getFrameLength();
        }

        public boolean isValidFrame() {
            return PacketCodec.isReplyFrame(data) || PacketCodec.isCommandFrame(data);
        }
    }

    private void dispatchResponse(byte[] data, int length) {
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onReceiveDeviceResponse(this, data, length);
        }
    }

    private void dispatchState(DeviceState state) {
        ConnectionListener listener = getListener();
        if (listener != null) {
            listener.onReceiveDeviceState(this, state);
        }
    }

    protected static byte nextSequence() {
        synchronized (LedProtocolDevice.class) {
            // The post-increment returns the value before the increment, so the first call yields
            // 0.
            return sequenceNumber++;
        }
    }

    protected void postResponse(byte[] data, int length) {
        // Posted to the main looper. disconnectClient drops any post that has not run yet.
        handler.post(() -> dispatchResponse(data, length));
    }

    protected void postState(DeviceState state) {
        handler.post(() -> dispatchState(state));
    }

    protected abstract byte[] buildFrame(byte[] payload, int sequence);

    @Override
    public void disconnectClient() {
        // Queued responses and states are discarded, so none reach the listener after the link
        // closes.
        handler.removeCallbacksAndMessages(null);
        responsePending = false;
        super.disconnectClient();
    }

    @Override
    protected byte[] buildPollPacket() {
        byte[] payload = DeviceProtocol.buildStatusRequest();
        return PacketCodec.build(payload, nextSequence());
    }

    @Override
    protected int getMinResponseLength() {
        // A buffer size is never below 0, so the base class parses every chunk as soon as it
        // arrives, without building up.
        return 0;
    }

    @Override
    public void sendPacket(byte[] payload) {
        // A sequence number is used up even when the base sendPacket drops the frame because the
        // link is down.
        byte[] frame = buildFrame(payload, nextSequence());
        super.sendPacket(frame);
    }
}

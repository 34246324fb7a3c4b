/*
 * Checks that AndroidTouchProcessor turns one finger-down MotionEvent into one pointer record for
 * the engine. CapturingRenderer stands in for the engine by keeping the buffer and byte count
 * passed to dispatchPointerDataPacket. The test then reads the record's fields at fixed byte
 * offsets.
 */
package io.flutter.embedding.android;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidTouchProcessorTest {

    /** Plays the engine: keeps the packet the processor dispatches. */
    static final class CapturingRenderer extends FlutterRenderer {
        ByteBuffer packet;
        int length;

        @Override
        public void dispatchPointerDataPacket(ByteBuffer buffer, int position) {
            // The asserts use absolute little-endian reads on a duplicate, so the processor's
            // buffer keeps its own position and order.
            packet = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            // position is the number of bytes written into the packet.
            length = position;
        }
    }

    @Test
    public void aTouchDownBecomesOnePointerRecordWithItsPositionAndKind() {
        CapturingRenderer renderer = new CapturingRenderer();
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.id = 0;
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = 12.5f;
        at.y = 30f;
        // downTime 100 and eventTime 1500 differ, so the time check shows which one is used.
        MotionEvent down = MotionEvent.obtain(100, 1500, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at},
                0, 0, 1f, 1f, 0, 0, 0, 0);

        new AndroidTouchProcessor(renderer, false).onTouchEvent(down);

        // 288 bytes is one record of 36 eight-byte fields, so exactly one pointer was written.
        assertEquals(288, renderer.length);
        // Fields are 8 bytes wide, so offset 8 is field 1, 16 is field 2, 24 is field 3, 56 is
        // field 7 and 64 is field 8.
        ByteBuffer p = renderer.packet;
        assertEquals(1500 * 1000L, p.getLong(8));   // time stamp in microseconds
        assertEquals(4, p.getLong(16));             // change: down
        assertEquals(0, p.getLong(24));             // kind: touch
        assertEquals(12.5, p.getDouble(56), 0);     // physical x
        assertEquals(30.0, p.getDouble(64), 0);     // physical y
    }
}

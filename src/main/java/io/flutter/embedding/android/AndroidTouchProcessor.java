/*
 * Converts Android motion events into a little-endian byte packet of fixed-size pointer records
 * and passes the written length to FlutterRenderer. Each public entry point maps the action to a
 * pointer change, chooses which pointer indices to encode, and calls addPointerForIndex once for
 * each of them. Each call writes 36 eight-byte fields, or nothing when the change is unmapped or
 * has no pan counterpart. Mouse pans carry state across calls through ongoingPans: a button-less
 * mouse down records a start point, later events for that pointer id are re-encoded as pan changes
 * relative to it, and the end change removes the entry.
 */
package io.flutter.embedding.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/** Encodes {@link MotionEvent}s as pointer data packets and hands them to {@link FlutterRenderer}. */
public class AndroidTouchProcessor {
    // Location where a pan started, keyed by pointer id.
    private final Map<Integer, float[]> ongoingPans = new HashMap<>();
    /**
     * Receives every packet; dispatchPointerDataPacket is the only output of this class.
     */
    private final FlutterRenderer renderer;
    // Source of the converted event ids.
    private final MotionEventTracker motionEventTracker;
    // Whether event ids are converted through the tracker.
    private final boolean trackMotionEvents;

    // Cached scroll factor resolved from the theme.
    private int cachedVerticalScrollFactor;

    /**
     * The shared tracker is fetched even when tracking is off; only the trackMotionEvents flag
     * decides whether it is used.
     */
    public AndroidTouchProcessor(FlutterRenderer renderer, boolean trackMotionEvents) {
        this.renderer = renderer;
        motionEventTracker = MotionEventTracker.getInstance();
        // When this is false, the first field of every record is 0.
        this.trackMotionEvents = trackMotionEvents;
    }

    // Identity transform used when no transform is given.
    private static final Matrix IDENTITY_TRANSFORM = new Matrix();

    // Encodes one pointer without a context.
    private void addPointerForIndex(MotionEvent event, int pointerIndex, int pointerChange, int signalKind, Matrix transformMatrix, ByteBuffer packet) {
        // Passes no context, so wheel scrolling uses the fixed factor of 48.
        addPointerForIndex(event, pointerIndex, pointerChange, signalKind, transformMatrix, packet, null);
    }

    // Writes the fields of one pointer into the packet.
    private void addPointerForIndex(MotionEvent event, int pointerIndex, int pointerChange, int signalKind, Matrix transformMatrix, ByteBuffer packet, Context context) {
        // Unmapped actions write no bytes, which keeps the packet a whole number of 288-byte
        // records.
        if (pointerChange == -1) {
            return;
        }

        // The pointer id, not the index, keys ongoingPans, since indices can shift between events
        // while a pointer's id stays the same.
        int id = event.getPointerId(pointerIndex);
        int device = getPointerDeviceTypeForToolType(event.getToolType(pointerIndex));
        float[] transformed = new float[]{event.getX(pointerIndex), event.getY(pointerIndex)};
        // The point is mapped in place; with IDENTITY_TRANSFORM the coordinates pass through
        // unchanged. This same array becomes the pan start if one is recorded below.
        transformMatrix.mapPoints(transformed);

        // Buttons stay 0 for finger, eraser and unknown tools; only mouse (1) and stylus (2) fill
        // them.
        long buttons = 0x0;

        // Mouse keeps the low five button bits, and stylus shifts right by 4 and keeps four bits.
        // For example, a state of 0x21 gives 0x01 for a mouse, and 0x20 gives 0x2 for a stylus.
        if (device == 1) {
            // Mouse
            buttons = event.getButtonState() & 0x1f;
            // A mouse event with no buttons pressed, from the mouse source and with change 4,
            // records the start of a pan at this point.
            if (buttons == 0x0 && event.getSource() == InputDevice.SOURCE_MOUSE && pointerChange == 4) {
                ongoingPans.put(id, transformed);
            }
        } else if (device == 2) {
            // Stylus
            buttons = (event.getButtonState() >> 4) & 0xf;
        }

        // Checked after the put above, so the mouse down that records a pan start is itself
        // encoded as a pan change, with 4 becoming 7.
        boolean isPrimaryDown = ongoingPans.containsKey(id);
        int effectivePointerChange;

        // A pointer with a recorded pan start has its change remapped; a change with no pan
        // counterpart drops the pointer.
        if (!isPrimaryDown) {
            effectivePointerChange = pointerChange;
        } else {
            effectivePointerChange = getPointerChangeForPanZoom(pointerChange);
            if (effectivePointerChange == -1) {
                return;
            }
        }

        // When tracking is on, track runs for every record written, so an event with several
        // pointers is tracked once per pointer. The fields after this one follow a fixed order and
        // count, so adding or removing a put shifts every later field and trips the 288-byte
        // check.
        long predictedEventTime = trackMotionEvents ? motionEventTracker.track(event).getId() : 0;
        boolean isMouseWheel = event.getActionMasked() == MotionEvent.ACTION_SCROLL;
        long unconvertedTime = event.getEventTime();

        packet.putLong(predictedEventTime);
        // Event time is in milliseconds, and multiplying by 1000 gives microseconds; for example,
        // 1500 becomes 1500000.
        packet.putLong(unconvertedTime * 1000L);

        // Outside a pan, effectivePointerChange equals pointerChange, so both branches write the
        // same value there.
        if (isPrimaryDown) {
            packet.putLong(effectivePointerChange);
        } else {
            packet.putLong(pointerChange);
        }

        // Pointers in a pan report device kind 4 instead of the tool kind.
        packet.putLong(isPrimaryDown ? 4 : device);
        packet.putLong(isMouseWheel ? 1 : 0);
        packet.putLong(id);
        packet.putLong(0);

        double originX;
        double originY;

        // During a pan the reported position stays at the start point; the movement goes into the
        // pan fields further down.
        if (isPrimaryDown) {
            float[] origin = ongoingPans.get(id);
            originX = origin[0];
            originY = origin[1];
        } else {
            originX = transformed[0];
            originY = transformed[1];
        }

        packet.putDouble(originX);
        packet.putDouble(originY);

        packet.putDouble(0.0);
        packet.putDouble(0.0);

        packet.putLong(buttons);
        packet.putLong(0);
        packet.putLong(0);

        packet.putDouble(event.getPressure(pointerIndex));

        double minPressure;
        double maxPressure;

        InputDevice.MotionRange pressureRange;
        // Falls back to a range of 0 to 1 when the device or its pressure axis is unknown.
        if (event.getDevice() != null && (pressureRange = event.getDevice().getMotionRange(MotionEvent.AXIS_PRESSURE)) != null) {
            minPressure = pressureRange.getMin();
            maxPressure = pressureRange.getMax();
        } else {
            minPressure = 0.0;
            maxPressure = 1.0;
        }

        packet.putDouble(minPressure);
        packet.putDouble(maxPressure);

        // Distance here and tilt further down are read only for device kind 2; other kinds write
        // 0.
        if (device == 2) {
            packet.putDouble(event.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIndex));
        } else {
            packet.putDouble(0.0);
        }

        packet.putDouble(0.0);
        packet.putDouble(event.getSize(pointerIndex));
        packet.putDouble(event.getToolMajor(pointerIndex));
        packet.putDouble(event.getToolMinor(pointerIndex));
        packet.putDouble(0.0);
        packet.putDouble(0.0);
        packet.putDouble(event.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex));

        if (device == 2) {
            packet.putDouble(event.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
        } else {
            packet.putDouble(0.0);
        }

        // The caller supplies signalKind: 0 for ordinary records, and 1 for the other fingers that
        // onTouchEvent sends ahead of an up.
        packet.putLong(signalKind);

        if (isMouseWheel) {
            double horizontalScrollFactor = 48.0;
            double verticalScrollFactor = 48.0;

            // Only onGenericMotionEvent passes a context; scroll events reaching the touch path
            // keep the fixed 48 on both axes.
            if (context != null) {
                horizontalScrollFactor = getHorizontalScrollFactor(context);
                verticalScrollFactor = getVerticalScrollFactor(context);
            }

            // Axis values are negated and scaled. For example, a VSCROLL of 1.0 with a factor of
            // 48 gives -48.
            double scrollXOffset = horizontalScrollFactor * -event.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIndex);
            double scrollYOffset = verticalScrollFactor * -event.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIndex);
            packet.putDouble(scrollXOffset);
            packet.putDouble(scrollYOffset);
        } else {
            packet.putDouble(0.0);
            packet.putDouble(0.0);
        }

        if (isPrimaryDown) {
            float[] origin = ongoingPans.get(id);
            // The pan delta is the current position minus the start. For example, a start of (10,
            // 20) and a current position of (25, 20) give (15, 0).
            double panX = transformed[0] - origin[0];
            double panY = transformed[1] - origin[1];
            packet.putDouble(panX);
            packet.putDouble(panY);
        } else {
            packet.putDouble(0.0);
            packet.putDouble(0.0);
        }

        // These trailing constants complete the record: 36 fields in all, or 288 bytes.
        packet.putDouble(0.0);
        packet.putDouble(0.0);
        packet.putDouble(1.0);
        packet.putDouble(0.0);
        packet.putLong(0);

        // Removing the start after change 9 lets the next contact begin a new pan.
        if (isPrimaryDown && effectivePointerChange == 9) {
            ongoingPans.remove(id);
        }
    }

    // Horizontal scroll factor.
    private float getHorizontalScrollFactor(Context context) {
        // Below API 26, both axes use the theme fallback in getVerticalScrollFactorPre26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ViewConfiguration.get(context).getScaledHorizontalScrollFactor();
        } else {
            return getVerticalScrollFactorPre26(context);
        }
    }

    // Maps a MotionEvent action to a pointer change.
    private int getPointerChangeForAction(int action) {
        // Down and pointer down both give 4, up and pointer up both give 6, and hover move and
        // scroll both give 3. Any other action gives -1, which addPointerForIndex skips.
        if (action == MotionEvent.ACTION_DOWN) {
            return 4;
        }

        if (action == MotionEvent.ACTION_UP) {
            return 6;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            return 4;
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            return 6;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            return 5;
        }

        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            return 3;
        }

        // Cancel maps to 0, which getPointerChangeForPanZoom turns into the pan end 9, so a
        // cancelled pan also clears its start point.
        if (action == MotionEvent.ACTION_CANCEL) {
            return 0;
        }

        if (action == MotionEvent.ACTION_SCROLL) {
            return 3;
        }

        return -1;
    }

    // Maps a pointer change to its pan counterpart.
    private int getPointerChangeForPanZoom(int pointerChange) {
        // Changes 6 and 0 both end a pan as 9; any other change gives -1 and the pointer is
        // skipped.
        if (pointerChange == 4) {
            // Down 4 becomes 7 and move 5 becomes 8. Hover move and scroll (3) have no
            // counterpart, so during a pan those records are not written.
            return 7;
        } else if (pointerChange == 5) {
            return 8;
        } else if (pointerChange == 6 || pointerChange == 0) {
            return 9;
        } else {
            return -1;
        }
    }

    // Maps a MotionEvent tool type to a pointer device kind.
    private int getPointerDeviceTypeForToolType(int toolType) {
        // The result decides which button bits and axes addPointerForIndex reads: 1 reads mouse
        // buttons, and 2 reads stylus buttons, distance and tilt.
        if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
            return 0;
        } else if (toolType == MotionEvent.TOOL_TYPE_STYLUS) {
            return 2;
        } else if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
            return 1;
        } else if (toolType == MotionEvent.TOOL_TYPE_ERASER) {
            return 3;
        } else {
            // Any tool type not listed maps to 5.
            return 5;
        }
    }

    // Vertical scroll factor.
    private float getVerticalScrollFactor(Context context) {
        // On API 26 and above the value is a float from ViewConfiguration; below that it is the
        // int from the theme fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getVerticalScrollFactorAbove26(context);
        }

        return getVerticalScrollFactorPre26(context);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private float getVerticalScrollFactorAbove26(Context context) {
        return ViewConfiguration.get(context).getScaledVerticalScrollFactor();
    }

    private int getVerticalScrollFactorPre26(Context context) {
        // A value of 0 means nothing is resolved yet. A missing attribute returns 48 without
        // caching it, so the theme is read again on the next call.
        if (cachedVerticalScrollFactor == 0) {
            // Fallback, just use a value from the Android theme.
            TypedValue outValue = new TypedValue();
            // resolveRefs is true, so a theme attribute that points to a dimension resource is
            // followed to its value.
            if (!context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, outValue, true)) {
                return 48; // Magic fallback value.
            }

            // Truncated to int; a result of 0 is not cached either.
            cachedVerticalScrollFactor = (int) outValue.getDimension(context.getResources().getDisplayMetrics());
        }

        return cachedVerticalScrollFactor;
    }

    /** Sends hover and scroll events from pointer sources to Flutter. */
    public boolean onGenericMotionEvent(MotionEvent motionEvent, Context context) {
        // Events from other sources, or with other actions, return false and write nothing.
        boolean isPointerSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && motionEvent.isFromSource(InputDevice.SOURCE_CLASS_POINTER);
        // getPointerChangeForAction maps both of these actions to 3.
        boolean isScrollActual = motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE || motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL;

        if (!isPointerSource || !isScrollActual) {
            return false;
        }

        int change = getPointerChangeForAction(motionEvent.getActionMasked());
        // Sized for 36 eight-byte fields (288 bytes) per pointer, although only the action pointer
        // is written here.
        ByteBuffer packet = ByteBuffer.allocateDirect(36 * motionEvent.getPointerCount() * 8);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        // Only the action pointer is encoded. The caller's context is passed, so wheel scrolling
        // uses the device's scroll factors.
        addPointerForIndex(motionEvent, motionEvent.getActionIndex(), change, 0, IDENTITY_TRANSFORM, packet, context);

        // Every record is 288 bytes, so a partial record means addPointerForIndex wrote too many or too few fields.
        if (packet.position() % 288 != 0) {
            throw new AssertionError("Packet position is not on field boundary.");
        }

        // The written length is passed. If the pointer is inside a pan, its change 3 has no pan
        // counterpart, nothing is written, and a length of 0 is dispatched.
        renderer.dispatchPointerDataPacket(packet, packet.position());
        return true;
    }

    /** Sends a representation of the {@code motionEvent} to Flutter. */
    public boolean onTouchEvent(MotionEvent event) {
        // Delegates with the identity matrix, so coordinates are sent exactly as the event reports
        // them.
        return onTouchEvent(event, IDENTITY_TRANSFORM);
    }

    /** Sends a representation of the {@code motionEvent} transformed based on {@code transformMatrix} to Flutter. */
    public boolean onTouchEvent(MotionEvent motionEvent, Matrix transformMatrix) {
        int pointerCount = motionEvent.getPointerCount();
        // Sized for one record per pointer, the most any branch below writes.
        ByteBuffer packet = ByteBuffer.allocateDirect(36 * pointerCount * 8);
        packet.order(ByteOrder.LITTLE_ENDIAN);

        int eventAction = motionEvent.getActionMasked();
        int pointerChange = getPointerChangeForAction(motionEvent.getActionMasked());
        boolean eventActionIsDown = eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_POINTER_DOWN;
        // Downs are excluded from eventActionIsUp, so the three branches below never overlap;
        // move, cancel, hover and unmapped actions take the first one.
        boolean eventActionIsUp = !eventActionIsDown && (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_POINTER_UP);

        // Moves and other actions encode every pointer, while a down encodes only the pointer
        // going down.
        if (!eventActionIsDown && !eventActionIsUp) {
            // For an unmapped action every call writes nothing, and an empty packet is still
            // dispatched with length 0.
            for (int i = 0; i < pointerCount; ++i) {
                addPointerForIndex(motionEvent, i, pointerChange, 0, transformMatrix, packet);
            }
        } else if (eventActionIsDown) {
            addPointerForIndex(motionEvent, motionEvent.getActionIndex(), pointerChange, 0, transformMatrix, packet);
        } else {
            // Example: two fingers down and the second lifts (ACTION_POINTER_UP, actionIndex 1).
            // Finger 0 is written with change 5 and signal kind 1, then finger 1 with change 6,
            // giving 576 bytes. Non-finger pointers other than the lifting one are not written.
            for (int i = 0; i < pointerCount; ++i) {
                // On an up, the other finger pointers are sent first with change 5 and signal kind
                // 1, followed by the lifting pointer.
                if (i != motionEvent.getActionIndex() && motionEvent.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER) {
                    addPointerForIndex(motionEvent, i, 5, 1, transformMatrix, packet);
                }
            }

            // The lifting pointer is always the last record, after the remaining fingers.
            addPointerForIndex(motionEvent, motionEvent.getActionIndex(), pointerChange, 0, transformMatrix, packet);
        }

        // Same 288-byte record check as in onGenericMotionEvent, run before anything reaches the
        // renderer.
        if (packet.position() % 288 != 0) {
            throw new AssertionError("Packet position is not on field boundary");
        }

        // Passes the written length, which is shorter than the buffer when pointers were skipped.
        renderer.dispatchPointerDataPacket(packet, packet.position());
        return true;
    }
}

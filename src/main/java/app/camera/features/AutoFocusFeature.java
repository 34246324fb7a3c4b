/*
 * Maps a FocusMode onto the camera2 auto-focus control of a capture request. The mode is held in
 * this object and changed through setValue. updateBuilder applies it only when checkIsSupported
 * finds usable hardware focus, and continuousFocus picks between the continuous video and
 * continuous picture variants.
 */
package app.camera.features;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;

import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.features.CameraFeature;
import io.flutter.plugins.camera.features.autofocus.FocusMode;

public class AutoFocusFeature extends CameraFeature<FocusMode> {
    /**
     * Starts in auto, so a fresh instance asks for continuous focus as soon as updateBuilder runs.
     */
    private FocusMode focusMode = FocusMode.auto;
    /**
     * Fixed at construction; true selects CONTROL_AF_MODE_CONTINUOUS_VIDEO, false selects
     * CONTROL_AF_MODE_CONTINUOUS_PICTURE.
     */
    private final boolean continuousFocus;

    public AutoFocusFeature(CameraProperties cameraProperties, boolean continuousFocus) {
        super(cameraProperties);
        this.continuousFocus = continuousFocus;
    }

    @Override
    public String getDebugName() {
        return "AutoFocusFeature";
    }

    public FocusMode getValue() {
        return focusMode;
    }

    public void setValue(FocusMode value) {
        this.focusMode = value;
    }

    /** Returns whether or not the hardware supports auto focusing. */
    public boolean checkIsSupported() {
        // A minimum focus distance of 0 means a fixed-focus lens, and an AF mode list of just
        // {OFF} means focus can't be driven, so both cases report unsupported.
        int[] availableAfModes = cameraProperties.getControlAutoFocusAvailableModes();
        Float minFocusDistance = cameraProperties.getLensInfoMinimumFocusDistance();
        // Check if auto focus is supported
        return minFocusDistance != null
                && minFocusDistance != 0.0
                && availableAfModes.length > 0
                && !(availableAfModes.length == 1
                        && availableAfModes[0] == CameraMetadata.CONTROL_AF_MODE_OFF);
    }
    @Override
    public void updateBuilder(CaptureRequest.Builder requestBuilder) {  // 处理一些控制，传入该对象，进而可以修改内容
        // On unsupported hardware the builder is left untouched, so the request keeps whatever AF
        // mode it already had.
        if (!checkIsSupported()) { return; }
        switch (focusMode) {
            // Locked uses CONTROL_AF_MODE_AUTO, which focuses only when a trigger is sent instead
            // of refocusing continuously.
            case locked:
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
                break;
            case auto:
                requestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        continuousFocus
                                ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                break;
        }
    }

}

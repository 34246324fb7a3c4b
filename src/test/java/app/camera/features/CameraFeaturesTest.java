/*
 * Checks that camera features write their settings into a capture request. An anonymous
 * CameraProperties describes the lens, a reflectively built CaptureRequest.Builder receives the
 * keys, and each feature's updateBuilder is called after its value is set. Auto focus is expected
 * to choose continuous picture by default and auto once locked, and to leave the key unset on a
 * lens whose minimum focus distance is 0. Exposure offsets given in EV are expected to become
 * whole compensation steps.
 */
package app.camera.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.util.Range;

import camera.exposure.ExposureOffsetFeature;

import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.features.autofocus.FocusMode;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CameraFeaturesTest {

    /** Plays the camera: a lens with auto focus, exposure compensation of -12..12 steps of 1/3 EV. */
    static CameraProperties camera(float minimumFocusDistance) {
        return new CameraProperties() {
            public int[] getControlAutoFocusAvailableModes() {
                return new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO};
            }

            public Float getLensInfoMinimumFocusDistance() {
                return minimumFocusDistance;
            }

            public double getExposureCompensationStep() {
                return 1.0 / 3;
            }

            public Range<Integer> getExposureCompensationRange() {
                return new Range<>(-12, 12);
            }
        };
    }

    static CaptureRequest.Builder requestBuilder() {
        // CaptureRequest.Builder has no public constructor, so ReflectionHelpers calls the hidden
        // one with a fresh, empty CameraMetadataNative. A key never set then reads back as null,
        // which the fixed-focus test asserts.
        return ReflectionHelpers.callConstructor(CaptureRequest.Builder.class,
                ClassParameter.from(CameraMetadataNative.class, new CameraMetadataNative()),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(int.class, -1),
                ClassParameter.from(String.class, "0"),
                ClassParameter.from(Set.class, null));
    }

    @Test
    public void featuresSetTheirKeysOnTheRequest() {
        CaptureRequest.Builder builder = requestBuilder();
        AutoFocusFeature focus = new AutoFocusFeature(camera(0.1f), false);
        focus.updateBuilder(builder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));
        focus.setValue(FocusMode.locked);
        focus.updateBuilder(builder);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) builder.get(CaptureRequest.CONTROL_AF_MODE));

        ExposureOffsetFeature exposure = new ExposureOffsetFeature(camera(0.1f));
        exposure.setExposureOffset(1.0);
        exposure.updateBuilder(builder);
        // 1.0 EV divided by the step of 1/3 EV gives 3 steps.
        assertEquals(3, (int) builder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        // The range's upper end of 12 steps times 1/3 EV gives the maximum offset of 4.0 EV.
        assertEquals(4.0, exposure.getMaxOffset(), 1e-9);
    }

    @Test
    public void aFixedFocusLensLeavesTheFocusModeAlone() {
        CaptureRequest.Builder builder = requestBuilder();
        // camera(0f) reports a minimum focus distance of 0, so the key must stay unset.
        new AutoFocusFeature(camera(0f), true).updateBuilder(builder);
        assertNull(builder.get(CaptureRequest.CONTROL_AF_MODE));
    }
}

// Stands in for the Flutter camera plugin (camera_android, not on the registries): CameraProperties, the camera's
// characteristics that the features read. Only the members the tree calls.
package io.flutter.plugins.camera;

import android.util.Range;

public interface CameraProperties {
    int[] getControlAutoFocusAvailableModes();

    Float getLensInfoMinimumFocusDistance();

    double getExposureCompensationStep();

    Range<Integer> getExposureCompensationRange();
}

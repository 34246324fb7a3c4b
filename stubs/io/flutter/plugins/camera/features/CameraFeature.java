// Stands in for the Flutter camera plugin (camera_android, not on the registries): CameraFeature, the base of a
// setting that writes itself into a capture request. Only the members the tree calls.
package io.flutter.plugins.camera.features;

import android.hardware.camera2.CaptureRequest;

import io.flutter.plugins.camera.CameraProperties;

public abstract class CameraFeature<T> {
    protected final CameraProperties cameraProperties;

    protected CameraFeature(CameraProperties cameraProperties) {
        this.cameraProperties = cameraProperties;
    }

    public abstract String getDebugName();

    public abstract boolean checkIsSupported();

    public abstract void updateBuilder(CaptureRequest.Builder requestBuilder);
}

/*
 * Converts an exposure offset into the camera's exposure-compensation steps and writes that step
 * count into capture requests. setExposureOffset divides the offset by the device step and stores
 * the result. updateBuilder truncates the stored value to an int for
 * CONTROL_AE_EXPOSURE_COMPENSATION. The min and max helpers scale the device's integer range by
 * the same step.
 */
package camera.exposure;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import io.flutter.plugins.camera.CameraProperties;
import io.flutter.plugins.camera.features.CameraFeature;

public class ExposureOffsetFeature extends CameraFeature<Double>{
    private double exposureOffset = 0;

    /**
     * Creates a new instance of the camera feature.
     *
     * @param cameraProperties Collection of characteristics for the current camera device.
     */
    public ExposureOffsetFeature(CameraProperties cameraProperties) {
        super(cameraProperties);
    }

    @Override
    public String getDebugName() {
        return "ExposureOffsetFeature";
    }

    @Override
    public void updateBuilder(CaptureRequest.Builder requestBuilder) {
        if(!checkIsSupported()) {
            return;
        }
        // The cast drops the fraction: an offset of 0.7 with a step of 0.5 is stored as 1.4 and
        // sent as 1.
        requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int) exposureOffset);
    }

    public boolean checkIsSupported() {
        return true;
    }
    /**
     * Returns the exposure compensation step of the camera.
     *
     * @return double
     */
    public double getStep(){
        return cameraProperties.getExposureCompensationStep();    
    }

    public double getMaxOffset() {
        Range<Integer> exposureRange= cameraProperties.getExposureCompensationRange();
        double max = 0;
        // With no range reported, the bound stays 0, so the limit returned is 0.
        if (exposureRange != null) {
            max = exposureRange.getUpper();
        }
        return getStep()*max;
    }

    public double getMinOffset() {
        Range<Integer> exposureRange= cameraProperties.getExposureCompensationRange();
        double min = 0;
        if (exposureRange != null) {
            min = exposureRange.getLower();
        }
        return getStep() * min;
    }

    public Double getExposureOffset() {
        return exposureOffset;
    }

    public void setExposureOffset(Double offset){
        double step = getStep();
        // The value is stored in steps: 1.0 with a step of 0.5 becomes 2.0, which
        // getExposureOffset returns unchanged.
        exposureOffset = offset / step;
    }
}

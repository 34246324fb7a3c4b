// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): moves the camera at once.
package com.mapbox.maps.plugin.animation;

import android.animation.Animator;

import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapboxMap;

public class CameraAnimationsPlugin {
    private final MapboxMap map;

    public CameraAnimationsPlugin(MapboxMap map) {
        this.map = map;
    }

    public void easeTo(CameraOptions cameraOptions, MapAnimationOptions animationOptions, Animator.AnimatorListener listener) {
        // The listener is never called here, unlike Mapbox, which reports the ease's start and end
        // to it.
        map.setCamera(cameraOptions);
    }
}

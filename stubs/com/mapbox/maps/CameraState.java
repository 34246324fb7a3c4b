// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): the camera as it stands.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CameraState {
    /**
     * Only the centre is kept, unlike Mapbox, whose camera state also gives zoom, bearing and
     * pitch.
     */
    private final Point center;

    CameraState(Point center) {
        this.center = center;
    }

    public Point getCenter() {
        return center;
    }
}

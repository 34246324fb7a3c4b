// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): camera position; the
// plain renderer has no zoom or rotation to apply.
package com.mapbox.maps;

import com.mapbox.geojson.Point;

public final class CameraOptions {
    final Point center;

    private CameraOptions(Point center) {
        this.center = center;
    }

    public static final class Builder {
        private Point center;

        public Builder center(Point center) {
            this.center = center;
            return this;
        }

        /**
         * Zoom, and bearing below, are dropped here, while Mapbox applies both to the camera.
         */
        public Builder zoom(Double zoom) {
            return this;
        }

        public Builder bearing(Double bearing) {
            return this;
        }

        public CameraOptions build() {
            return new CameraOptions(center);
        }
    }
}

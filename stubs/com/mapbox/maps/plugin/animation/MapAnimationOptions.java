// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): animation timing, which
// the stand-in's camera plugin does not play.
package com.mapbox.maps.plugin.animation;

public final class MapAnimationOptions {
    public static final class Builder {
        /**
         * The duration is not kept, unlike Mapbox's builder.
         */
        public Builder duration(long duration) {
            return this;
        }

        public Builder startDelay(long startDelay) {
            return this;
        }

        public MapAnimationOptions build() {
            return new MapAnimationOptions();
        }
    }
}

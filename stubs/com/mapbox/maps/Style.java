// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): a loaded map style.
package com.mapbox.maps;

public class Style {
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}

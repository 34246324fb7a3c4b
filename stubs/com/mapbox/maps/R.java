// Stand-in for the Mapbox Maps SDK's R class (com.mapbox.maps:android v11, not served): the map view id of the app layout.
package com.mapbox.maps;

public final class R {
    public static final class id {
        public static final int mapView = com.briturn.light.R.id.mapView;
    }
}

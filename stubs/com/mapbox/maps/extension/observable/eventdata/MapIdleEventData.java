// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served).
package com.mapbox.maps.extension.observable.eventdata;

public class MapIdleEventData {
}

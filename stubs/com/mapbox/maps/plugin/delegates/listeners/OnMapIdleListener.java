// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served).
package com.mapbox.maps.plugin.delegates.listeners;

import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData;

public interface OnMapIdleListener {
    void onMapIdle(MapIdleEventData eventData);
}

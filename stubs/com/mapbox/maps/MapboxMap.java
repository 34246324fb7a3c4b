// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): keeps the camera and the
// style, and reports the map idle after each camera change, as the renderer does once a frame settles.
package com.mapbox.maps;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Point;
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData;
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapIdleListener> idleListeners = new ArrayList<>();
    private final MapView view;
    private Point center = Point.fromLngLat(0, 0);

    MapboxMap(MapView view) {
        this.view = view;
    }

    public CameraState getCameraState() {
        return new CameraState(center);
    }

    public void setCamera(CameraOptions options) {
        if (options.center != null) {
            center = options.center;
        }
        view.invalidate();
        handler.post(() -> {
            for (OnMapIdleListener listener : new ArrayList<>(idleListeners)) {
                listener.onMapIdle(new MapIdleEventData());
            }
        });
    }

    public void addOnMapIdleListener(OnMapIdleListener listener) {
        idleListeners.add(listener);
    }

    public void loadStyleUri(String styleUri, Style.OnStyleLoaded onStyleLoaded) {
        // The URI is ignored and loading always succeeds here, unlike Mapbox, which fetches the
        // style from it and can fail.
        handler.post(() -> onStyleLoaded.onStyleLoaded(new Style()));
    }
}

// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): its androidx.startup initializer.
package com.mapbox.common;

import android.content.Context;

import androidx.startup.Initializer;

import java.util.Collections;
import java.util.List;

public class MapboxSDKCommonInitializer implements Initializer<Object> {
    @Override
    public Object create(Context context) {
        // Sets nothing up here, unlike Mapbox's initializer, which initialises the common SDK with
        // the application context.
        return new Object();
    }

    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}

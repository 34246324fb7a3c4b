// Stand-in for the Mapbox Maps SDK (com.mapbox.maps:android v11, not served): a plain renderer that
// fills the view and marks the camera centre; the map and its camera plugin hang off it.
package com.mapbox.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;

public class MapView extends View {
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final CameraAnimationsPlugin cameraPlugin = new CameraAnimationsPlugin(mapboxMap);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xd8, 0xe8, 0xc8));
        paint.setColor(Color.rgb(0xd0, 0x30, 0x30));
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlugin(String id) {
        // Any id but the camera plugin's gives null here, while Mapbox returns each plugin the
        // view has loaded.
        return "MAPBOX_CAMERA_PLUGIN_ID".equals(id) ? (T) cameraPlugin : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 16, paint);
    }
}

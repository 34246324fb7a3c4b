/*
 * Lets the user pick a place on a Mapbox map and returns it to the calling activity. onCreate sets
 * up the SDK, views, a reverse-geocode listener and a map-idle listener, and reads an optional
 * "positionInfo" extra holding "name", "lat" and "lon". Once the style loads, the camera jumps to
 * that position if one was given, and then location permission is requested or locating starts.
 * Each time the map settles, the camera center is reverse geocoded and the POI name goes into the
 * address field. Saving returns that text plus the camera center with RESULT_OK.
 */
package com.welrerio.magichome2.flutter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.startup.AppInitializer;

import com.briturn.light.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.mapbox.common.MapboxOptions;
import com.mapbox.common.MapboxSDKCommonInitializer;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.Style;
import com.welrerio.magichome2.flutter.mapbox.bean.GeocodeResult;
import com.welrerio.magichome2.flutter.mapbox.mapHttpManager.IGeocodeResultListener;
import com.welrerio.magichome2.flutter.mapbox.mapHttpManager.MapHttpManager;

import com.mapbox.maps.extension.localization.LocalizationKt;
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.mapbox.maps.plugin.delegates.listeners.OnMapIdleListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapBoxActivity extends AppCompatActivity implements android.location.LocationListener {

    /**
     * Filled either from the passed-in name or from each geocode result, and its text is returned
     * as "name".
     */
    private EditText addressEditText;

    private MapView mapView;
    private FloatingActionButton locationButton;
    private CircularProgressIndicator loadingIndicator;
    private RelativeLayout loadingLayout;
    /**
     * Built in onCreate (1000 ms ease after a 100 ms delay) and used only by animated camera
     * moves.
     */
    private MapAnimationOptions cameraAnimationOptions;
    private MapHttpManager httpManager;

    /**
     * Only read when a position was passed in; it is cleared on the first idle event so that event
     * does not geocode and overwrite the passed-in name.
     */
    private boolean firstIdle = true;

    /**
     * Non-null means the screen opened on an existing position; this hides the loading overlay and
     * stops device-location fixes from moving the camera.
     */
    private Map<Object, Object> positionInfo;
    /**
     * Stays null until initLocationManager runs after permission is granted, so until then the
     * location button does nothing.
     */
    private LocationManager locationManager;

    @SuppressLint("MissingPermission")
    private Location currentLocation;

    /**
     * Returns the camera center rather than a tapped point, with whatever text is in the field;
     * HashMap is Serializable, so the cast is valid, and the caller gets "lat" and "lon" as
     * Double.
     */
    private void submitPosition(){
        String addressName = addressEditText.getText().toString();

        Point cameraCenter = mapView.getMapboxMap().getCameraState().getCenter();
        double lat = cameraCenter.latitude();
        double lon = cameraCenter.longitude();

        Intent intent = new Intent();

        Map<String,Object> positionInfo = new HashMap<>();
        positionInfo.put("name", addressName);
        positionInfo.put("lat", lat);
        positionInfo.put("lon", lon);

        intent.putExtra("positionInfo", (Serializable) positionInfo);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Always resets bearing to north and zoom to 16; Point.fromLngLat takes longitude first, hence
     * the swapped order. The animated path does nothing if the camera plugin is not installed.
     */
    private void moveCamera(double latitude,double longitude, Boolean animation){
        CameraOptions cameraOptions = new CameraOptions.Builder()
                .bearing(0.0)
                .zoom(16.0)
                .center(Point.fromLngLat(longitude, latitude))
                .build();

        if (animation) {
            CameraAnimationsPlugin cameraPlugin = (CameraAnimationsPlugin) mapView.getPlugin("MAPBOX_CAMERA_PLUGIN_ID");
            if (cameraPlugin != null){
                cameraPlugin.easeTo(cameraOptions, cameraAnimationOptions, null);
            }
        }else{
            mapView.getMapboxMap().setCamera(cameraOptions);
        }
    }

    /**
     * Uses only cached fixes from enabled providers and keeps the one with the smallest accuracy
     * radius, e.g. GPS at 8 m beats network at 30 m. Returns null when no provider has a cached
     * fix.
     */
    private Location getBestLastLocation(){
        Location bestLocation = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }

    /**
     * Shows a toast when fine-location permission is missing or GPS is off. Otherwise it uses a
     * cached fix right away, or waits for the first GPS fix in onLocationChanged, and returns
     * before the toast.
     */
    @SuppressLint("MissingPermission")
    private void startLocating(LocationManager locationManager){
        String tip = "";

        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED){
            tip = "无权限";
        }else {
            boolean locationProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!locationProviderEnabled) {
                tip = "没开GPS";
            } else {
                Log.d("TAG","start getCurrentLocation");
                Location bestLastLocation = getBestLastLocation();

                if (bestLastLocation == null){
                    // Zero time and distance thresholds deliver every update, but
                    // onLocationChanged unregisters after the first one.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,0.0f, this);
                } else {
                    // The overlay is only shown when no position was passed in, so hiding it here
                    // is harmless in either case.
                    loadingLayout.setVisibility(View.INVISIBLE);
                    if (this.positionInfo == null){
                        moveCamera(bestLastLocation.getLatitude(),bestLastLocation.getLongitude(), false);
                    }
                }
                return;
            }
        }
        Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
    }

    @SuppressLint("MissingPermission")
    private void initLocationManager(){
        Log.d("TAG","initLocationManager");
        // Stored in the field because the location button, onLocationChanged and onDestroy all use
        // it.
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean providerEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!providerEnabled){
            Toast.makeText(MapBoxActivity.this,"请开启位置服务", Toast.LENGTH_LONG).show();
        }else{
            startLocating(locationManager);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Mapbox common SDK and access token must be ready before setContentView inflates the
        // MapView. A failure is only logged, and the layout is still inflated.
        try {
            AppInitializer.getInstance(this)
                    .initializeComponent(MapboxSDKCommonInitializer.class);
            MapboxOptions.setAccessToken(getString(R.string.mapbox_access_token));
        }catch (Exception exception){
            Log.e("mapbox","initializeComponent error: " + exception.getMessage());
        }

        setContentView(R.layout.activity_map_box);

        addressEditText = findViewById(R.id.et_address);
        mapView = findViewById(com.mapbox.maps.R.id.mapView);
        loadingIndicator = findViewById(R.id.cp_loading);
        loadingLayout = findViewById(R.id.rl_loading);

        findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPosition();
            }
        });

        locationButton = findViewById(R.id.fa_location);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG","faLocation click");

                // Only a cached fix is used here. The pending geocode is cancelled so a stale
                // result cannot land after the move, and the idle event that follows the animation
                // starts a fresh one.
                if (locationManager != null){
                    currentLocation = getBestLastLocation();

                    if (currentLocation != null){
                        httpManager.cancelRequest();
                        moveCamera(currentLocation.getLatitude(),currentLocation.getLongitude(), true);
                    }else {
                        Toast.makeText(MapBoxActivity.this, "Get location information error.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        cameraAnimationOptions = new MapAnimationOptions.Builder()
                .duration(1000L)
                .startDelay(100L)
                .build();

        httpManager = new MapHttpManager();
        // Both callbacks post to the UI thread before touching views; failure only hides the
        // spinner and leaves the field text unchanged.
        httpManager.addGeocodeListener(new IGeocodeResultListener() {
            @Override
            public void onFailure(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onSuccess(GeocodeResult result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                        addressEditText.setText(result.getAddressComponent().getPoi());
                    }
                });
            }
        });

        // Fires after every camera change settles, including user pans and moveCamera calls. Each
        // event shows the spinner and geocodes the current center.
        mapView.getMapboxMap().addOnMapIdleListener(new OnMapIdleListener() {
            @Override
            public void onMapIdle(@NonNull MapIdleEventData mapIdleEventData) {
                Log.d("TAG","onMapIdle");
                // With a passed-in position, the first idle event does not trigger geocoding
                if (positionInfo != null && firstIdle){
                    firstIdle = false;
                    return;
                }

                loadingIndicator.setVisibility(View.VISIBLE);

                Point cameraCenter = mapView.getMapboxMap().getCameraState().getCenter();
                httpManager.requestGeocodeByLatLog(cameraCenter.latitude(), cameraCenter.longitude());

            }
        });

        // Unchecked cast; "lat" and "lon" must be Double and "name" a String, matching the map
        // submitPosition produces, or the casts in onStyleLoaded throw.
        this.positionInfo =(Map<Object, Object>) getIntent().getSerializableExtra("positionInfo");

        if (this.positionInfo == null){
            loadingLayout.setVisibility(View.VISIBLE);
        }

        // All camera positioning and locating waits until the style has loaded; labels are then
        // localized to Simplified Chinese (zh-CN).
        mapView.getMapboxMap().loadStyleUri("mapbox://styles/mapbox/streets-v12", new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                LocalizationKt.localizeLabels(style,new Locale("zh","CN"));

                if(positionInfo != null){
                    double lat = (Double) positionInfo.get("lat");
                    double lon = (Double) positionInfo.get("lon");
                    String name = (String) positionInfo.get("name");

                    addressEditText.setText(name);
                    moveCamera(lat, lon, false);
                }

                // Below API 23 permissions are granted at install time, so locating starts
                // directly. Request code 1 is handled in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23){
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        return;
                    }
                }
                initLocationManager();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Cancelling the request and detaching the listener stops geocode callbacks from reaching
        // views of a finished activity.
        super.onDestroy();
        this.httpManager.cancelRequest();
        this.httpManager.removeGeocodeListener();
        // Updates requested while waiting for a first fix stop with the screen.
        if (locationManager != null) locationManager.removeUpdates(this);
    }

    /**
     * This and the other provider and status callbacks only call the default implementation and
     * log.
     */
    @Override
    public void onFlushComplete(int requestCode) {
        android.location.LocationListener.super.onFlushComplete(requestCode);
        Log.d("TAG","onFlushComplete");
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // One fix is enough, so updates stop at once; the camera moves only when no position was
        // passed in.
        locationManager.removeUpdates(this);
        if(this.positionInfo == null) {
            loadingLayout.setVisibility(View.INVISIBLE);
            moveCamera(location.getLatitude(),location.getLongitude(), false);
        }
        Log.d("TAG","onLocationChanged:" + location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {
        android.location.LocationListener.super.onLocationChanged(locations);
        Log.d("TAG","onLocationChanged");
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        android.location.LocationListener.super.onProviderDisabled(provider);
        Log.d("TAG","onLocationChanged");

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        android.location.LocationListener.super.onProviderEnabled(provider);
        Log.d("TAG","onProviderEnabled");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d("TAG","onRequestPermissionsResult:" + requestCode);
        if (requestCode == 1){
            // Only the first result is checked, which corresponds to ACCESS_COARSE_LOCATION, the
            // first entry in the request array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                this.initLocationManager();
            }else {
                Toast.makeText(MapBoxActivity.this, "你拒绝了权限", Toast.LENGTH_LONG).show();
            }
        }else if (requestCode == 0){
            Log.d("TAG","initLocation");
            startLocating(locationManager);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        android.location.LocationListener.super.onStatusChanged(provider, status, extras);
        Log.d("TAG","onStatusChanged");
    }
}

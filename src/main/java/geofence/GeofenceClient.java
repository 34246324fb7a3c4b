package geofence;

import android.content.Context;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.welrerio.magichome2.server.geofencing.bean.Geofence;

import io.reactivex.Single;

import java.util.List;

/**
 * Registers the homes' fences with the phone's location service. The fences given replace the
 * ones registered before; the Single emits whether that worked, once subscribed.
 */
public abstract class GeofenceClient {
    /**
     * The location service that keeps the fences and reports transitions: Play services' geofencing
     * client unless another one is set.
     */
    public static GeofencingClient locationService;

    public static GeofenceClient get(Context context) {
        GeofencingClient service = locationService != null ? locationService
                : LocationServices.getGeofencingClient(context.getApplicationContext());
        return new GmsGeofenceClient(context.getApplicationContext(), service);
    }

    public abstract Single<Boolean> addGeofences(List<Geofence> geofences);
}

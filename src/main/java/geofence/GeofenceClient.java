/*
 * Abstract entry point for registering fences. get always builds the Play services implementation
 * on the application context, so the client holds no activity.
 */
package geofence;

import android.content.Context;

import com.google.android.gms.location.LocationServices;
import com.welrerio.magichome2.server.geofencing.bean.Geofence;

import io.reactivex.Single;

import java.util.List;

/**
 * Registers the homes' fences with the phone's location service (Play services' geofencing client).
 * The fences given replace the ones registered before; the work starts when called, and the Single
 * emits whether it worked.
 */
public abstract class GeofenceClient {
    public static GeofenceClient get(Context context) {
        return new GmsGeofenceClient(context.getApplicationContext(),
                LocationServices.getGeofencingClient(context.getApplicationContext()));
    }

    /**
     * An empty list clears every registered fence.
     */
    public abstract Single<Boolean> addGeofences(List<Geofence> geofences);
}

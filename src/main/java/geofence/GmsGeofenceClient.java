/*
 * Replaces the set of fences in two chained tasks. The first removes every fence tied to the
 * receiver's pending intent, and the second adds the new ones. On success the foreground service
 * is started or stopped, and the returned Single reports the chain's outcome.
 */
package geofence;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import clients.RestorableGeofenceClient;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.welrerio.magichome2.server.geofencing.ZGGeofenceForegroundService;
import com.welrerio.magichome2.server.geofencing.bean.Geofence;
import com.welrerio.magichome2.server.geofencing.geofenceclients.ZGGeofenceGMSReceiver;

import io.reactivex.Single;

import java.util.List;

/**
 * Fences on Play services' geofencing API, reported to ZGGeofenceGMSReceiver. While fences are
 * set, ZGGeofenceForegroundService keeps the app's location access in the background.
 */
public class GmsGeofenceClient extends GeofenceClient implements RestorableGeofenceClient {
    private final Context context;
    private final GeofencingClient service;

    GmsGeofenceClient(Context context, GeofencingClient service) {
        this.context = context;
        this.service = service;
    }

    @Override
    public Single<Boolean> addGeofences(List<Geofence> geofences) {
        // Removing first drops fences that are no longer in the list. Both steps must use the same
        // pending intent for removal to find the earlier fences.
        Task<Void> work = service.removeGeofences(ZGGeofenceGMSReceiver.createPendingIntent(context))
                .continueWithTask(removed -> {
                    // An empty list stops after the removal. Passing an empty list therefore
                    // clears all fences and, below, stops the service.
                    if (geofences.isEmpty()) return removed;
                    GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                    for (Geofence fence : geofences) {
                        // fence.id becomes the request id the receiver gets back; the radius is
                        // cast to float metres.
                        request.addGeofence(new com.google.android.gms.location.Geofence.Builder()
                                .setRequestId(fence.id)
                                .setCircularRegion(fence.lat, fence.lon, (float) fence.radius)
                                .setExpirationDuration(com.google.android.gms.location.Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                                        | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                                .build());
                    }
                    return service.addGeofences(request.build(), ZGGeofenceGMSReceiver.createPendingIntent(context));
                })
                .addOnSuccessListener(done -> {
                    // The same intent serves for both stopping and starting the service.
                    Intent foreground = new Intent(context, ZGGeofenceForegroundService.class);
                    if (geofences.isEmpty()) {
                        context.stopService(foreground);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(foreground);
                    } else {
                        context.startService(foreground);
                    }
                });
        // The task is already running before anyone subscribes. Every subscription adds listeners
        // to that same task, so the work is never repeated, and a failure in either step reaches
        // onError.
        return Single.create(emitter -> work.addOnSuccessListener(done -> emitter.onSuccess(true))
                .addOnFailureListener(emitter::onError));
    }
}

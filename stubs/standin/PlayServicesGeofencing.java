/*
 * Stand-in for the Google Play services app (the host that keeps geofences on a phone), which can't run here: installed in
 * Robolectric, the app's host here, as a shadow of the served location library's LocationServices (robolectric.properties),
 * so LocationServices.getGeofencingClient hands out this GeofencingClient, one per phone (application). It keeps the fences
 * the app registers, and when the phone is moved (moveTo) it sends each fence transition to the registered PendingIntent with
 * the extras GeofencingEvent.fromIntent reads, as Play services does.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class PlayServicesGeofencing implements GeofencingClient {
    private static PlayServicesGeofencing running;
    private final Context context;
    private final Map<String, Geofence> fences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();

    private PlayServicesGeofencing(Context context) {
        this.context = context;
    }

    @Implementation
    protected static synchronized GeofencingClient getGeofencingClient(Context context) {
        if (running == null || running.context != context.getApplicationContext()) {
            running = new PlayServicesGeofencing(context.getApplicationContext());
        }
        return running;
    }

    public synchronized List<String> registeredIds() {
        return new ArrayList<>(fences.keySet());
    }

    @Override
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // The request's initial trigger is ignored: adding never fires an event, so a fence the
        // phone is already in is entered only at the next moveTo, whereas Play services by default
        // reports that enter when the fence is added.
        for (Geofence fence : request.getGeofences()) {
            // Fences stay until removed: their expiration duration and loitering delay are never
            // applied, unlike Play services.
            fences.put(fence.getRequestId(), fence);
            intents.put(fence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, PendingIntent> entry : intents.entrySet()) {
            if (entry.getValue().equals(pendingIntent)) ids.add(entry.getKey());
        }
        return removeGeofences(ids);
    }

    @Override
    public synchronized Task<Void> removeGeofences(List<String> ids) {
        for (String id : ids) {
            fences.remove(id);
            intents.remove(id);
            inside.remove(id);
        }
        return Tasks.forResult(null);
    }

    /** The phone is now here: every fence entered or left is reported. */
    public synchronized void moveTo(double lat, double lon) throws PendingIntent.CanceledException {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        for (Geofence fence : fences.values()) {
            float[] distance = new float[1];
            Location.distanceBetween(lat, lon, fence.getLatitude(), fence.getLongitude(), distance);
            boolean in = distance[0] <= fence.getRadius();
            // Enter and exit are sent whatever transition types the fence asked for, and dwell
            // never is; Play services sends only the requested types.
            if (in == inside.contains(fence.getRequestId())) continue;
            if (in) inside.add(fence.getRequestId()); else inside.remove(fence.getRequestId());
            ArrayList<byte[]> list = new ArrayList<>();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
            Intent event = new Intent()
                    .putExtra("gms_error_code", -1)
                    .putExtra("com.google.android.location.intent.extra.transition",
                            in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT)
                    .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location);
            intents.get(fence.getRequestId()).send(context, 0, event);
        }
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }
}

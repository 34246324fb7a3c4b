package clients;

/**
 * A geofence client whose fences the system drops on reboot, so the saved ones are added again at
 * boot.
 */
public interface RestorableGeofenceClient {
}

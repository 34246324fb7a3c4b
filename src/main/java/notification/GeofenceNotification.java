/*
 * Builds the ongoing notification. On Android 8 and above it first creates the channel the
 * notification must name; earlier versions use the builder without a channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.briturn.light.R;

/**
 * The notification of the geofence foreground service, on its own low-importance channel.
 */
public class GeofenceNotification {
    private static final String CHANNEL_ID = "geofence";

    public static Notification create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.geofence_channel_name), NotificationManager.IMPORTANCE_LOW);
            // Runs on every call to create; registering an existing channel id again keeps the
            // importance the channel already has.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            return new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.geofence_notification_text))
                    .setOngoing(true)
                    .build();
        }
        // Before API 26 only the one-argument builder exists; the icon, title and ongoing flag
        // match the branch above.
        return new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.geofence_notification_text))
                .setOngoing(true)
                .build();
    }
}

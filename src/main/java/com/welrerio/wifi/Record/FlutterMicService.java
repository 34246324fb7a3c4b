/*
 * Runs as a started foreground service whose only job is to post an ongoing notification, typed as
 * microphone use on Android Q and later. The notification is built and the service promoted to
 * foreground in onCreate, and onDestroy removes it. A channel is registered first on Android O and
 * later, and tapping the notification opens MagicHome2FlutterActivity.
 */
package com.welrerio.wifi.Record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.MagicHome2FlutterActivity;

public class FlutterMicService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused outright, so the service can only be used through start and stop
        // requests.
        throw new UnsupportedOperationException("UnSupport Binding");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Promoting to foreground during creation means the notification is up before any start
        // command is handled.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getStringRes(R.string.mic_service_mode);
            NotificationChannel notificationChannel = new NotificationChannel("com.welrerio.wifi.Record.channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel is created once; on later creations the existing channel keeps its
            // settings, so a changed name only shows up on a fresh install or after the channel is
            // deleted.
            if (manager != null && manager.getNotificationChannel("com.welrerio.wifi.Record.channel") == null) {
                manager.createNotificationChannel(notificationChannel);
            }

        }

        final Intent notificationIntent = new Intent(getApplicationContext(), MagicHome2FlutterActivity.class);
        // SINGLE_TOP lets a tap reuse the activity when it is already on top instead of stacking a
        // second copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getApplicationContext(), "com.welrerio.wifi.Record.channel");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Notification notification = builder
                .setContentIntent(PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(App.getStringRes(R.string.mic_service_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(App.getStringRes(R.string.mic_service_content))
                .setWhen(System.currentTimeMillis())
                .build();

        // 设置为默认的声音
        notification.defaults = Notification.DEFAULT_SOUND;

        // A failing startForeground is only printed, so the service stays alive without foreground
        // status rather than crashing onCreate.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Notification id 134 differs from MusicService's 123, so both notifications can
                // be shown at the same time.
                startForeground(134, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(134, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

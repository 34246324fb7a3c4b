/*
 * Keeps music playback going after the app moves to the background by holding a foreground service
 * with a notification, typed as media playback on Android Q and later. onCreate builds the channel
 * (Android O and later) and the notification and calls startForeground, and onDestroy takes it
 * down. A tap on the notification brings MagicHome2FlutterActivity forward.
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

/**
 * 用来退出app到后台时候保持音乐运行
 */
public class MusicService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; a bind request ends in this exception.
        throw new UnsupportedOperationException("un support bind");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // With true, the notification is cleared as the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }

    private void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = App.getStringRes(R.string.music_channel_name);
            NotificationChannel notificationChannel = new NotificationChannel("com.welrerio.wifi.music.channel", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("");
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creation is skipped when the channel id already exists, so its first-registered name
            // and importance stay in effect.
            if (manager != null && manager.getNotificationChannel("com.welrerio.wifi.music.channel") == null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        final Intent notificationIntent = new Intent(getApplicationContext(), MagicHome2FlutterActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a builder without a channel id would produce a notification the
            // system refuses to show, so the id used above is passed here.
            builder = new Notification.Builder(getApplicationContext(), "com.welrerio.wifi.music.channel");
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        Notification notification = builder
                .setContentIntent(PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(App.getStringRes(R.string.music_channel_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(App.getStringRes(R.string.content_music_play_background))
                .setWhen(System.currentTimeMillis())
                .build();

        // 设置为默认的声音
        notification.defaults = Notification.DEFAULT_SOUND;


        // Unlike FlutterMicService, nothing catches a startForeground failure here, so such an
        // exception escapes onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(123, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(123, notification);
        }
    }
}

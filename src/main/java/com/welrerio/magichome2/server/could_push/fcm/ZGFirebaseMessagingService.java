/*
 * Receives Firebase messages while this service runs and hands each one to
 * ZGMessageReceiver.handleFirebaseMessage after logging its data payload; onCreate only logs that
 * the service started.
 */
package com.welrerio.magichome2.server.could_push.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrerio.magichome2.server.could_push.ZGMessageReceiver;

public class ZGFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("MPS:ZGFirebaseMessagingService", "ZGFirebaseMessagingService oncreate");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("MPS:ZGFirebaseMessagingService", "onMessageReceived: " + message.getData());

        ZGMessageReceiver.handleFirebaseMessage(message);
    }
}

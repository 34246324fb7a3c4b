/*
 * Sets up the default FirebaseApp from credentials the caller passes in, then reads the messaging
 * token through it. init must have run before getToken, because FirebaseMessaging.getInstance
 * needs the default app.
 */
package fcm;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Starts Firebase (FCM) from the credentials that the Dart side's push settings give, and reads the FCM token.
 */
public class FirebasePushHelper {
    private static final FirebasePushHelper instance = new FirebasePushHelper();

    public static FirebasePushHelper getInstance() {
        return instance;
    }

    /** Initialises the default FirebaseApp once; apiKey and projectId may be null. */
    public synchronized void init(Application application, String senderId, String applicationId, String projectId, String apiKey) {
        // Once any app exists, later calls do nothing, even if they pass other credentials.
        if (!FirebaseApp.getApps(application).isEmpty()) {
            return;
        }
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder().setGcmSenderId(senderId).setApplicationId(applicationId);
        if (projectId != null) {
            builder.setProjectId(projectId);
        }
        if (apiKey != null) {
            builder.setApiKey(apiKey);
        }
        FirebaseApp.initializeApp(application, builder.build());
        Log.i("FirebasePushHelper", "FirebaseApp initialised for sender " + senderId);
    }

    /** Blocks until FCM hands out the token: call it off the main thread. */
    public String getToken() throws Exception {
        // Tasks.await throws IllegalStateException on the main thread, and it rethrows the task's
        // failure wrapped in ExecutionException.
        return Tasks.await(FirebaseMessaging.getInstance().getToken());
    }
}

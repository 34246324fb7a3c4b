/*
 * These tests start the main activity with a route intent, send initApp, and register a Dart-side
 * handler for PushFlutterApi.onPushMessageReceive that records each message's params. Host calls
 * go over PushHostApi pigeon channels as {params:{key:value}}, and the test polls the main looper
 * until the answer arrives. Push messages are injected as broadcasts using the push SDK's
 * MessageReceiver actions, or passed straight to the FCM service, and must reach the recording
 * handler in order. Opened notifications and the popup activity are checked by the activity or
 * view intent each one starts, both with the main activity running and after it is destroyed.
 */
package com.welrerio.magichome2.server.could_push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.welrerio.magichome2.server.could_push.fcm.ZGFirebaseMessagingService;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushServerTest {
    private Application app;
    /**
     * Kept as a controller so the second test can destroy the main activity partway through.
     */
    private ActivityController<MagicHome2FlutterActivity> main;
    /**
     * The engine of the main activity. Every channel in these tests is built on its messenger.
     */
    private FlutterEngine engine;
    /** What the Dart side got on PushFlutterApi.onPushMessageReceive. */
    private final List<Map<String, Object>> received = new ArrayList<>();

    /** The main screen starts, the Dart side asks for the app's start (initApp) and listens for push messages. */
    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = MagicHome2FlutterActivity.createIntent(app, 108, "home_page", null);
        main = Robolectric.buildActivity(MagicHome2FlutterActivity.class, intent).setup();
        engine = main.get().getFlutterEngine();
        // initApp is sent before the push handler is set. The first test then calls the push
        // utility's init again directly to inspect the notification channel.
        new MethodChannel(engine.getDartExecutor().getDartMessenger(), "magichome/init").invokeMethod("initApp", null);
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon.PushFlutterApi.onPushMessageReceive",
                new StandardMessageCodec()).setMessageHandler((message, reply) -> {
            received.add((Map<String, Object>) ((Map<String, Object>) message).get("params"));
            Map<String, Object> result = new HashMap<>();
            result.put("code", 0L);
            reply.reply(result);
        });
    }

    /**
     * Wraps one key and value as {params:{key:value}}. The answer may be posted from another
     * thread, so the loop sleeps 20 ms and idles the looper up to 100 times. A reply still missing
     * after about 2 s makes the cast chain throw.
     */
    private Map<String, Object> call(String method, String key, Object value) throws InterruptedException {
        Map<Object, Object> params = new HashMap<>();
        params.put(key, value);
        Map<String, Object> request = new HashMap<>();
        request.put("params", params);
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<Object>(engine.getDartExecutor().getDartMessenger(), "dev.flutter.pigeon.PushHostApi." + method,
                new StandardMessageCodec()).send(request, reply::set);
        for (int i = 0; i < 100 && reply.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (Map<String, Object>) ((Map<String, Object>) reply.get()).get("result");
    }

    /**
     * Reads the switch state through the SDK's checkPushChannelStatus. It gives "on"/"off" or the
     * error code, and only if the callback runs before this method returns; otherwise it returns
     * null.
     */
    private static String status(CloudPushService service) {
        AtomicReference<String> status = new AtomicReference<>();
        service.checkPushChannelStatus(new CommonCallback() {
            public void onSuccess(String response) { status.set(response); }
            public void onFailed(String errorCode, String errorMessage) { status.set(errorCode); }
        });
        return status.get();
    }

    /** initPush registers Aliyun and FCM; the token, the on/off switch and a delivered notification follow. */
    @Test
    public void pushIsRegisteredSwitchedAndDelivered() throws Exception {
        // initApp starts the push SDK once a process; its notification channel is checked on this test's application.
        AliCloudPushUtil.getInstance().init(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // After init, notification channel "1" must exist with IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("1").getImportance());

        // One fcm entry in registerChannels. Its sendId of 4711 becomes the FirebaseApp sender id
        // checked next.
        String init = "{\"registerChannels\":[{\"channel\":\"fcm\",\"sendId\":\"4711\",\"applicationId\":\"1:4711:android:ab\","
                + "\"projectId\":\"light-push\",\"apiKey\":\"key-1\"}]}";
        assertEquals(0L, call("initPush", "pushInitJson", init).get("code"));
        assertEquals("4711", FirebaseApp.getInstance().getOptions().getGcmSenderId());
        // A channel entry of "hms" is answered with code -1.
        assertEquals(-1L, call("initPush", "pushInitJson", "{\"registerChannels\":[{\"channel\":\"hms\"}]}").get("code"));

        // No Play services on this phone: the Aliyun channel and its device id.
        JSONObject data = new JSONObject((String) call("getBindDevicePushParams", "useAndroidFCM", true).get("data"));
        // With useAndroidFCM true but no Play services, the answer names the ALI channel and uses
        // the SDK's device id as tokenId.
        CloudPushService service = PushServiceFactory.getCloudPushService();
        assertEquals("ALI", data.getString("channel"));
        assertEquals(service.getDeviceId(), data.getString("tokenId"));

        // The switch is turned off and then on, and each time the SDK's own channel status is read
        // back.
        call("enablePush", "enable", false);
        assertEquals("off", status(service));
        call("enablePush", "enable", true);
        assertEquals("on", status(service));

        // The broadcast is restricted to this app's package so only its receiver gets it. extraMap
        // is sent as a JSON string but arrives at Dart as a map, so the native side parses it
        // before forwarding.
        app.sendBroadcast(new Intent(MessageReceiver.RECEIVE).setPackage(app.getPackageName()).putExtra("type", "notification")
                .putExtra("title", "Porch light").putExtra("summary", "Turned on at sunset").putExtra("extraMap", "{\"msgCode\":\"SCENE\"}"));
        // Idling delivers the broadcast and then the channel message it triggers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Porch light", received.get(0).get("title"));
        assertEquals("SCENE", ((Map<?, ?>) received.get(0).get("extraMap")).get("msgCode"));

        // A data-only FCM message takes the service's path and becomes the second entry, with
        // msgCode inside extraMap.
        ZGFirebaseMessagingService fcm = Robolectric.buildService(ZGFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("4711@fcm").addData("msgCode", "OTA").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OTA", ((Map<?, ?>) received.get(1).get("extraMap")).get("msgCode"));
    }

    /**
     * An opened notification opens the Flutter page or the WEB_URL; with the main screen closed, a vendor-channel tap
     * opens the app on the page and the popup finishes.
     */
    @Test
    public void openedNotificationsOpenThePageOrTheUrl() {
        // Opening an ALARM notification starts the main activity with a route that names
        // push_message_handle_page and contains the code.
        app.sendBroadcast(new Intent(MessageReceiver.NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra("title", "Alarm").putExtra("extraMap", "{\"msgCode\":\"ALARM\",\"deviceId\":\"42\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MagicHome2FlutterActivity.class.getName(), page.getComponent().getClassName());
        String route = page.getStringExtra("route");
        assertTrue(route, route.contains("push_message_handle_page") && route.contains("ALARM"));
        // A WEB_URL code does not open a Flutter page. The started intent carries the url from
        // extraMap as its data.
        app.sendBroadcast(new Intent(MessageReceiver.NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra("extraMap", "{\"msgCode\":\"WEB_URL\",\"url\":\"https://lights.example/offer\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://lights.example/offer"), shadowOf(app).getNextStartedActivity().getData());

        Intent tap = new Intent(app, ThirdPushPopupActivity.class)
                .putExtra("extraMap", "{\"msgCode\":\"WEB_URL\",\"url\":\"https://lights.example/offer\"}");
        // Only create() is run, so the popup does its work in onCreate: it starts a VIEW intent
        // for the url and finishes itself.
        ThirdPushPopupActivity popup = Robolectric.buildActivity(ThirdPushPopupActivity.class, tap).create().get();
        Intent view = shadowOf(popup).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://lights.example/offer"), view.getData());
        assertTrue(popup.isFinishing());

        // With the main activity destroyed, an ALARM popup starts the app with a route beginning
        // "108/splash_page?" that still contains the push handling page.
        main.destroy();
        popup = Robolectric.buildActivity(ThirdPushPopupActivity.class, new Intent(app, ThirdPushPopupActivity.class)
                .putExtra("extraMap", "{\"msgCode\":\"ALARM\",\"deviceId\":\"42\"}")).create().get();
        route = shadowOf(popup).getNextStartedActivity().getStringExtra("route");
        assertTrue(route, route.startsWith("108/splash_page?") && route.contains("push_message_handle_page"));
        assertTrue(popup.isFinishing());
    }
}

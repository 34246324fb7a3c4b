/*
 * Test helpers that play Flutter's Dart side against a MagicHome2FlutterActivity engine. start
 * builds and fully sets up the screen, then sends initApp. call and send post a
 * StandardMessageCodec message on a pigeon channel and block in waitFor until the reply arrives.
 * listen installs a handler that records what the app sends, and code and data unpack the reply
 * maps. waitFor runs Robolectric's main looper between checks, so work the app posts there can
 * progress while a helper waits.
 */
package com.welrerio.magichome2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Dart side of a started screen's engine, as the device tests play it: pigeon calls, their replies, and what the app sends. */
public final class DartSide {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private DartSide() {
    }

    /** Starts the main screen as the app does after consent, sends Dart's initApp and returns the Dart side of its engine. */
    public static BinaryMessenger startApp() {
        return dart(start());
    }

    /** startApp, returning the screen (to close it). */
    public static ActivityController<MagicHome2FlutterActivity> start() {
        ActivityController<MagicHome2FlutterActivity> screen = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup();
        // Sent without a result callback, so any reply is dropped.
        new MethodChannel(dart(screen), "magichome/init").invokeMethod("initApp", null);
        return screen;
    }

    /** start with Bluetooth on and its permissions granted, as the Bluetooth jobs need. */
    public static ActivityController<MagicHome2FlutterActivity> startWithBluetooth() {
        // Granted before start, so the screen already holds these permissions when it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return start();
    }

    /** The Dart side of a started screen's engine. */
    public static BinaryMessenger dart(ActivityController<MagicHome2FlutterActivity> screen) {
        return screen.get().getFlutterEngine().getDartExecutor().getDartMessenger();
    }

    public static Map<Object, Object> params(Object... pairs) {
        Map<Object, Object> map = new HashMap<>();
        // Arguments go key, value, key, value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /** The code of a host API's {result: {code}} reply. */
    public static long code(Map<?, ?> reply) {
        // The reply's text becomes the failure message. Number covers both an Integer and a Long
        // from the codec.
        assertTrue(reply.toString(), reply.get("result") instanceof Map);
        return ((Number) ((Map<?, ?>) reply.get("result")).get("code")).longValue();
    }

    /** The data of a host API's {result: {data}} reply. */
    public static Object data(Map<?, ?> reply) {
        // Unchecked: a reply without a "result" map throws here.
        return ((Map<?, ?>) reply.get("result")).get("data");
    }

    /** Calls "dev.flutter.pigeon." + method with {params} and waits for the reply. */
    public static Map<?, ?> call(BinaryMessenger dart, String method, Map<Object, Object> params) {
        Map<String, Object> message = new HashMap<>();
        message.put("params", params);
        return send(dart, "dev.flutter.pigeon." + method, message);
    }

    public static Map<?, ?> send(BinaryMessenger dart, String channel, Object message) {
        AtomicReference<Object> reply = new AtomicReference<>();
        // reply::set stores whatever the handler answers, so a null answer looks the same as no
        // answer.
        new BasicMessageChannel<>(dart, channel, new StandardMessageCodec()).send(message, reply::set);
        // Passing true lets delayed tasks run, so replies the app posts with a delay still arrive.
        // A missing or null reply ends in the one-minute timeout.
        waitFor(() -> reply.get() != null, true);
        return (Map<?, ?>) reply.get();
    }

    /** Collects what the app sends on "dev.flutter.pigeon." + channel, answering code 0. */
    public static List<Object> listen(BinaryMessenger dart, String channel) {
        // CopyOnWriteArrayList lets the test iterate the list while the handler appends, without
        // ConcurrentModificationException.
        List<Object> messages = new CopyOnWriteArrayList<>();
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon." + channel, new StandardMessageCodec()).setMessageHandler((message, reply) -> {
            messages.add(message);
            // Every message is answered with {code: 0}, the shape that code() reads.
            reply.reply(params("code", 0));
        });
        return messages;
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, false);
    }

    /** Waits up to a minute, running the main looper (and, when asked, its delayed tasks, no faster than real time). */
    public static void waitFor(BooleanSupplier condition, boolean runDelayed) {
        // The minute is measured in real time by System.currentTimeMillis, not on the looper's
        // clock.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // idleFor moves the looper clock forward 20 ms and runs what falls due; idle runs only
            // what is already due and leaves delayed tasks waiting. Together with the real 20 ms
            // sleep below, the looper clock advances no faster than the wall clock.
            if (runDelayed) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            else shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each looper pass, so a condition that is already true
            // returns after a single pass.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of a silent return.
                throw new AssertionError(e);
            }
        }
    }
}

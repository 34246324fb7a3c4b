/*
 * Shares one DisBoard Bluetooth scanner among many handlers and keeps it scanning while at least
 * one handler is added and scanning is allowed. providePlatformPlugin must run first: it sets the
 * app context and the watchdog Handler, registers the service and registers the Bluetooth state
 * receiver. addHandler and removeHandler keep managerHandlers in step with DisBoard, starting the
 * scan on the first add and stopping it when the set empties. Bluetooth on/off broadcasts,
 * activity resume and a 20-second watchdog start, stop or restart the scan, and a restart reaches
 * DisBoard's private scanner through reflection. onDetachedFromActivity undoes all of this.
 */
package com.welrerio.magichome2.server.base;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.scan.DeviceScanner;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.reactivex.rxjava3.internal.schedulers.SingleScheduler;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

@Keep
public class DisBoardServer implements BoardHandlerManager, FlutterPlugin, ActivityAware, DefaultLifecycleObserver {

    private static final String TAG = "DisBoardServer";

    /**
     * Watchdog message codes: WATCH_WHAT is the periodic check, and START_WHAT only schedules the
     * first check.
     */
    private static final int WATCH_WHAT = 0x04;
    private static final int START_WHAT = 0x05;

    private Context appContext;
    private final DisBoard disBoard = new DisBoard();
    /**
     * Handlers added through addHandler; watchScannerHandler is not counted, and whether this set
     * is empty decides whether scanning should run.
     */
    private final Set<BaseHandler> managerHandlers = new HashSet<>();
    /**
     * DisBoard's private "deviceScanner", read by reflection on the first successful start; it is
     * null again after a failed start or a detach, so the next start reads it anew.
     */
    private DeviceScanner hackDisBoardScanner;
    private boolean isScanning = false;
    /**
     * Set by each watchdog check and cleared by each advertisement; if it is still set at the next
     * check, a whole 20-second period passed with no advertisement.
     */
    private boolean restartScannerTag = false;
    private Handler restartScannerHandler;
    private ActivityPluginBinding activityPluginBinding;

    private void checkInitFinish() {
        if (appContext == null) {
            throw new RuntimeException("Server no init finish");
        }
    }

    /**
     * Starts or resumes scanning only when Bluetooth is on and the needed permission is held;
     * otherwise it returns quietly and leaves the start to the receiver or onResume.
     * disBoard.start runs on every call; the first call also fetches the scanner, while later
     * calls boot that same scanner again only if scanning had stopped.
     */
    private synchronized void hackDisBoardStart() {
        if (!checkEnableStart()) {
            return;
        }
        try {
            disBoard.start(appContext, it -> {
            });
            if (hackDisBoardScanner == null) {
                Field hackDisBoardScannerField = disBoard.getClass().getDeclaredField("deviceScanner");
                hackDisBoardScannerField.setAccessible(true);
                hackDisBoardScanner = (DeviceScanner) hackDisBoardScannerField.get(disBoard);
                // Adding the watch handler and sending START_WHAT with a cleared tag arms the
                // watchdog; the first check comes 20 seconds later.
                disBoard.addHandler(watchScannerHandler);
                restartScannerTag = false;
                restartScannerHandler.sendEmptyMessage(START_WHAT);
            } else if (!isScanning) {
                disBoard.addHandler(watchScannerHandler);
                restartScannerTag = false;
                restartScannerHandler.sendEmptyMessage(START_WHAT);

                Field shutdownField = hackDisBoardScanner.getClass().getDeclaredField("shutdown");
                shutdownField.setAccessible(true);
                shutdownField.set(hackDisBoardScanner, false);

                hackDisBoardScanner.boot(appContext);
            }
            isScanning = true;
        } catch (Exception e) {
            // Any failure, such as a missing field, shuts DisBoard down and forgets the scanner;
            // isScanning is left false, so onResume can try again.
            disBoard.shutdown(appContext);
            hackDisBoardStop();
            hackDisBoardScanner = null;
        }
    }

    /**
     * Stops the scanner and removes pending watchdog checks, but DisBoard and the added handlers
     * stay in place, so a later start resumes with them.
     */
    private synchronized void hackDisBoardStop() {
        isScanning = false;
        disBoard.removeHandler(watchScannerHandler);
        restartScannerHandler.removeMessages(WATCH_WHAT);
        if (hackDisBoardScanner != null) {
            hackDisBoardScanner.shutdown(appContext);
        }
    }

    private void restartScanner() {
        hackDisBoardStop();
        hackDisBoardStart();
    }

    @Override
    public void addHandler(final BaseHandler handler) {
        // A duplicate returns before the init check, so it is ignored quietly even before
        // providePlatformPlugin has run.
        if (managerHandlers.contains(handler)) {
            return;
        }
        checkInitFinish();
        disBoard.addHandler(handler);
        managerHandlers.add(handler);
        // If starting is not allowed yet, the handler stays registered and scanning begins later,
        // when Bluetooth turns on or the activity resumes.
        hackDisBoardStart();
    }

    /**
     * Requires Bluetooth to be on plus one permission that depends on the Android version:
     * BLUETOOTH_CONNECT from API 31, ACCESS_FINE_LOCATION on API 28 to 30, and
     * ACCESS_COARSE_LOCATION below that.
     */
    boolean checkEnableStart() {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                return false;
            }
        } else if (appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * The activity must be a FlutterActivity; observing its lifecycle is what delivers onResume.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
        ((FlutterActivity) activityPluginBinding.getActivity()).getLifecycle().addObserver(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        ((FlutterActivity) activityPluginBinding.getActivity()).getLifecycle().removeObserver(this);
        activityPluginBinding = null;
        // Tears everything down: the service, DisBoard, the tracked handlers (so they can be added
        // again), the scanning state with the scanner DisBoard dropped, every pending watchdog
        // message, and the Bluetooth receiver.
        unRegisterService(BoardHandlerManager.class);
        disBoard.shutdown(appContext);
        for (BaseHandler handler : managerHandlers) {
            disBoard.removeHandler(handler);
        }
        managerHandlers.clear();
        isScanning = false;
        hackDisBoardScanner = null;
        restartScannerHandler.removeCallbacksAndMessages(null);
        appContext.unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    /**
     * Restarts only when handlers are waiting and scanning is off, for example after an earlier
     * start was refused or failed.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        if (!managerHandlers.isEmpty() && !isScanning) {
            restartScanner();
        }
    }

    @Override
    public void providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        appContext = activity.getApplicationContext();
        flutterEngine.getPlugins().add(this);
        // Replaces RxJava's io scheduler for the whole process with one single-thread scheduler,
        // so all io() work runs one task at a time.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> handlersWorkScheduler);
        if (restartScannerHandler == null) {
            // Watchdog: restarts the scanner when no advertisement arrived between two checks
            restartScannerHandler = HandlerCompat.createAsync(Looper.getMainLooper(), message -> {
                if (message.what == WATCH_WHAT) {
                    if (restartScannerTag) {
                        // A restart that starts scanning again queues its own START_WHAT, which
                        // begins the next round; one that does not leaves the watchdog stopped.
                        restartScanner();
                        return true;
                    }
                    restartScannerTag = true;
                }
                // For example, START_WHAT at 0 seconds schedules a check at 20 seconds, which sets
                // the tag; if no advertisement clears the tag, the check at 40 seconds restarts
                // the scanner.
                restartScannerHandler.sendEmptyMessageDelayed(WATCH_WHAT, 20000);
                return true;
            });
        }

        registerService(BoardHandlerManager.class, this);
        IntentFilter bluetoothStateFilter = new IntentFilter();
        bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        appContext.registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
    }

    @Override
    public void removeHandler(BaseHandler handler) {
        // Unlike addHandler, this runs the init check first, so it throws before
        // providePlatformPlugin even for an unknown handler; otherwise, removing an unknown
        // handler still stops scanning when the set is empty.
        checkInitFinish();
        disBoard.removeHandler(handler);
        managerHandlers.remove(handler);
        if (managerHandlers.isEmpty()) {
            hackDisBoardStop();
        }
    }

    //<editor-fold desc="广播">
    private final BaseHandler watchScannerHandler = new BaseHandler() {
        @Override
        public boolean onFilter(byte[] adv, ScanResult result) {
            // Any advertisement offered to this filter clears the tag, which postpones the
            // watchdog restart by another check period.
            restartScannerTag = false;
            return false;
        }
    };

    private final SingleScheduler handlersWorkScheduler = new SingleScheduler();

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the final STATE_ON and STATE_OFF states act, and only while handlers are added;
            // the turning-on and turning-off states are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                if (state == BluetoothAdapter.STATE_ON) {
                    if (!managerHandlers.isEmpty()) {
                        hackDisBoardStart();
                    }
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    if (!managerHandlers.isEmpty()) {
                        hackDisBoardStop();
                    }
                }
            }
        }
    };
    //</editor-fold>
}

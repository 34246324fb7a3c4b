/*
 * Handles home-screen widget broadcasts. A tap on a collection item is resolved to a stored
 * DeviceItem using the widget id and the cell position. The item is then sent to the
 * WidgetDataLoader as a power toggle or a scene trigger, and the result is drawn through
 * WidgetUpdater. A successful toggle flips the item's on flag and saves it to the
 * WidgetDeviceStore, which WidgetService reads when it draws cells. onUpdate redraws each widget
 * and syncs its first device, and onDeleted drops the widget's entries from the store.
 */
package com.welrerio.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.briturn.light.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import device.util.InstanceCache;
import app.network.ErrorConsumer;
import app.widget.WidgetDataLoader;
import data.WidgetDeviceStore;
import manager.DeviceSyncManager;
import manager.WidgetUpdater;
import model.DeviceItem;

import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Only a true result flips and saves the local on state, but the widget is updated whether or
     * not the command worked. The grid refresh follows 100 ms later on the App handler.
     */
    private void onGridCommandResult(final DeviceItem deviceItem, final WidgetDeviceStore store, final AppWidgetManager manager, final Context context, Boolean ok) {
        if (ok) {
            Log.i("widget", "WidgetProvider sendCommandForDevice succeed");
            deviceItem.on = !deviceItem.on;
            store.saveDevice(deviceItem);
        }
        WidgetUpdater.updateWidget(manager, deviceItem.widgetId, context);
        App.getHandler().postDelayed(() -> refreshGridWidget(manager, deviceItem, context), 100);
    }

    /**
     * Rebuilds this provider class's views and marks the R.id.gv collection as changed, which
     * makes the WidgetService factory reload its items in onDataSetChanged.
     */
    private void refreshGridWidget(AppWidgetManager manager, DeviceItem deviceItem, Context context) {
        WidgetUpdater.updateWidgetView(manager, deviceItem.widgetId, context, getClass());
        manager.notifyAppWidgetViewDataChanged(deviceItem.widgetId, R.id.gv);
    }

    /**
     * Same flow as onGridCommandResult: flip and save on a true result, update the widget, then
     * run refreshListWidget 100 ms later.
     */
    private void onListCommandResult(final DeviceItem deviceItem, final WidgetDeviceStore store, final AppWidgetManager manager, final Context context, Boolean ok) {
        if (ok) {
            Log.i("widget", "WidgetProvider sendCommandForDevice succeed");
            deviceItem.on = !deviceItem.on;
            store.saveDevice(deviceItem);
        }
        WidgetUpdater.updateWidget(manager, deviceItem.widgetId, context);
        App.getHandler().postDelayed(() -> refreshListWidget(manager, deviceItem, context), 100);
    }

    private void refreshListWidget(AppWidgetManager manager, DeviceItem deviceItem, Context context) {
        WidgetUpdater.updateWidgetView(manager, deviceItem.widgetId, context, getClass());
        manager.notifyAppWidgetViewDataChanged(deviceItem.widgetId, R.id.gv);
    }

    /**
     * Redraws the views without notifying the collection; used after an options change.
     */
    private void refreshWidgetById(AppWidgetManager manager, int widgetId, final Context context) {
        WidgetUpdater.updateWidgetView(manager, widgetId, context, getClass());
    }

    /**
     * Drops each deleted widget id's entries from the shared store before the base handling.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i("widget", "onDeleted class: " + getClass());
        WidgetDeviceStore store = WidgetDeviceStore.getInstance();
        for (int widgetId : appWidgetIds) {
            store.removeWidget(widgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Handles collection taps and options changes here, then passes every action that was not cut
     * short to the base class, which routes standard widget broadcasts to onUpdate, onDeleted and
     * the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e("widget", "GridWidgetProvider onReceive : " + intent.getAction());
        // A broadcast without an action is ignored, including by the base class.
        if (action == null) {
            return;
        }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        WidgetDeviceStore store = WidgetDeviceStore.getInstance();
        // Falls back to 0 when the intent carries no widget id.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        if (action.equals("com.welrerio.wifi.Widget.COLLECTION_VIEW_ACTION")) {
            int pos = intent.getIntExtra("com.welrerio.wifi.Widget.COLLECTION_VIEW_EXTRA", 0);
            // The position comes from the fill-in intent built in WidgetService.getViewAt, so it
            // indexes the same list the factory drew; for example, tapping the third cell sends 2.
            DeviceItem item = store.getDevicesForWidget(widgetId).get(pos);
            // The loading state is shown first; every branch below calls updateWidget afterwards,
            // either directly or from a request callback.
            WidgetUpdater.showLoading(manager, widgetId, context);
            // 1 = device, 2 = group, 3 = scene; anything else or offline just resyncs
            switch (item.type) {
                case 1:
                case 2:
                case 3:
                    if (item.online) {
                        if (item.type == 1) {
                            toggleGridDevice(item, store, manager, context);
                        } else if (item.type == 2) {
                            toggleListDevice(item, store, manager, context);
                        } else if (item.type == 3) {
                            executeScene(item, manager, context);
                        } else {
                            WidgetUpdater.updateWidget(manager, widgetId, context);
                        }
                    } else {
                        // An offline item gets no command: the widget's first stored device is
                        // resynced and the widget is redrawn, and the early return skips the base
                        // onReceive.
                        syncWidgetDevice(widgetId, context, manager);
                        WidgetUpdater.updateWidget(manager, widgetId, context);
                        return;
                    }
                    break;
                default:
                    // Unknown types take the same resync path as offline items.
                    syncWidgetDevice(widgetId, context, manager);
                    WidgetUpdater.updateWidget(manager, widgetId, context);
                    return;
            }
        } else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")) {
            // Options changes, such as a resize, get a view redraw one second later.
            App.getHandler().postDelayed(() -> refreshWidgetById(manager, widgetId, context), 1000);
        }
        super.onReceive(context, intent);
    }

    /**
     * Sends the opposite of the current power state: an item that is on gets TURN_OFF, otherwise
     * TURN_ON. The local flag changes only after a successful result; on a request error a toast
     * shows the message and the widget is redrawn unchanged.
     */
    private void toggleGridDevice(final DeviceItem item, final WidgetDeviceStore store, final AppWidgetManager manager, final Context context) {
        String command = item.on ? "TURN_OFF" : "TURN_ON";
        InstanceCache.getInstance(WidgetDataLoader.class)
                .sendDeviceCommand(item.id, item.entityType, "POWER", command)
                .subscribe(ok -> onGridCommandResult(item, store, manager, context, ok),
                        new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException error) {
                                showRequestError(context, error);
                                WidgetUpdater.updateWidget(manager, item.widgetId, context);
                            }
                        });
    }

    /**
     * Sends the same request as toggleGridDevice; only the success handler differs.
     */
    private void toggleListDevice(final DeviceItem item, final WidgetDeviceStore store, final AppWidgetManager manager, final Context context) {
        String command = item.on ? "TURN_OFF" : "TURN_ON";
        InstanceCache.getInstance(WidgetDataLoader.class)
                .sendDeviceCommand(item.id, item.entityType, "POWER", command)
                .subscribe(ok -> onListCommandResult(item, store, manager, context, ok),
                        new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException error) {
                                showRequestError(context, error);
                                WidgetUpdater.updateWidget(manager, item.widgetId, context);
                            }
                        });
    }

    /**
     * Scenes have no on state, so both success and error just redraw the widget, and an error also
     * shows a toast.
     */
    private void executeScene(final DeviceItem deviceItem, final AppWidgetManager manager, final Context context) {
        InstanceCache.getInstance(WidgetDataLoader.class).triggerScene(deviceItem.id)
                .subscribe(ok -> onSceneCommandResult(manager, deviceItem, context, ok),
                        new ErrorConsumer() {
                            @Override
                            public void onError(RequestErrorException error) {
                                showRequestError(context, error);
                                WidgetUpdater.updateWidget(manager, deviceItem.widgetId, context);
                            }
                        });
    }

    /**
     * Logs only on success, but redraws the widget for any result.
     */
    private static void onSceneCommandResult(AppWidgetManager manager, DeviceItem scene, Context context, Boolean ok) {
        if (ok) {
            Log.i("widget", "WidgetProvider sendCommandForScene succeed");
        }
        WidgetUpdater.updateWidget(manager, scene.widgetId, context);
    }

    private void showRequestError(Context context, RequestErrorException error) {
        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Resyncs only the first device stored for the widget; a widget with no stored items triggers
     * nothing.
     */
    private void syncWidgetDevice(int widgetId, Context context, AppWidgetManager manager) {
        List<DeviceItem> itemList = WidgetDeviceStore.getInstance().getDevicesForWidget(widgetId);
        if (itemList.size() == 0) {
            return;
        }
        long deviceId = itemList.get(0).id;
        DeviceSyncManager.getInstance().syncDevice(deviceId);
    }

    /**
     * For each id the system asks to update, redraws the views first and then requests a sync of
     * that widget's first device.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("widget", "onUpdate class: " + getClass());
        for (int widgetId : appWidgetIds) {
            WidgetUpdater.updateWidgetView(appWidgetManager, widgetId, context, this.getClass());
            Log.i("widget", "onUpdate widgetId: " + widgetId);
            syncWidgetDevice(widgetId, context, appWidgetManager);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Only logs; the delayed redraw for options changes is scheduled in onReceive.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.i("widget", "onAppWidgetOptionsChanged class: " + getClass());
    }
}

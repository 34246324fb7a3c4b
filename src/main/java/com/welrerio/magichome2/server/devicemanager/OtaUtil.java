/*
 * Starts an OTA run. It registers an OtaScanHandler with BoardHandlerManager and posts a 15-second
 * scan timeout on the main looper. Status maps become messages on the caller's handler with what =
 * 1 and the map as obj; completion becomes what = 2 with no obj. If no matching device appears
 * before the timeout, onScanTimeout unregisters the scan handler, reports status -1 with code -8
 * and then signals done; a match cancels that timeout first.
 */
package com.welrerio.magichome2.server.devicemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.os.HandlerCompat;

import com.welrerio.magichome2.server.base.BoardHandlerManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.network.JsonHelper;

import androidx.arch.core.util.Function;

import service.ServiceLocator;

public class OtaUtil {

    static BoardHandlerManager getBaseServer(){
        return ServiceLocator.getService(BoardHandlerManager.class);
    }

    public static void startOta(Context context, Long devId, String mac, File file, Handler handler) {
        Function<Map, Void> statusCallback = (result) -> sendStatus(handler, result);
        Function<Void, Void> doneCallback = v -> sendDone(handler, v);
        // An async handler's messages are not held back by synchronization barriers; this one
        // carries both the timeout and the scan handler's own removal.
        Handler mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
        OtaScanHandler scanHandler = new OtaScanHandler(mac, mainThreadHandler, file, context, statusCallback, doneCallback, devId);
        getBaseServer().addHandler(scanHandler);
        //超时在静态方法onScanTimeout中实现
        HandlerCompat.postDelayed(mainThreadHandler, () -> onScanTimeout(scanHandler, mac, devId, statusCallback, doneCallback), "scanTimeout", 15000L);
    }

    private static Void sendStatus(Handler handler, Map result) {
        // Message.obtain(handler) sets the handler as the target, so sendMessage delivers to the
        // handler the caller passed in.
        Message message = Message.obtain(handler);
        message.what = 1;
        message.obj = result;
        handler.sendMessage(message);
        return null;
    }

    private static Void sendDone(Handler handler, Void result) {
        Message message = Message.obtain(handler);
        message.what = 2;
        handler.sendMessage(message);
        return null;
    }

    private static void onScanTimeout(OtaScanHandler scanHandler, String mac, Long devId, Function statusCallback, Function doneCallback) {
        getBaseServer().removeHandler(scanHandler);
        Map mapMsg = new HashMap();
        mapMsg.put("code", -8);
        mapMsg.put("msg", "scanTimeout");
        // Uses the same four keys as OtaScanHandler.buildStatus, but unlike the failure paths, no
        // status 10 is sent before done.
        Map status = new HashMap();
        status.put("status", -1);
        status.put("statusData", JsonHelper.getInstance().toJson(mapMsg));
        status.put("mac", mac);
        status.put("devId", devId);
        statusCallback.apply(status);
        doneCallback.apply(null);
    }

}

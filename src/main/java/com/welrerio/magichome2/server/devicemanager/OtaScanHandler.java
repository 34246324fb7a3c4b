/*
 * Scan filter that waits for one device with a given MAC and then runs a firmware update on it.
 * onFilter wraps each scan result in a ZGHBDevice and compares MACs without colons and without
 * regard to case. On the first match it cancels the scan timeout, posts its own removal from
 * BoardHandlerManager and starts runOta on a new thread. runOta reads the firmware file, puts the
 * device into a ZGHBDeviceHandler's private device map and starts the update through
 * OtaCallbackAdapter. The matched flag is the only state that changes after construction.
 */
package com.welrerio.magichome2.server.devicemanager;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.network.JsonHelper;

import androidx.arch.core.util.Function;

class OtaScanHandler extends BaseHandler {
   final String mac;
   final Handler handler;
   final File file;
   final Context context;
   final Function statusCallback;
   final Function doneCallback;
   final Long devId;
   /**
    * Set on the first match so later scan results are ignored; it is never reset, so one instance
    * serves one update.
    */
   boolean matched = false;

   OtaScanHandler(String mac, Handler handler, File file, Context context, Function statusCallback, Function doneCallback, Long devId) {
      this.mac = mac;
      this.handler = handler;
      this.file = file;
      this.context = context;
      this.statusCallback = statusCallback;
      this.doneCallback = doneCallback;
      this.devId = devId;
   }

   private void unregister() {
      OtaUtil.getBaseServer().removeHandler(this);
   }

   private void runOta(File file, ZGHBDevice device, Context context, Function statusCallback, Function doneCallback) {
      try {
         FileInputStream is = new FileInputStream(file);
         byte[] bytes = new byte[is.available()];
         is.read(bytes);
         is.close();
         String deviceId = device.getResult().getDevice().getAddress();
         ZGHBDeviceHandler deviceHandler = new ZGHBDeviceHandler(Collections.emptyList(), context);
         // Register the scanned device in the handler's private device cache so OTA can find it
         Field field = ZGHBDeviceHandler.class.getDeclaredField("devices");
         field.setAccessible(true);
         TimeCapsuleUtils devices = (TimeCapsuleUtils) field.get(deviceHandler);
         devices.put(deviceId, device);
         deviceHandler.startOTA(deviceId, bytes, new OtaCallbackAdapter(this, statusCallback, doneCallback));
      } catch (Exception error) {
         // Setup failures, such as file reading or the reflective lookup, are reported like
         // OtaCallbackAdapter's generic failure: code -99 with the message, status -1, then status
         // 10 and done.
         Map mapError = new HashMap();
         mapError.put("code", -99);
         mapError.put("msg", error.getMessage());
         statusCallback.apply(this.buildStatus(-1, JsonHelper.getInstance().toJson(mapError)));
         statusCallback.apply(this.buildStatus(10, null));
         doneCallback.apply(null);
      }
   }

   /**
    * Every status map has the same four keys; for example, buildStatus(5, 42) gives status 5,
    * statusData 42, plus this handler's mac and devId.
    */
   Map<Object,Object> buildStatus(int status, Object data) {
      Map<Object,Object> statusTemp = new HashMap();
      statusTemp.put("status", status);
      statusTemp.put("statusData", data);
      statusTemp.put("mac", this.mac);
      statusTemp.put("devId", this.devId);
      return statusTemp;
   }

   void onDeviceFound(ZGHBDevice device) {
      matched = true;
      // The file read and the update start run on a new thread, off the thread that calls
      // onFilter.
      new Thread(() -> OtaScanHandler.this.runOta(OtaScanHandler.this.file,device,OtaScanHandler.this.context,OtaScanHandler.this.statusCallback,OtaScanHandler.this.doneCallback)).start();
   }

   @Override
   public boolean onFilter(byte[] bytes, ScanResult scanResult) {
      if (matched) {
         return false;
      } else {
         ZGHBDevice zghbDevice = new ZGHBDevice(scanResult);
         if (zghbDevice.getMacAddress().replace(":", "").equalsIgnoreCase(mac)) {
            // Cancels the delayed timeout that OtaUtil.startOta posted under the same
            // "scanTimeout" token, so a match and a timeout are not both reported.
            handler.removeCallbacksAndMessages("scanTimeout");
            // Removal is posted to run later on the handler's thread, not done inside onFilter
            // itself.
            handler.post(() -> OtaScanHandler.this.unregister());
            onDeviceFound(zghbDevice);
         }
         // Returns false for every scan result, whether or not it matched.
         return false;
      }
   }
}

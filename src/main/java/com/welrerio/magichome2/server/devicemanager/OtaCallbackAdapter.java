/*
 * Turns OTA library callbacks into status maps built by the owning OtaScanHandler and passes them
 * to statusCallback.
 */
package com.welrerio.magichome2.server.devicemanager;

import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.OTAException;

import java.util.HashMap;
import java.util.Map;

import app.network.JsonHelper;

import androidx.arch.core.util.Function;

class OtaCallbackAdapter implements OTACallback {
   final OtaScanHandler owner;
   final Function statusCallback;
   final Function doneCallback;
   OtaCallbackAdapter(OtaScanHandler owner, Function statusCallback, Function doneCallback) {
      this.owner = owner;
      this.statusCallback = statusCallback;
      this.doneCallback = doneCallback;
   }

   @Override
   public void onComplete() {
      // Success sends status 100, then status 10, then the done callback, always in that order.
      statusCallback.apply(owner.buildStatus(100, null));
      statusCallback.apply(owner.buildStatus(10, null));
      doneCallback.apply(null);
   }

   @Override
   public void onFailed(RuntimeException error) {
      // An OTAException reports only its code. Any other error reports code -99 and its message.
      // Either way the map is sent as JSON with status -1, followed by status 10 and done.
      Map mapError = new HashMap();
      if (error instanceof OTAException) {
         mapError.put("code", ((OTAException) error).getCode());
      } else {
         mapError.put("code", -99);
         mapError.put("msg", error.getMessage());
      }

      statusCallback.apply(owner.buildStatus(-1, JsonHelper.getInstance().toJson(mapError)));
      statusCallback.apply(owner.buildStatus(10, null));
      doneCallback.apply(null);
   }

   @Override
   public void onProgress(int progress) {
      // Progress goes out as status 5, with the raw progress number as statusData.
      statusCallback.apply(owner.buildStatus(5, progress));
   }
}

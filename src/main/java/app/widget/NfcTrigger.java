package app.widget;

import al.a_2;

import com.google.gson.JsonObject;

import app.network.HttpApi;

import app.network2.JsonRequestBody;

import yk.h_2;
import yk.i_2;

public class NfcTrigger {

    /**
     * 触发nfc
     */
    public h_2<Boolean> triggerNfc(String nfcCode, long homeId) {
        return h_2.f(emitter -> postNfcTrigger(nfcCode, homeId, emitter));
    }

    private static void postNfcTrigger(String nfcCode, long homeId, i_2 emitter) {
        JsonObject json = new JsonObject();
        json.addProperty("nfcCode", nfcCode);
        json.addProperty("homeId", homeId);

        HttpApi.request("/app/smart/trigger/nfc",
                        JsonRequestBody.jsonBody(json.toString()))
                .e(a_2.a())
                .h(
                        result -> emitResult(emitter, result),
                        error -> emitError(emitter, error)
                );
    }

    private static void emitResult(i_2 emitter, Object result) {
        emitter.onNext(((Boolean) result).booleanValue());
    }

    private static void emitError(i_2 emitter, Throwable error) {
        error.printStackTrace();
        emitter.a(error);
    }
}

/*
 * Sends an NFC trigger for a home to the smart-trigger endpoint and exposes the result as an
 * Observable<Boolean>. The request starts only when the Observable is subscribed. Its result or
 * error is then forwarded to that subscriber on the main thread.
 */
package app.widget;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.gson.JsonObject;

import app.network.ApiClient;

import app.network.JsonRequestBody;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class NfcTrigger {

    /**
     * 触发nfc
     */
    public Observable<Boolean> triggerNfc(String nfcCode, long homeId) {
        return Observable.create(emitter -> postNfcTrigger(nfcCode, homeId, emitter));
    }

    /**
     * The body is a JSON object holding the nfcCode string and the numeric homeId, for example
     * {"nfcCode":"A1","homeId":42}.
     */
    private static void postNfcTrigger(String nfcCode, long homeId, ObservableEmitter emitter) {
        JsonObject json = new JsonObject();
        json.addProperty("nfcCode", nfcCode);
        json.addProperty("homeId", homeId);

        ApiClient.request("/app/smart/trigger/nfc",
                        JsonRequestBody.jsonBody(json.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> emitResult(emitter, result),
                        error -> emitError(emitter, error)
                );
    }

    /**
     * The raw result is cast to Boolean. This method emits only onNext; it never calls onComplete.
     */
    private static void emitResult(ObservableEmitter emitter, Object result) {
        emitter.onNext((Boolean) result);
    }

    /**
     * The stack trace is printed before the error is passed on to the subscriber.
     */
    private static void emitError(ObservableEmitter emitter, Throwable error) {
        error.printStackTrace();
        emitter.onError(error);
    }
}

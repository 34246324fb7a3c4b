/*
 * Posts one user's coordinates to the backend, retrying failed requests, and only logs the
 * outcome.
 */
package app.widget;

import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import app.network.ApiClient;

import app.network.JsonRequestBody;

import io.reactivex.Flowable;

public class GeoFenceApi {

    public void uploadLocation(String userId, double lat, double lon) {
        JsonObject jsonparams = new JsonObject();
        jsonparams.addProperty("tokenId", userId);
        jsonparams.addProperty("lat", lat);
        jsonparams.addProperty("lon", lon);
        // The body carries userId under tokenId, plus lat and lon. Each error goes through
        // retryDelay: the first three each resubscribe after 5 seconds, and the fourth goes on to
        // onUploadFailure, so at most four requests are made.
        ApiClient.request("/app/smart/location", JsonRequestBody.jsonBody(jsonparams.toString())).retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            // Held by the anonymous function created on each call, so counts are not shared
            // between uploads.
            int retryCount = 0;

            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) {
                return throwableFlowable.flatMap(this::retryDelay);
            }

            private Publisher retryDelay(Throwable e) {
                Log.i("TAG", "geofence upload retry: " + retryCount);
                if (++retryCount <= 3) {
                    // 延迟发起本次重试
                    return Flowable.timer(5L, TimeUnit.SECONDS);
                } else {
                    // 无更多重试次数，产生错误
                    return Flowable.error(e);
                }
            }
        }).subscribe(GeoFenceApi::onUploadSuccess, GeoFenceApi::onUploadFailure);
    }

    private static void onUploadSuccess(Object v) {
        Log.i("GeoFenceApi", "Location upload success");
    }

    private static void onUploadFailure(Throwable e) {
        e.printStackTrace();
        Log.i("GeoFenceApi", "Location upload failed: " + e);
    }
}

/*
 * Sends POST requests to the backend API and wraps each one in an RxJava Single run on the io
 * scheduler. request defers sendPost until subscription. sendPost reads cached user info from
 * Flutter shared preferences, adds its token header and picks a base URL from it or from the
 * region. It then executes the call synchronously on the shared OkHttp client and emits the
 * envelope's data field when its code is 0. Any HTTP, parsing or application error is delivered
 * through onError.
 */
package app.network;

import android.content.SharedPreferences;
import android.util.Log;

import app.interceptor.RequestInterceptor;
import app.interceptor.ResponseInterceptor;
import app.util.RegionUtils;

import com.alibaba.fastjson.JSON;
import com.welrerio.wifi.Common.App;

import device.util.BindResponses;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.schedulers.Schedulers;

public class ApiClient {

    /**
     * One client is shared by every request, with a 10-second connect timeout; interceptors run in
     * the order added.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(new RequestInterceptor())
            .addInterceptor(new ResponseInterceptor())
            .build();

    /**
     * A cached user-info map wins, and its data.webApi value becomes the base URL. Without one,
     * region "cn" in any letter case selects the CN host, and every other region selects the US
     * host.
     */
    public static String getBaseUrl(Map userInfo) {
        if (userInfo != null) {
            return ((Map) userInfo.get("data")).get("webApi").toString();
        }
        if (RegionUtils.getRegion().equalsIgnoreCase("cn")) {
            return "https://app-cn.backend.example";
        }
        return "https://app-us.backend.example";
    }

    private static void sendPost(RequestBody body, String url, SingleEmitter observer) {
        Response response = null;
        try {
            SharedPreferences prefs = BindResponses.flutterPreferences(App.getInstance());
            // Flutter's shared_preferences plugin stores keys with the "flutter." prefix. A null
            // value means no cached user, so no token header is sent and the base URL comes from
            // the region.
            String userinfoString = prefs.getString("flutter.data_provide_user_info_cache", null);
            Request.Builder builder = new Request.Builder().post(body);
            Map userInfo = null;
            if (userinfoString != null) {
                userInfo = JsonHelper.getInstance().parse(userinfoString, Map.class);
                // add token for the request
                builder.addHeader("token", userInfo.get("token").toString());
            }
            builder.url(getBaseUrl(userInfo) + url);
            Log.i("screen", "post url: " + getBaseUrl(userInfo) + url);
            Request request = builder.build();
            response = httpClient.newCall(request).execute();
            Log.i("screen", "response code: " + response.code() + "message: " + response.message());
            if (!response.isSuccessful()) {
                throw new RuntimeException("HTTP " + response.code() + " " + response.message());
            }
            Map data = JSON.parseObject(response.body().string(), Map.class);
            Log.i("screen", "response: " + data.toString());
            // The code may arrive as floating-point text, so it is parsed as a double and
            // truncated. For example, "0.0" becomes 0 and counts as success.
            int code = (int) Double.parseDouble(data.get("code").toString());
            if (code == 0) {
                observer.onSuccess(data.get("data"));
            } else {
                throw new RuntimeException("Response " + code + " " + data.get("msg"));
            }
        } catch (Exception e) {
            // Every failure ends here as the Single's error, including the non-2xx and
            // nonzero-code exceptions thrown above.
            observer.onError(e);
        } finally {
            // Closing releases the connection on success and failure alike; response is null only
            // if execute never returned.
            if (response != null) {
                response.close();
            }
        }
    }

    public static <T> Single<T> request(String url, RequestBody body) {
        // Nothing is sent until subscription, and each subscriber triggers its own POST on an io
        // thread.
        return Single.<T>create(single -> sendPost(body, url, single)).subscribeOn(Schedulers.io());
    }
}

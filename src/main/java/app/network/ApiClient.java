package app.network;

import android.content.SharedPreferences;
import android.util.Log;

import app.interceptor.RequestInterceptor;
import app.interceptor.ResponseInterceptor;
import app.util.RegionUtils;

import com.alibaba.fastjson.JSON;
import com.welrerio.wifi.Common.App;

import device.util.BindResponses;

import app.network2.JsonHelper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import qo.a0_2;
import qo.b0_2;
import qo.c0_2;
import qo.z_2;

import yk.n_2;
import yk.o_2;

public class ApiClient {

    private static z_2 httpClient = new z_2.a_2()
            .e(10, TimeUnit.SECONDS)
            .a(new RequestInterceptor())
            .a(new ResponseInterceptor())
            .c();

    /**
     * Cached user info must contain data.webApi or this throws. Without it, region "cn" in any
     * case picks the CN host, and any other region picks the US host.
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

    private static void sendPost(b0_2 body, String url, o_2 observer) {
        c0_2 response = null;
        try {
            SharedPreferences prefs = BindResponses.flutterPreferences(App.getInstance());
            String userinfoString = prefs.getString("flutter.data_provide_user_info_cache", null);
            a0_2.a_2 builder = new a0_2.a_2().k(body);
            Map userInfo = null;
            // Without cached user info the request carries no token header and goes to the region
            // default host.
            if (userinfoString != null) {
                userInfo = JsonHelper.getInstance().parse2(userinfoString, Map.class);
                // add token for the request
                builder.a("token", userInfo.get("token").toString());
            }
            builder.t(getBaseUrl(userInfo) + url);
            Log.i("screen", "post url: " + getBaseUrl(userInfo) + url);
            a0_2 request = builder.b();
            response = httpClient.c(request).a();
            Log.i("screen", "response code: " + response.e() + "message: " + response.o());
            // A non-success HTTP status becomes an exception so it reaches the observer's error
            // path like any other failure.
            if (!response.n()) {
                throw new RuntimeException("HTTP " + response.e() + " " + response.o());
            }
            Map data = JSON.parseObject(response.a().string(), Map.class);
            Log.i("screen", "response: " + data.toString());
            // The code is parsed through double, so both 0 and 0.0 count as success; any other
            // value fails with msg.
            int code = (int) Double.parseDouble(data.get("code").toString());
            if (code == 0) {
                observer.onSuccess(data.get("data"));
            } else {
                throw new RuntimeException("Response " + code + " " + data.get("msg"));
            }
        } catch (Exception e) {
            // Every failure, including missing keys and JSON parse errors, goes to the observer
            // instead of being thrown.
            observer.a(e);
        } finally {
            // The response is closed on both the success and the failure path.
            if (response != null) {
                response.close();
            }
        }
    }

    public static <T> n_2<T> request(String url, b0_2 body) {
        // sendPost reports only through the observer it is given, never by return value.
        return n_2.d(single -> sendPost(body, url, single)).j(om.a_2.b());
    }
}

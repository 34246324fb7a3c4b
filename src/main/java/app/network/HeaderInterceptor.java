/*
 * An OkHttp interceptor that rebuilds each outgoing request with the common headers: user agent,
 * build version, locale, the stored auth token, the fixed appKey and deviceId, and a mic value
 * signed from those two. A static pattern, shared by all instances, lets matching URLs use a
 * 5-second connect timeout instead of the client's default.
 */
package app.network;

import com.welrerio.wifi.Common.App;

import java.util.concurrent.TimeUnit;

import app.util.SettingsStore;

import app.util.HmacSigner;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Header 拦截器：统一添加公共请求头
 */
public class HeaderInterceptor implements Interceptor {

    private String appKey = "123456";
    private String deviceId = "123456";
    /**
     * The field is static, so setBypassPattern affects every instance. While it is null, the short
     * timeout is off for all requests.
     */
    private static String bypassPattern;

    public static void setBypassPattern(String pattern) {
        bypassPattern = pattern;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        // 认证信息
        String authToken = SettingsStore.getInstance().getAuthToken();
        String mic;
        try {
            // If signing throws, the request still goes out with an empty mic header instead of
            // failing.
            mic = HmacSigner.sign(appKey, deviceId);
        } catch (Exception e) {
            mic = "";
        }

        Request original = chain.request();
        // 构建新请求
        Request newRequest = original.newBuilder()
                .method(original.method(), original.body())
                .header("User-Agent", App.getInstance().getUserAgent())
                .header("AppBuildVer", String.valueOf(App.getInstance().versionCode))
                .header("Accept-Language", App.getInstance().getLocale())
                .header("token", authToken)
                .header("appKey", appKey)
                .header("deviceId", deviceId)
                .header("mic", mic)
                .build();

        // 匹配的请求使用 5 秒超时
        if (bypassPattern != null && newRequest.url().toString().contains(bypassPattern)) {
            // The match is a plain substring test on the full URL, query included. The shorter
            // connect timeout applies to this request only.
            return chain.withConnectTimeout(5, TimeUnit.SECONDS).proceed(newRequest);
        }

        return chain.proceed(newRequest);
    }
}

package app.network2;

import com.welrerio.wifi.Common.App;

import java.util.concurrent.TimeUnit;

import app.util.SettingsStore;

import app.util2.HmacSigner;

import qo.a0_2;
import qo.c0_2;
import qo.w_2;

/**
 * Header 拦截器：统一添加公共请求头
 */
public class HeaderInterceptor implements w_2 {

    private String appKey = "123456";
    private String deviceId = "123456";
    private static String bypassPattern;

    public static void setBypassPattern(String pattern) {
        bypassPattern = pattern;
    }

    @Override
    public c0_2 intercept(w_2.a_2 chain) {
        // 认证信息
        String authToken = SettingsStore.getInstance().getAuthToken();
        String mic;
        try {
            mic = HmacSigner.sign(appKey, deviceId);
        } catch (Exception e) {
            mic = "";
        }

        a0_2 original = chain.b();
        // 构建新请求
        a0_2 newRequest = original.h()
                .j(original.g(), original.a())
                .h("User-Agent", App.getInstance().getUserAgent())
                .h("AppBuildVer", String.valueOf(App.getInstance().versionCode))
                .h("Accept-Language", App.getInstance().getLocale())
                .h("token", authToken)
                .h("appKey", appKey)
                .h("deviceId", deviceId)
                .h("mic", mic)
                .b();

        // 匹配的请求使用 5 秒超时
        if (bypassPattern != null && newRequest.k().toString().contains(bypassPattern)) {
            return chain.a(5, TimeUnit.SECONDS).c(newRequest);
        }

        return chain.c(newRequest);
    }
}

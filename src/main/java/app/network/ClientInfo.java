/*
 * Gathers the client's device, OS, app and time zone details once per instance. buildCommonParams
 * turns them into the signed parameter map sent with each cloud request. The time is read on every
 * call and shifted by ServerTime's offset, so a ClientInfo built earlier still signs the current
 * time.
 */
package app.network;

import android.os.Build;

import app.util.SignUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ClientInfo {

    public final String sdkVersion;
    public final String deviceModel;
    public final String timeZoneId;
    public final String osName;
    public final String osVersion;
    public final String appBuild;
    public final String appVersion;
    public final String protocolVersion;

    public ClientInfo() {
        sdkVersion = "1";
        deviceModel = Build.MODEL;
        timeZoneId = TimeZone.getDefault().getID();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        appBuild = "36";
        appVersion = "1.0.3";
        protocolVersion = "1";
    }

    public Map<String, String> buildCommonParams() {
        // Insertion order is kept for the parameters.
        Map<String, String> params = new LinkedHashMap<>();
        Long serverBaseTimestamp = ServerTime.baseTimestamp;
        long baseTimestamp = serverBaseTimestamp == null ? 0 : serverBaseTimestamp;
        // Seconds since the epoch minus the server base, which is 0 when unset. For example,
        // 1700000100 minus 100 gives "1700000000".
        String timestamp = (System.currentTimeMillis() / 1000 - baseTimestamp) + "";
        // The language is read on each call, such as "en", and the same value feeds both the sign
        // input and the lang parameter.
        String lang = Locale.getDefault().getLanguage();
        String appKey = "YOUR_APP_KEY";
        // The signature input order is fixed: build, key, version, lang, OS, OS version, model, v,
        // time, zone, then the appSecure suffix. The literals here must match the values put
        // below.
        String signStr = "36" + appKey + "1.0.3" + lang + "Android" + osVersion + deviceModel + "1" +  timestamp + timeZoneId + "1appSecure=YOUR_APP_SECRET";
        // Each value mirrors one part of signStr, though the order of the map is not the order of
        // the sign input.
        params.put("sdkVersion", "1");
        params.put("platform", deviceModel);
        params.put("appKey", appKey);
        params.put("timeZoneId", timeZoneId);
        params.put("osSystem", osVersion);
        params.put("os", "Android");
        params.put("appBVer", "36");
        params.put("appVer", "1.0.3");
        params.put("v", "1");
        params.put("lang", lang);
        params.put("time", timestamp);
        // sign is added last and is the only value that is not itself part of the sign input.
        params.put("sign", SignUtils.sign(signStr));
        return params;
    }
}

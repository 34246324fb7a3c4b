/*
 * Reads the cached user-info JSON from the Flutter preferences and returns its token field, or
 * null if nothing is cached.
 */
package device.util;

import com.welrerio.wifi.Common.App;

import app.network.JsonHelper;

import java.util.Map;

public class SessionTokenProvider {

  public static String getUserToken() {
    String userInfo =
        BindResponses.flutterPreferences(App.getInstance()).getString("flutter.data_provide_user_info_cache", null);
    if (userInfo != null) {
      Map userInfoMap = JsonHelper.getInstance().parse(userInfo, Map.class);
      // A cached entry with no token key throws NullPointerException here.
      return userInfoMap.get("token").toString();
    }
    return null;
  }
}

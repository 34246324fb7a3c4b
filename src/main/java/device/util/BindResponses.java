/*
 * Builds BleBindMessages.Response objects from a code, a message and optional data. It also opens
 * two named SharedPreferences files in private mode.
 */
package device.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrerio.magichome2.server.device_bind.BleBindMessages;

public class BindResponses {

  /**
   * Leaves data unset; only successResultWithData fills it.
   */
  public static BleBindMessages.Response createResult(long code, String msg) {
    BleBindMessages.Response response = new BleBindMessages.Response();
    response.setCode(code);
    response.setMsg(msg);

    return response;
  }

  /**
   * Success is code 0 with the message "success".
   */
  public static BleBindMessages.Response successResult() {
    BleBindMessages.Response response = new BleBindMessages.Response();
    response.setCode(0);
    response.setMsg("success");
    return response;
  }

  public static BleBindMessages.Response successResultWithData(String data) {
    BleBindMessages.Response response = new BleBindMessages.Response();
    response.setCode(0);
    response.setData(data);
    response.setMsg("success");
    return response;
  }

  /**
   * 获取flutter的SharedPreferences
   */
  public static SharedPreferences flutterPreferences(Context context) {
    // Flutter's shared_preferences plugin keeps its values in this file under keys prefixed
    // "flutter.", the form SessionTokenProvider reads.
    return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
  }

  /**
   * 获取surplife_sharedpreferences
   */
  public static SharedPreferences surplifePreferences(Context context) {
    return context.getSharedPreferences("surplife_sharedpreferences", Context.MODE_PRIVATE);
  }
}

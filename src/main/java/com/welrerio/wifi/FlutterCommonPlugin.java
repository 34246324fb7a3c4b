/*
 * Extends LedWifiPlugin so that Dart's "apSettingDevice" page request opens the native AP
 * device-setup activity. Every other action goes to the superclass. runTestUseCase dispatches test
 * events from a JSON string: it computes a device's display color and power state from a product
 * id and a hex state, or it opens test pages. Answers are AsyncResult objects sent through
 * result.success. Code 0 means success, and code -1 carries an exception message.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;

import bytes.HexUtil;

import com.welrerio.magichome2.flutter.ResetDeviceHelpActivity;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.apAddDevice.ApSettingDeviceActivity;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

import org.json.JSONException;
import org.json.JSONObject;

import device.protocol.DeviceProtocol;

@Keep
public class FlutterCommonPlugin extends LedWifiPlugin {
    /**
     * Reads the "event" key first. Any failure, such as a missing key, bad JSON or an unknown
     * event, ends in the catch and answers code -1 through success rather than as an error.
     */
    private void runTestUseCase(String jsonString, Messages.Result<Messages.AsyncResult> result) {
        Messages.AsyncResult asyncResult = new Messages.AsyncResult();
        try {
            JSONObject json = new JSONObject(jsonString);
            String event = json.getString("event");
            Log.i("TAG", "runTestUseCase: "+event);
            // "pid" selects the device type through DeviceFactory, with null as its second
            // argument. The hex "state" is decoded to bytes and parsed into the device's state.
            // The message carries a JSON object with "color" and "open".
            if(event.equals("getColor")){
                int pid = json.getInt("pid");
                byte[] bytesState = HexUtil.hexToBytes(json.getString("state"));
                BaseDeviceInfo deviceInfo = DeviceFactory.createDevice(pid, null);
                deviceInfo.setState(DeviceProtocol.DeviceStateParser.parseState(bytesState, true));
                JSONObject answer = new JSONObject();
                answer.put("color", deviceInfo.getDisplayColor());
                answer.put("open", deviceInfo.isPoweredOn());
                asyncResult.setCode(0L);
                asyncResult.setMessage(answer.toString());
                result.success(asyncResult);
                return;
            }else if(event.equals("goTestPage")) {
                activityBinding.getActivity().startActivity(new Intent(activityBinding.getActivity(), ResetDeviceHelpActivity.class));
                return;
            }else if(event.equals("meshOTATest")){
                Intent intent = new Intent(activityBinding.getActivity(), OTATestActivity.class);
                intent.putExtra("mac", json.getString("mac"));
                activityBinding.getActivity().startActivity(intent);
                return;
            }else {
                // This is caught below, so Dart receives code -1 with a message that names the
                // unknown event.
                throw new RuntimeException("未知用例 " + event);
            }

        }catch (Exception e) {
            // Reached for every exception in the try block, including JSONException from getString
            // or getInt on a missing key.
            asyncResult.setCode(-1L);
            asyncResult.setMessage(e.getMessage());
            result.success(asyncResult);
            return;
        }
    }

    @Override
    public void jumpPlatformPage(Messages.PlatformPageMessage message, Messages.Result<Messages.AsyncResult> result) {
        String action = message.getAction();
        if (action.equals("apSettingDevice")) {
            Intent intent = new Intent(this.activityBinding.getActivity(), ApSettingDeviceActivity.class);
            Messages.AsyncResult asyncResult = new Messages.AsyncResult();
            // The code starts at 0 and changes to -1 only in the catch.
            asyncResult.setCode(0L);

            try {
                // server and serverOld are required: a missing one throws, the page does not open,
                // and Dart gets code -1 with the exception message. deviceTypeConfigData is
                // optional and is forwarded as "deviceTypeData".
                JSONObject jsonObject = new JSONObject(message.getData());

                // 网络服务器地址
                intent.putExtra("server", jsonObject.getString("server"));
                // 旧版平台服务器地址
                intent.putExtra("serverOld", jsonObject.getString("serverOld"));
                // 设备类型配置数据
                intent.putExtra("deviceTypeData", jsonObject.optString("deviceTypeConfigData"));
                activityBinding.getActivity().startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                asyncResult.setCode(-1L);
                asyncResult.setMessage(e.getMessage());
            }
            // Exactly one answer is sent in both the success and failure paths. On success it is
            // sent after the activity has been started.
            result.success(asyncResult);

        } else {
            // Every action other than "apSettingDevice" is handled by LedWifiPlugin.
            super.jumpPlatformPage(message, result);
        }
    }
}

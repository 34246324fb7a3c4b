/*
 * Registers a Dart-side handler for each APBindServer method, then calls CloudBindService and
 * checks both directions. Each handler records the request map the app sent and replies with code,
 * msg and data. Each service callback appends either the parsed data or "code msg" to results. The
 * indexed assertions depend on every call completing before the next one starts.
 */
package com.welrerio.magichome2.server.ap_bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrerio.magichome2.DartSide;
import com.welrerio.magichome2.server.ap_bind.bean.BindData;
import com.welrerio.magichome2.server.ap_bind.bean.BindModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bind.CloudBindService;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import service.RequestCallback;
import service.ServiceLocator;
import telink.model.ConfirmDialogInfo;

/** The cloud bind calls go to the Dart side as APBindServer messages, and its replies come back parsed. */
@RunWith(RobolectricTestRunner.class)
public class APBindServerImpTest {
    /**
     * Keeps the last request map per method name.
     */
    private final Map<String, Map<?, ?>> requests = new HashMap<>();
    /**
     * Results are appended in callback order, one per service call.
     */
    private final List<Object> results = new ArrayList<>();

    private void answer(BinaryMessenger dart, String method, int code, Object data) {
        new BasicMessageChannel<>(dart, "magichome2_device.APBindServer." + method, new StandardMessageCodec())
                .setMessageHandler((message, reply) -> {
                    requests.put(method, (Map<?, ?>) message);
                    Map<String, Object> response = new HashMap<>();
                    response.put("code", code);
                    // A non-zero code is paired with "denied", so a failure appears as, for
                    // example, "7 denied".
                    response.put("msg", code == 0 ? "ok" : "denied");
                    response.put("data", data);
                    reply.reply(response);
                });
    }

    /**
     * On success the parsed data is appended; on failure the string "code msg" is appended.
     */
    private <T> RequestCallback<T> collect() {
        return new RequestCallback<T>() {
            @Override
            public void onSuccess(T data) {
                results.add(data);
            }

            @Override
            public void onFailure(int code, String msg) {
                results.add(code + " " + msg);
            }
        };
    }

    @Test
    public void bindCallsRoundTripThroughDart() {
        BinaryMessenger dart = DartSide.startApp();
        Map<String, Object> command = new HashMap<>();
        command.put("type", 1);
        command.put("cmd", "AT+SERVER=1\r");
        List<Object> commands = new ArrayList<>();
        commands.add(command);
        Map<String, Object> bindData = new HashMap<>();
        bindData.put("configCommands", commands);
        Map<String, Object> dialog = new HashMap<>();
        dialog.put("needRemoveLocalDevice", true);
        dialog.put("title", "Gateway");
        dialog.put("content", "Remove its mesh devices first");
        // The string "sig_mesh_gateway" must come back parsed as the BindModel constant.
        answer(dart, "getDeviceBindModel", 0, "sig_mesh_gateway");
        answer(dart, "getDeviceConfigData", 0, bindData);
        answer(dart, "checkNeedRemoveLocalMeshDevice", 0, dialog);
        // Code 7 with no data, which should reach onFailure.
        answer(dart, "bindToCloud", 7, null);

        CloudBindService service = ServiceLocator.getService(CloudBindService.class);
        service.getBindModel(51, collect());
        service.getBindData(51, BindModel.Wifi_Ble, "AK001-ZJ2101", "ACCF23000003", "https://a", "https://b", "1", "{}", "10.10.123.3", collect());
        service.checkNeedRemoveLocalMeshDevice("ACCF23000003", BindModel.sig_mesh_gateway, collect());
        service.bindDeviceToCloud(51, BindModel.Wifi_Ble, "AK001-ZJ2101", "ACCF23000003", "macId", "{}", new BindData(new HashMap<>(bindData)), "1", 2, collect());

        // Results 0 to 3 follow the four service calls in order.
        assertEquals(BindModel.sig_mesh_gateway, results.get(0));
        assertEquals("AT+SERVER=1\r", ((BindData) results.get(1)).getCommands().get(0).getCmd());
        assertTrue(((ConfirmDialogInfo) results.get(2)).isNeedRemoveLocalDevice());
        assertEquals("7 denied", results.get(3));
        assertEquals(51, requests.get("getDeviceBindModel").get("productId"));
        assertEquals("ACCF23000003", requests.get("bindToCloud").get("mac"));
        // The enum reaches the Dart side by its name.
        assertEquals("Wifi_Ble", requests.get("getDeviceConfigData").get("bindModel"));

        // A device id small enough for 32 bits reaches the app as an Integer from the codec.
        answer(dart, "bindToCloud", 0, 1234);
        service.bindDeviceToCloud(51, BindModel.Wifi_Ble, "AK001-ZJ2101", "ACCF23000003", "macId", "{}", new BindData(new HashMap<>(bindData)), "1", 2, collect());
        // The Integer 1234 from the codec arrives as the Long 1234L.
        assertEquals(1234L, results.get(4));
    }
}

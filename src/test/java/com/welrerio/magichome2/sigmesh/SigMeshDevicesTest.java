package com.welrerio.magichome2.sigmesh;

import static com.welrerio.magichome2.DartSide.code;
import static com.welrerio.magichome2.DartSide.params;
import static com.welrerio.magichome2.DartSide.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import bytes.ByteUtil2;

import com.welrerio.magichome2.DartSide;
import com.welrerio.wifi.MagicHome2FlutterActivity;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.SigMeshNode;

/** SIG mesh as the Dart side drives it, on the servers the main screen registered, with a network of our own; the light is a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SigMeshDevicesTest {
    static final String MESH_ID = "0B6E2F1C3D4A4B5C8D9E0F1A2B3C4D5E";
    static final String NET_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    static final String APP_KEY = "A1B2C3D4E5F60718293A4B5C6D7E8F90";
    static final String NETWORK = "{\"meshUUID\":\"" + MESH_ID + "\",\"meshName\":\"Ours\",\"ivIndex\":42,"
            + "\"netKeys\":[{\"index\":0,\"key\":\"" + NET_KEY + "\"}],"
            + "\"appKeys\":[{\"index\":0,\"boundNetKey\":0,\"key\":\"" + APP_KEY + "\"}],"
            + "\"provisioners\":[{\"UUID\":\"1A2B3C4D5E6F708192A3B4C5D6E7F809\"}],"
            + "\"nodes\":[{\"UUID\":\"1A2B3C4D5E6F708192A3B4C5D6E7F809\",\"unicastAddress\":\"0001\",\"deviceKey\":\"00112233445566778899AABBCCDDEEFF\"},"
            + "{\"UUID\":\"2233445566778899AABBCCDDEEFF0011\",\"unicastAddress\":\"0006\",\"deviceKey\":\"0F0E0D0C0B0A09080706050403020100\"}]}";
    private ActivityController<MagicHome2FlutterActivity> screen;
    private BinaryMessenger dart;
    private SigMeshNode node;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen = Robolectric.buildActivity(MagicHome2FlutterActivity.class).setup();
        dart = screen.get().getFlutterEngine().getDartExecutor().getDartMessenger();
        new MethodChannel(dart, "magichome/init").invokeMethod("initApp", null);
        assertEquals(0, code(DartSide.call(dart, "MeshDevicesManagerHostApi.updateMeshNetworkInfo", params("neworkInfo", NETWORK))));
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        waitFor(() -> !ZGSigMeshApi.getInstance().isConnected(), true);
        if (node != null) node.close();
    }

    @Test
    public void provisioningAtAnAddressInUseFailsAtOnce() {
        node = new SigMeshNode("C0:11:22:33:44:99", "IOTM-0009", UUID.fromString("33445566-7788-99aa-bbcc-ddeeff001122"));
        List<Object> scans = DartSide.listen(dart, "SigMeshFlutterApi.notifyDeviceScan");
        assertEquals(0, code(bind("startScan", params())));
        waitFor(() -> scans.toString().contains("C01122334499"), true);
        assertEquals(0, code(bind("connectDevice", params("mac", "C01122334499"))));
        assertEquals(0, code(bind("identifyNode", params())));
        assertEquals(-82, code(bind("startProvisioning", params("unicastAddress", "1"))));
    }

    /** A SigMeshBindHostApi call; the link's steps run on the looper's delayed tasks, so its clock runs (no faster than real time). */
    private Map<?, ?> bind(String method, Map<Object, Object> params) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<>(dart, "dev.flutter.pigeon.SigMeshBindHostApi." + method, new StandardMessageCodec())
                .send(params("params", params), reply::set);
        waitFor(() -> reply.get() != null, true);
        return (Map<?, ?>) reply.get();
    }

    @Test
    public void networkStateCarriesTheImportedKeys() throws Exception {
        Map<?, ?> reply = DartSide.call(dart, "MeshDevicesManagerHostApi.getMeshNetworkState", params());
        JSONObject state = new JSONObject((String) ((Map<?, ?>) reply.get("result")).get("data"));
        assertEquals(42, state.getInt("ivIndex"));
        assertEquals(NET_KEY, state.getString("networkKey").toUpperCase());
        assertEquals(APP_KEY, state.getString("appKey").toUpperCase());
    }

    @Test
    public void pushCommandChangesTheNodesStateAndItIsReported() throws Exception {
        node = new SigMeshNode("C0:11:22:33:44:9A", "IOTM-0010", UUID.fromString("22334455-6677-8899-aabb-ccddeeff0011"));
        node.networkKey = ByteUtil2.hexToBytes(NET_KEY);
        node.unicastAddress = 6;
        List<Object> states = DartSide.listen(dart, "MeshDevicesManagerFlutterApi.onNetworkStateChange");
        List<Object> updates = DartSide.listen(dart, "NativeDeviceControlCallbackApi.onDeviceUpdate");
        assertEquals(0, code(DartSide.call(dart, "MeshDevicesManagerHostApi.start", params())));
        waitFor(() -> !states.isEmpty(), true);

        Map<String, Object> command = new HashMap<>();
        command.put("controlId", MESH_ID);
        command.put("cmd", params("hex", "C11102712400", "meshAddress", "6"));
        Map<?, ?> pushed = DartSide.send(dart, "dev.flutter.pigeon.FlutterDeviceControlApi.pushCommand", command);
        assertEquals(0L, ((Number) ((Map<?, ?>) pushed.get("result")).get("resultCode")).longValue());
        waitFor(() -> !updates.isEmpty());
        assertEquals(0x24, node.state[0]);
        JSONArray reported = new JSONObject((String) ((List<?>) ((Map<?, ?>) updates.get(0)).get("devices")).get(0)).getJSONArray("stateData");
        for (int i = 0; i < node.state.length; i++) assertEquals(node.state[i], reported.getInt(i));
    }
}

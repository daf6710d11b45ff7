package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SMART_LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.sylaren.whrsmart.example.Phone;
import com.sylaren.whrsmart.standins.BleModule;
import com.sylaren.whrsmart.standins.WifiModule;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActionsTest extends PluginTestBase {
    private static final String ADDRESS = "11:22:33:44:55:66";
    private static final String MAC = "e0e1e2e3e4e5";

    /**
     * With Bluetooth off, the action starts the system's enable request instead of answering. With
     * it on, only the module named WHR-BLE is reported, by its address.
     */
    @Test
    public void findWhrBluetoothFindsTheNamedModuleOrAsksToTurnBluetoothOn() {
        Phone.bluetooth(host.activity, false);
        host.exec(SMART_LINK, "findWhrBluetooth", "[\"WHR-BLE\"]");
        Intent request = Shadows.shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        Phone.bluetooth(host.activity, true);
        new BleModule(host.activity, "22:33:44:55:66:77", "OTHER-BLE", "e0e1e2e3e4e6", "127.0.0.1");
        new BleModule(host.activity, ADDRESS, "WHR-BLE", MAC, "127.0.0.1");
        assertEquals("OK " + ADDRESS, call(SMART_LINK, "findWhrBluetooth", "WHR-BLE"));
    }

    private String connectBluetooth(String address, String token) {
        return call(SMART_LINK, "connectBluetooth", address, "Home-24", "home-pass", "", "31.2", "121.5",
                cloud.url(), "127.0.0.1:7001", token, "2", "1");
    }

    @Test
    public void connectBluetoothProvisionsAndBindsTheModule() throws Exception {
        Phone.bluetooth(host.activity, true);
        // An earlier setup's module, on an address where no Wi-Fi module answers.
        new BleModule(host.activity, "22:33:44:55:66:77", "WHR-BLE", "e0e1e2e3e4e6", "127.0.0.9");
        connectBluetooth("22:33:44:55:66:77", authorization);
        BleModule ble = new BleModule(host.activity, ADDRESS, "WHR-BLE", MAC, "127.0.0.1");
        try (WifiModule module = new WifiModule(MAC, new byte[]{4, 1, 2, 8})) {
            String answer = connectBluetooth(ADDRESS, authorization);
            // The answer ends in the WifiModule's last PCB byte, 8, and the module counts exactly
            // one phone that spoke first.
            assertTrue(answer, answer.endsWith(",8]"));
            assertEquals(1, module.bindRequests());
            assertEquals(Arrays.asList("Home-24", "home-pass"), ble.wifi());
            // Provisioning also has to load the page's bluetoothDone(true) callback within 1000
            // ms.
            assertNotNull(host.url("javascript:cordova.plugins.whrSmartLink.bluetoothDone(true);", 1000));
            assertTrue(answer, answer.startsWith("OK [0,["));
            // substring(3) drops the "OK " prefix; the second element of the array is the model,
            // whose last item is the MAC and whose item 3 is the iv the cloud gave this bind.
            JSONArray model = JSONArray.parseArray(answer.substring(3)).getJSONArray(1);
            assertEquals(MAC, model.getString(model.size() - 1));
            assertEquals(cloud.device(MAC).getString("accessIv"), model.getString(3));
        }
        new BleModule(host.activity, ADDRESS, "WHR-BLE", MAC, "127.0.0.1");
        // The cloud does not know "expired", so GetModelAndBind_V2 answers ["Timeout"], which the
        // plugin reports as "ERROR time out".
        assertEquals("ERROR time out", connectBluetooth(ADDRESS, "expired"));
    }

    @Test
    public void connectBluetoothReportsAConnectionThatDrops() {
        Phone.bluetooth(host.activity, true);
        BluetoothAdapter adapter = host.activity.getSystemService(BluetoothManager.class).getAdapter();
        // The link drops once connect has returned, as a failing link does.
        Shadows.shadowOf(adapter.getRemoteDevice(ADDRESS)).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() ->
                Shadows.shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)));
        // Status 133 with STATE_DISCONNECTED is reported to the caller as connect_fail.
        assertEquals("ERROR connect_fail", connectBluetooth(ADDRESS, authorization));
    }

    @Test
    public void isConnectBluetoothLooksAmongConnectedProfileDevices() {
        Phone.bluetooth(host.activity, true);
        new BleModule(host.activity, ADDRESS, "WHR-BLE", MAC, "127.0.0.1");
        // The module is found by the scan, yet the first check below still answers "ERROR no".
        // Only devices connected on a profile count, and the match is by exact name.
        call(SMART_LINK, "findWhrBluetooth", "WHR-BLE");
        assertEquals("ERROR no", call(SMART_LINK, "isConnectBluetooth", "WHR-SPEAKER"));
        Phone.connectedAudioDevice(host.activity, "22:33:44:55:66:77", "WHR-SPEAKER");
        assertEquals("OK 22:33:44:55:66:77", call(SMART_LINK, "isConnectBluetooth", "WHR-SPEAKER"));
        assertEquals("ERROR no", call(SMART_LINK, "isConnectBluetooth", "OTHER"));
    }
}

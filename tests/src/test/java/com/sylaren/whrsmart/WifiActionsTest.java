/*
 * Runs the SMART_LINK plugin's Wi-Fi actions under Robolectric, invoking each through call() and
 * checking the "OK" or "ERROR"-prefixed answer string. Phone helpers first set the connected
 * network or the scan results on host.activity. The shadow WifiManager is then read back to see
 * what the plugin asked the system to join. The whrAp test also uses a local WifiModule and a
 * socket on the fixed AP port to exercise both the failure and the success path.
 */
package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SMART_LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.cn.sylaren.app.wifiutils.WifiNetworkUtils;
import com.sylaren.whrsmart.example.CordovaHost;
import com.sylaren.whrsmart.example.Phone;
import com.sylaren.whrsmart.standins.WifiModule;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiActionsTest extends PluginTestBase {

    /**
     * Shadow of the activity's WifiManager, used to read back networks the plugin configured and
     * enabled.
     */
    private ShadowWifiManager wifi() {
        return Shadows.shadowOf(host.activity.getSystemService(WifiManager.class));
    }

    @Test
    public void getSsidGivesTheConnectedNetwork() {
        // 2412 MHz is a 2.4 GHz channel.
        Phone.wifi(host.activity, "Home-24", "00:11:22:33:44:55", 2412, "127.0.0.1");
        assertEquals("OK Home-24", call(SMART_LINK, "getSSID"));
        // With Wi-Fi off, the name lookup fails and the plugin answers through its error path.
        host.activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertEquals("ERROR get wifi name error", call(SMART_LINK, "getSSID"));
    }

    @Test
    public void is5gAnswersThroughWhichCallbackFires() {
        // At 5180 MHz, a 5 GHz channel, the plugin answers "1" through the error callback; the 2.4
        // GHz case answers "0" through success.
        Phone.wifi(host.activity, "Home-5", "00:11:22:33:44:55", 5180, "127.0.0.1");
        assertEquals("ERROR 1", call(SMART_LINK, "is5G"));
        Phone.wifi(host.activity, "Home-24", "00:11:22:33:44:55", 2412, "127.0.0.1");
        assertEquals("OK 0", call(SMART_LINK, "is5G"));
    }

    @Test
    public void changeWifiAsksToJoinTheNetwork() {
        assertEquals("OK OK", call(SMART_LINK, "changeWifi", "WHR-AP-1", "secret99"));
        // The first element of the last enabled network is its id; the stored configuration keeps
        // SSID and key wrapped in double quotes.
        WifiConfiguration joined = wifi().getWifiConfiguration(wifi().getLastEnabledNetwork().first);
        assertEquals("\"WHR-AP-1\"", joined.SSID);
        assertEquals("\"secret99\"", joined.preSharedKey);
    }

    @Test
    public void findWhrApLooksInTheScanResults() {
        // Arguments alternate SSID and capability string.
        Phone.scan(host.activity, "Home-24", "[ESS]", "WHR-AP-1", "[ESS]");
        assertTrue(call(SMART_LINK, "findWhrAp", "WHR-AP-1").startsWith("OK"));
        assertTrue(call(SMART_LINK, "findWhrAp", "WHR-AP-2").startsWith("ERROR"));
    }

    @Test
    public void whrApHandsTheHomeNetworkToTheModule() throws Exception {
        Phone.wifi(host.activity, "WHR-AP-1", "00:11:22:33:44:66", 2412, "127.0.0.1");
        // This listener accepts but never replies, so the plugin's exchange on the fixed AP port
        // times out. Reusing the address lets the module bind the same port right after this
        // socket closes.
        try (ServerSocket silent = new ServerSocket()) {
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SmartLinkConstants.FIX_AP_TCP_PORT));
            String answer = call(SMART_LINK, "whrAp", "Home-24", "p", "c", authorization, "2", "1", cloud.url());
            assertTrue(answer, answer.startsWith("ERROR java.net.SocketTimeoutException"));
        }
        try (WifiModule module = new WifiModule("a0b1c2d3e4f5", new byte[]{3, 1, 2, 9})) {
            String answer = call(SMART_LINK, "whrAp", "Home-24", "home-pass", "127.0.0.1:7001", authorization, "2", "1", cloud.url());
            // Dropping "OK " leaves a comma list: module id, two values the module also receives
            // as config, then the four bytes.
            String[] parts = answer.substring(3).split(",");
            assertEquals(answer, "a0b1c2d3e4f5", parts[0]);
            assertEquals(Arrays.asList("3", "1", "2", "9"), Arrays.asList(parts).subList(3, 7));
            assertEquals(Arrays.asList(parts[1], parts[2], "Home-24", "home-pass", "127.0.0.1:7001", cloud.url()), module.config());
        }
        Phone.wifi(host.activity, "WHR-AP-1", "00:11:22:33:44:66", 2412, "0.0.0.0");
        assertEquals("ERROR 网关地址0.0.0.0，非有效网关地址", call(SMART_LINK, "whrAp", "Home-24", "p", "c", authorization, "2", "1", cloud.url()));
    }

    @Test
    public void authAndEncryptModesFollowTheCapabilities() {
        Phone.scan(host.activity, "mixed", "[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][ESS]", "wpa2", "[WPA2-PSK-CCMP][ESS]",
                "wep", "[WEP][ESS]", "open", "[ESS]", "eap", "[WPA2-EAP-CCMP][ESS]");
        WifiNetworkUtils utils = WifiNetworkUtils.getInstance(host.activity);
        // Mixed WPA/WPA2 gives 9/8, WPA2 alone 7/6, WEP 0/0, open 0/1, EAP auth 6, and an SSID
        // absent from the scan gives encrypt mode 99.
        assertEquals(9, utils.getAuthMode("mixed"));
        assertEquals(8, utils.getEncryptMode("mixed"));
        assertEquals(7, utils.getAuthMode("wpa2"));
        assertEquals(6, utils.getEncryptMode("wpa2"));
        assertEquals(0, utils.getAuthMode("wep"));
        assertEquals(0, utils.getEncryptMode("wep"));
        assertEquals(0, utils.getAuthMode("open"));
        assertEquals(1, utils.getEncryptMode("open"));
        assertEquals(6, utils.getAuthMode("eap"));
        assertEquals(99, utils.getEncryptMode("absent"));
    }
}

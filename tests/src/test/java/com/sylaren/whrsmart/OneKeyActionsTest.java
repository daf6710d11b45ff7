package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SMART_LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONArray;
import com.lanrivex.common.helpers.ArrayHelp;
import com.lanrivex.libs.oneshot.GMTOneShot;
import com.sylaren.whrsmart.example.CordovaHost;
import com.sylaren.whrsmart.example.Phone;
import com.sylaren.whrsmart.standins.OneKeyDevice;
import com.sylaren.whrsmart.standins.WifiModule;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneKeyActionsTest extends PluginTestBase {
    /**
     * One mac shared by the module, the announcement and the cloud record.
     */
    private static final String MAC = "d0e1f2a3b4c5";

    @Before
    public void onHomeWifi() {
        Phone.wifi(host.activity, "Home-24", "00:11:22:33:44:55", 2412, "127.0.0.1");
    }

    private String startConfig(String password) throws JSONException {
        // Ten arguments: empty slots around the password, latitude and longitude, cloud URL,
        // control host:port, authorization, then "2" and "1". They are sent as JSON text, as
        // Cordova would send them.
        return host.exec(SMART_LINK, "startConfig", new org.json.JSONArray(new Object[]{"", password, "", "31.2", "121.5",
                cloud.url(), "127.0.0.1:7001", authorization, "2", "1"}).toString());
    }

    @Test
    public void startConfigBindsTheAnnouncedAppliance() throws Exception {
        try (WifiModule module = new WifiModule(MAC, new byte[]{3, 1, 2, 9})) {
            // The pause puts the announcement after startConfig is running; exec's return is the
            // callback id the result is awaited by.
            String id = startConfig("home-pass");
            Thread.sleep(200);
            new OneKeyDevice(MAC).announce();
            String answer = CordovaHost.describe(host.result(id, 15000));
            // Success is reported twice: as the callback result and as onekeyDone(true) loaded
            // into the web view.
            assertNotNull(host.url("javascript:cordova.plugins.whrSmartLink.onekeyDone(true);", 1000));
            assertTrue(answer, answer.startsWith("OK [0,["));
            // substring(3) drops "OK "; the array's second element is the model list, whose last
            // entry is the mac and whose third is the cloud's access key.
            JSONArray result = JSONArray.parseArray(answer.substring(3));
            JSONArray model = result.getJSONArray(1);
            assertEquals(MAC, model.getString(model.size() - 1));
            assertEquals(cloud.device(MAC).getString("accessKey"), model.getString(2));
            assertEquals("9", result.getString(2));
            // The module must have seen exactly one bind request.
            assertEquals(1, module.bindRequests());
        }
    }

    @Test
    public void startConfigReportsABindTheCloudRefuses() throws Exception {
        // With an authorization the cloud refuses, the bind gets no answer and the action ends
        // with "ERROR time out" inside the wait.
        authorization = "expired";
        String id = startConfig("home-pass");
        Thread.sleep(200);
        new OneKeyDevice(MAC).announce();
        assertEquals("ERROR time out", CordovaHost.describe(host.result(id, 15000)));
    }

    @Test
    public void startConfigWithWifiOffFails() throws Exception {
        // With Wi-Fi disabled the action fails; only the ERROR prefix is checked.
        host.activity.getSystemService(WifiManager.class).setWifiEnabled(false);
        assertTrue(CordovaHost.describe(host.result(startConfig("home-pass"), 5000)).startsWith("ERROR"));
    }

    /** The multicast groups one pass of the sender uses, in order: 6 pauses, then two data bytes each. */
    private static List<InetAddress> pass(byte[] data) throws Exception {
        List<InetAddress> groups = new ArrayList<>(Collections.nCopies(6,
                InetAddress.getByAddress(new byte[]{(byte) 239, 0, 100, (byte) data.length})));
        for (int i = 0; i < data.length; i += 2) {
            groups.add(InetAddress.getByAddress(new byte[]{(byte) 239, (byte) (i / 2 + 1), data[i], i + 1 < data.length ? data[i + 1] : 0}));
        }
        return groups;
    }

    @Test
    public void theSenderCarriesPasswordAndSsidUntilStopConfig() throws Exception {
        // The expected pass comes from GMTOneShot packaging the password followed by the SSID.
        byte[] data = GMTOneShot.getInstance().packageData("gmt-unilife_v1.0",
                ArrayHelp.Join("home-pass".getBytes(StandardCharsets.UTF_8), "Home-24".getBytes(StandardCharsets.UTF_8)));
        List<InetAddress> expected = pass(data);
        NetworkInterface lo = NetworkInterface.getByName("lo");
        List<InetAddress> received = Collections.synchronizedList(new ArrayList<>());
        try (Selector selector = Selector.open()) {
            // One channel per distinct group, all bound to port 9876 with SO_REUSEADDR so they can
            // share it. Binding to the group address limits each channel to its own group, which
            // is stored as the key's attachment.
            for (InetAddress group : new LinkedHashSet<>(expected)) {
                DatagramChannel channel = DatagramChannel.open(StandardProtocolFamily.INET)
                        .setOption(StandardSocketOptions.SO_REUSEADDR, true).bind(new InetSocketAddress(group, 9876));
                channel.join(group, lo);
                channel.configureBlocking(false).register(selector, SelectionKey.OP_READ, group);
            }
            startConfig("home-pass");
            long end = System.currentTimeMillis() + 5000;
            // The whole pass must appear as one contiguous run in order, so packets out of order
            // do not count; the loop stops at the first match or after five seconds.
            while (Collections.indexOfSubList(received, expected) < 0 && System.currentTimeMillis() < end) {
                drain(selector, received, 50);
            }
            assertTrue("no pass in order among " + received.size(), Collections.indexOfSubList(received, expected) >= 0);

            // After stopConfig, a 200 ms drain takes packets still in flight; the list is then
            // cleared, and a further 300 ms must bring nothing.
            assertEquals("OK OK", call(SMART_LINK, "stopConfig"));
            drain(selector, received, 200);
            received.clear();
            drain(selector, received, 300);
            assertEquals(Collections.emptyList(), received);
            // Closing a Selector does not close its channels, so each is closed here.
            for (SelectionKey key : selector.keys()) {
                key.channel().close();
            }
        }
    }

    private static void drain(Selector selector, List<InetAddress> received, long millis) throws Exception {
        // Sixteen bytes are enough: a longer datagram is truncated, and only its arrival and group
        // are recorded.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // select waits at most 10 ms so the deadline is checked often; receive returns null
            // once a channel has no datagram left.
            selector.select(10);
            for (SelectionKey key : selector.selectedKeys()) {
                buffer.clear();
                while (((DatagramChannel) key.channel()).receive(buffer) != null) {
                    received.add((InetAddress) key.attachment());
                    buffer.clear();
                }
            }
            // Selected keys stay in the set until removed, so they are cleared or the next select
            // would report them again.
            selector.selectedKeys().clear();
        }
    }
}

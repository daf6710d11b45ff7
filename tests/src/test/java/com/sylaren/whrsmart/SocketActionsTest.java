/*
 * Drives the socket plugin through Cordova against a local ControlServer with a plain and a TLS
 * port. It checks both the JavaScript dispatches loaded into the web view and the broadcasts
 * NettyService sends. Devices reach NettyClient through insertPrdDevices; the encrypted part of
 * each command the server records is decrypted with the device's key and IV and compared.
 * NettyClient is a singleton, so each test clears its devices and target, shortens retries, and
 * ends by disconnecting and waiting until no connection remains.
 */
package com.sylaren.whrsmart;

import static com.sylaren.whrsmart.example.CordovaHost.SOCKET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.app.smartsocket.netty.BroadCastConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.sylaren.whrsmart.standins.ControlServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SocketActionsTest extends PluginTestBase {
    private static final String MAC = "c0ffee000001";
    /**
     * Key and IV given to the inserted device; the server's recorded commands decrypt with them.
     */
    private static final String KEY = "1234567890abcdef";
    private static final String IV = "fedcba0987654321";
    private static final String DESCRIPTION = "{\"receive\":{\"type\":\"regex\","
            + "\"reg\":\"(?:[01]{8} )*([01]{8}) ([01]{8})\",\"regName\":\"[program,settemperature]\"}}";
    private ControlServer server;

    @Before
    public void startServer() throws Exception {
        // Two retries 50 ms apart keep the refused-connection test short; the count also sets how
        // many connect broadcasts it expects.
        SocketConstantsUtils.reconnectTryCount = 2;
        SocketConstantsUtils.reconnectInterval = 50;
        // Clears the device list and target left on the singleton by earlier tests.
        NettyClient.getInstance().setPrdDevices(new ArrayList<>());
        NettyClient.getInstance().setTargetMac(null);
        server = new ControlServer();
    }

    @After
    public void stopServer() throws Exception {
        call(SOCKET, "disconnectAll");
        // Waits until isConnect is false, so the next test does not find a live connection.
        host.await(() -> NettyClient.getInstance().isConnect() ? null : true, 5000);
        server.close();
    }

    private String connect(int port, boolean tls) {
        // Arguments: user id 1001, authorization, host, port, four empty strings and the TLS flag;
        // the answer is "OK host:port".
        return call(SOCKET, "connect", "1001", authorization, "127.0.0.1", port, "", "", "", "", tls);
    }

    private String connected(int port) {
        // Waits up to ten seconds for the dispatchConnect naming this host and port.
        return host.url("javascript:window.whr.plugins.socket.dispatchConnect(\"127.0.0.1:" + port + "\");", 10000);
    }

    /** insertPrdDevices runs within exec, so nothing is waited for. */
    private void insertDevice() {
        // The device list is JSON text inside a one-element array; toJSONString quotes the
        // description so it nests as a string field.
        host.exec(SOCKET, "insertPrdDevices", new org.json.JSONArray().put("[{\"device_description\":" + JSONObject.toJSONString(DESCRIPTION)
                + ",\"accessKey\":\"" + KEY + "\",\"accessIv\":\"" + IV + "\",\"id\":\"7\",\"user_id\":\"1001\","
                + "\"model_id\":\"2\",\"mac_addr\":\"" + MAC + "\"}]").toString());
    }

    /** The JSON of each broadcast NettyService sent with this action, from a copy, as Netty's thread adds to the list. */
    private List<JSONObject> broadcasts(String action) {
        List<JSONObject> found = new ArrayList<>();
        // Intents whose BROAD_KEY extra is missing give null from parseObject and are skipped.
        for (Intent intent : new ArrayList<>(Shadows.shadowOf(host.activity.getApplication()).getBroadcastIntents())) {
            JSONObject json = JSONObject.parseObject(intent.getStringExtra(BroadCastConstants.BROAD_KEY));
            if (json != null && action.equals(json.getString("action"))) {
                found.add(json);
            }
        }
        return found;
    }

    @Test
    public void connectReportsTheServerAndIsConnected() {
        assertEquals("OK 127.0.0.1:" + server.port(), connect(server.port(), false));
        assertNotNull(connected(server.port()));
        // isConnected answers "1" or "0" for the given host:port.
        assertEquals("OK 1", call(SOCKET, "isConnected", "127.0.0.1:" + server.port()));
    }

    @Test
    public void connectOverTls() {
        assertEquals("OK 127.0.0.1:" + server.tlsPort(), connect(server.tlsPort(), true));
        assertNotNull(connected(server.tlsPort()));
    }

    @Test
    public void aRefusedConnectionGivesUpAfterItsRetries() throws Exception {
        int closed;
        // Binding port 0 gets a free port; closing it at once leaves a port that refuses
        // connections.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        connect(closed, false);
        assertNotNull(host.url("javascript:window.whr.plugins.socket.dispatchCantconnect();", 10000));
        assertNotNull(host.url("javascript:window.whr.plugins.socket.dispatchNeverReconnect();", 10000));
        // One first attempt plus reconnectTryCount retries gives 1 + 2 = 3 connect broadcasts.
        assertEquals(1 + SocketConstantsUtils.reconnectTryCount, broadcasts("connect").size());
    }

    @Test
    public void disconnectStopsTheServiceAndReportsClosed() {
        connect(server.port(), false);
        connected(server.port());
        // disconnect answers "OK OK", dispatchClosed follows, and isConnected turns to 0.
        assertEquals("OK OK", call(SOCKET, "disconnect", "127.0.0.1:" + server.port()));
        assertNotNull(host.url("javascript:window.whr.plugins.socket.dispatchClosed();", 10000));
        assertEquals("OK 0", call(SOCKET, "isConnected", "127.0.0.1:" + server.port()));

        // After the disconnect, a new TLS connection must produce exactly one dispatchConnect for
        // its port.
        connect(server.tlsPort(), true);
        assertNotNull(connected(server.tlsPort()));
        assertEquals(1, host.urls().stream().filter(u -> u.contains("dispatchConnect(\"127.0.0.1:" + server.tlsPort())).count());
    }

    @Test
    public void aTlsContextThatCannotBeBuiltSendsNothingInPlainText() throws Exception {
        // The cached context is dropped first; otherwise a context built earlier would be used and
        // the emptied file never read.
        forgetTlsContext();
        Path keys = Paths.get(BroadCastConstants.CLIENT_CERT_FILE);
        byte[] saved = Files.readAllBytes(keys);
        // Emptying the certificate file stops the context from being built; the finally restores
        // it so later tests can use TLS.
        Files.write(keys, new byte[0]);
        try {
            connect(server.port(), true);
            assertNotNull(host.url("javascript:window.whr.plugins.socket.dispatchNeverReconnect();", 10000));
            // A zero wait checks the dispatches so far: none may be a connect, so nothing went out
            // in plain text.
            assertNull(host.url("javascript:window.whr.plugins.socket.dispatchConnect(", 0));
        } finally {
            Files.write(keys, saved);
        }
    }

    @Test
    public void insertPrdDevicesLandsInNettyClient() {
        DeviceInfo other = new DeviceInfo();
        other.setMac("c0ffee000002");
        // Another device sits in the list around the insert and is removed after the target is
        // set, and the target must still be the inserted device.
        NettyClient.getInstance().insertPrdDevice(other);
        insertDevice();
        NettyClient.getInstance().setTargetMac(MAC);
        NettyClient.getInstance().removePrdDevice("c0ffee000002");
        DeviceInfo device = NettyClient.getInstance().getTargetDevice();
        assertEquals(KEY, device.getAccessKey());
        assertEquals(IV, device.getAccessIv());
        assertEquals(DESCRIPTION, device.getDeviceDescription());
        // user_id in the inserted JSON becomes the bound main user's id.
        assertEquals("1001", device.getBindMainUser().getUserId());
    }

    @Test
    public void encryptAndSendBinaryGetsTheDeviceStateBack() {
        insertDevice();
        connect(server.port(), false);
        connected(server.port());
        // The hex command "1a 78" goes to MAC as user 1001; the server records it and its reply
        // comes back as a receive dispatch.
        call(SOCKET, "encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "1001", MAC, "", "", "1a 78");
        String receive = host.url("javascript:window.whr.plugins.socket.receive(", 10000);
        // Sending leaves the authorization given to connect on NettyClient's user.
        assertEquals(authorization, NettyClient.getInstance().getUserInfo().getAuthorization());
        ControlServer.Command command = host.await(() -> server.commands().stream()
                .filter(c -> MAC.equals(c.mac)).findFirst().orElse(null), 5000);
        // The encrypted part the server recorded decrypts with the device's key and IV to exactly
        // the two bytes sent.
        assertArrayEquals(new byte[]{0x1a, 0x78}, AesUtils.aes_decrypt(command.aesPart, KEY, IV));
        // The reply hex starts with 303b and ends with 3b and the command bytes 1a78; its
        // broadcast carries the parsed state, with program 26 from 0x1a.
        assertTrue(receive, receive.endsWith(",\"303b" + "633066666565303030303031" + "3b1a78\");"));
        JSONObject state = broadcasts("receive").get(0).getJSONObject("data");
        assertEquals(26, state.getJSONObject("command").getIntValue("program"));
        assertEquals(10, state.getJSONObject("command").getIntValue("settemperature"));

        // A command starting with 0x52 gives a broadcast with no parsed data, only the raw hex
        // ending in 3b520102.
        call(SOCKET, "encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "1001", MAC, "", "", "520102");
        JSONObject ota = host.await(() -> broadcasts("receive").size() > 1 ? broadcasts("receive").get(1) : null, 10000);
        assertNull(ota.get("data"));
        assertTrue(ota.getString("hex").endsWith("3b520102"));
        // 0x13 0xb0 holds "3b" across a byte boundary; it is no separator.
        call(SOCKET, "encryptAndSendBinary", "127.0.0.1:" + server.port(), "", "1001", MAC, "", "", "13b001");
        JSONObject straddling = host.await(() -> broadcasts("receive").size() > 2 ? broadcasts("receive").get(2) : null, 10000);
        assertNull(straddling.get("data"));

        // A frame without a command part is still analysed and reported.
        NettyClient.getInstance().getNettyListener().onMessageResponse(new byte[]{0x30, 0x3b});
        // Four receive broadcasts in all: three replies plus the frame handed straight to the
        // listener.
        assertEquals(4, broadcasts("receive").size());
    }

    @Test
    public void sendBlankQuerySendsTheFixedQuery() {
        insertDevice();
        // sendBlankQuery takes no arguments, so the target mac set here decides which device's key
        // and IV are used.
        NettyClient.getInstance().setTargetMac(MAC);
        connect(server.port(), false);
        connected(server.port());
        int before = server.commands().size();
        assertEquals("OK OK", call(SOCKET, "sendBlankQuery"));
        // Only commands recorded after the count taken before the call are looked at, so an
        // earlier command cannot satisfy the wait.
        ControlServer.Command query = host.await(() -> server.commands().size() > before ? server.commands().get(before) : null, 5000);
        // The blank query is the fixed pair 0x1a 0x03, encrypted with the target device's key and
        // IV.
        assertArrayEquals(new byte[]{0x1a, 0x03}, AesUtils.aes_decrypt(query.aesPart, KEY, IV));
    }
}

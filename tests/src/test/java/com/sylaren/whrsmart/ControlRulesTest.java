/*
 * Exercises the socket protocol helpers without a Cordova host. It covers frame analysis by
 * command byte, building unbind and control messages encrypted with AES, building a TLS context
 * from a certificate file, and parsing the control host and port. Test frames are HEAD, a "0;mac;"
 * prefix, followed by command bytes, read through a regex description that maps bit groups to
 * named fields.
 */
package com.sylaren.whrsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.ralrivia.whrsocket.WhrSocketMessageFactory;
import com.cn.sylaren.app.smartsocket.netty.BroadCastConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.app.smartsocket.netty.ssl.SecureNettySslContextFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.Test;

public class ControlRulesTest {
    /**
     * Bytes are matched as groups of eight binary digits separated by spaces; the repeated leading
     * group absorbs earlier bytes, and the last two are named program and settemperature in that
     * order.
     */
    private static final String DESCRIPTION = "{\"receive\":{\"type\":\"regex\","
            + "\"reg\":\"(?:[01]{8} )*([01]{8}) ([01]{8})\",\"regName\":\"[program,settemperature]\"}}";
    private static final byte[] HEAD = "0;c0ffee000001;".getBytes(StandardCharsets.US_ASCII);

    /**
     * Takes ints so literals like 0x78 need no casts; each is narrowed to a byte and appended
     * after HEAD.
     */
    private static JSONObject state(String description, int... bytes) {
        byte[] tail = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            tail[i] = (byte) bytes[i];
        }
        return WhrHexDataAnalysis.analysisAfterDecryptedState(description, ByteArrayUtils.concat(HEAD, tail));
    }

    /**
     * Copies the message's content array into bytes so AesUtils can decrypt it.
     */
    private static byte[] content(JSONObject message) {
        com.alibaba.fastjson.JSONArray values = message.getJSONArray("content");
        byte[] content = new byte[values.size()];
        for (int i = 0; i < content.length; i++) {
            content[i] = values.getByteValue(i);
        }
        return content;
    }

    @Test
    public void decryptedStatesAreAnalysedByKind() {
        // Single-byte frames 0x47 and 0x48 are classified without HEAD; the other frames carry
        // HEAD and are classified by the byte after it.
        assertEquals("RELOGIN", WhrHexDataAnalysis.analysisAfterDecryptedState(DESCRIPTION, new byte[]{0x47}).getString("state"));
        assertEquals("HEARTBEAT", WhrHexDataAnalysis.analysisAfterDecryptedState(DESCRIPTION, new byte[]{0x48}).getString("state"));
        assertEquals("UNBIND", state(DESCRIPTION, 0x51).getString("state"));
        JSONObject wifi = state(DESCRIPTION, 0x52, 1, 2, 3, 4, 5);
        assertEquals("WIFI_VERSION", wifi.getString("state"));
        // For WIFI_VERSION the command bytes come back as hex text: 52 followed by 01 to 05.
        assertEquals("520102030405", wifi.getString("command"));

        // 0x1a is 00011010 in binary, read as program 26; settemperature is asserted as 10 for the
        // byte 0x78.
        JSONObject machine = state(DESCRIPTION, 0x1a, 0x78);
        assertEquals("MACHINE_STATE", machine.getString("state"));
        assertEquals("633066666565303030303031", machine.getString("device"));
        assertEquals(26, machine.getJSONObject("command").getIntValue("program"));
        assertEquals(10, machine.getJSONObject("command").getIntValue("settemperature"));

        // Without the leading repeated group the pattern no longer fits this frame, and the
        // analysis returns null instead of a partial state.
        assertNull(state(DESCRIPTION.replace("(?:[01]{8} )*([01]{8}) ([01]{8})", "([01]{8}) ([01]{8})"), 0x1a, 0x78));
    }

    @Test
    public void offAndroidACerTrustFileIsReadAsOneCertificate() throws Exception {
        // The PKCS12 asset is opened with the client store password, and its first certificate is
        // written DER-encoded to a temporary .cer file.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/assets/whr_trust.p12")) {
            trust.load(in, BroadCastConstants.CLIENT_STORE_PASS.toCharArray());
        }
        Path cer = Files.createTempFile("trust", ".cer");
        Files.write(cer, trust.getCertificate(trust.aliases().nextElement()).getEncoded());
        // The factory caches its context. It is dropped before the call to force a build from the
        // .cer file, and again afterwards so later tests do not reuse it.
        PluginTestBase.forgetTlsContext();
        assertNotNull(SecureNettySslContextFactory.getClientContext(BroadCastConstants.CLIENT_CERT_FILE, cer.toString(),
                BroadCastConstants.CLIENT_KEY_PASS, BroadCastConstants.CLIENT_STORE_PASS));
        PluginTestBase.forgetTlsContext();
    }

    @Test
    public void unbindMessagesComeInTwoPacketsAndNeedAKey() {
        // The key is the first sixteen characters of this authorization and the IV the last
        // sixteen, as the decryption below shows.
        String authorization = "0123456789abcdef-0000-fedcba9876543210";
        Object[] packets = (Object[]) WhrSocketMessageFactory.buildUnbindMessages("c0ffee000001", "1001", authorization);
        assertEquals(2, packets.length);
        JSONObject first = (JSONObject) packets[0];
        JSONObject second = (JSONObject) packets[1];
        // The first packet has type 0x34 and an empty deviceCode; only the second names the device
        // and carries the encrypted body.
        assertEquals(0x34, first.getJSONObject("header").getIntValue("type"));
        assertEquals("", first.getJSONObject("header").getString("deviceCode"));
        assertEquals("c0ffee000001", second.getJSONObject("header").getString("deviceCode"));
        // The body decrypts to the mac, a ';' and 'Q'; 'Q' is byte 0x51, the byte the analysis
        // above reads as UNBIND.
        byte[] expected = "c0ffee000001;Q".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(expected, AesUtils.aes_decrypt(content(second), "0123456789abcdef", "fedcba9876543210"));
        // An authorization of just "short" makes the factory return null instead of packets.
        assertNull(WhrSocketMessageFactory.buildUnbindMessages("c0ffee000001", "1001", "short"));

        // A plain control message encrypts the command bytes unchanged with the key and IV passed
        // in.
        JSONObject message = WhrSocketMessageFactory.generateWhrSocketMessage((byte) 0x39, "1001", new byte[]{0x1a, 3},
                "0123456789abcdef", "fedcba9876543210", "c0ffee000001");
        assertEquals("c0ffee000001", message.getJSONObject("header").getString("deviceCode"));
        assertArrayEquals(new byte[]{0x1a, 3}, AesUtils.aes_decrypt(content(message), "0123456789abcdef", "fedcba9876543210"));
    }

    @Test
    public void controlUrlTakesAHostAndAnOptionalNumericPort() {
        // NettyClient is a singleton, so the port set by the first call stays for the later ones.
        NettyClient client = NettyClient.getInstance();
        client.setControlUrl("10.1.2.3:9000");
        assertEquals("10.1.2.3", client.getControlUrl());
        assertEquals(9000, client.getControlPort());
        // A host without a port, or with a port that is not a number, keeps the previous port 9000
        // and takes only the host part.
        client.setControlUrl("control.example");
        assertEquals("control.example", client.getControlUrl());
        assertEquals(9000, client.getControlPort());
        client.setControlUrl("other.example:x");
        assertEquals("other.example", client.getControlUrl());
        assertEquals(9000, client.getControlPort());
    }
}

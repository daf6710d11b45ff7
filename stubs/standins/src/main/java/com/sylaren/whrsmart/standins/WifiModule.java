package com.sylaren.whrsmart.standins;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.sylaren.app.utils.SmartLinkConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an appliance's Wi-Fi module: a plain device on TCP 127.0.0.1:8200 (the phone's
 * gateway in runs and tests).
 * <p>
 * A phone that says nothing first gets AP-mode setup: 16 bytes, the module's 6 MAC bytes and 4 PCB
 * bytes encrypted with the gateway address padded with '*' as AES key and iv; the module then
 * decrypts and keeps what the phone sends back (key, iv, SSID, password, control server, info URL,
 * up-command, each after its length byte). A phone that speaks first is binding: it gets the
 * hardware bytes (0 and the 4 PCB bytes); its message is encrypted with a key the code hides, so it
 * is only counted.
 */
public class WifiModule implements AutoCloseable {
    private final byte[] mac;
    private final byte[] pcb;
    private final ServerSocket server;
    private final String protocolKey;
    private final AtomicInteger bindRequests = new AtomicInteger();
    private volatile List<String> config;

    /**
     * @param macHex the module's MAC as 12 hex digits
     * @param pcb    its PCB platform id, model high, model low and version
     */
    public WifiModule(String macHex, byte[] pcb) throws IOException {
        this.mac = WhrEncryptUtils.hexStringToBytes(macHex);
        this.pcb = pcb.clone();
        StringBuilder key = new StringBuilder("127.0.0.1");
        while (key.length() < 16) {
            key.append('*');
        }
        protocolKey = key.toString();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), SmartLinkConstants.FIX_AP_TCP_PORT));
        Thread thread = new Thread(this::serve, "wifi-module");
        thread.setDaemon(true);
        thread.start();
    }

    /** What the phone sent in AP mode: key, iv, SSID, password, control server, info URL; or null. */
    public List<String> config() {
        return config;
    }

    public int bindRequests() {
        return bindRequests.get();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket phone = server.accept()) {
                phone.setSoTimeout(500);
                InputStream in = phone.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                try {
                    n = in.read(buffer);
                } catch (SocketTimeoutException quiet) {
                    n = 0;
                }
                if (n > 0) {
                    bindRequests.incrementAndGet();
                    phone.getOutputStream().write(new byte[]{0, pcb[0], pcb[1], pcb[2], pcb[3]});
                    continue;
                }
                byte[] info = Arrays.copyOf(mac, 10);
                System.arraycopy(pcb, 0, info, 6, 4);
                phone.getOutputStream().write(AesUtils.aes_encrypt(info, protocolKey, protocolKey));
                phone.setSoTimeout(5000);
                n = in.read(buffer);
                byte[] plain = n > 0 ? AesUtils.aes_decrypt(Arrays.copyOf(buffer, n), protocolKey, protocolKey) : null;
                if (plain != null) {
                    List<String> fields = new ArrayList<>();
                    for (int i = 0; i < plain.length && fields.size() < 6; i += 1 + (plain[i] & 0xff)) {
                        fields.add(new String(plain, i + 1, plain[i] & 0xff, StandardCharsets.UTF_8));
                    }
                    config = fields;
                }
            } catch (IOException e) {
                // the phone went away, or close() was called
            }
        }
    }
}

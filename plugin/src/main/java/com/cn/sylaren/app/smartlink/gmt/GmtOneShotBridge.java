package com.cn.sylaren.app.smartlink.gmt;

import android.content.Context;

import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.lanrivex.libs.oneshot.smart.GMTUDPMulticastConfig;
import com.lanrivex.libs.oneshot.smart.OneShotException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * One-key setup: sends the Wi-Fi password (and the connected SSID) with GMTUDPMulticastConfig
 * until the appliance announces that it joined the network.
 * <p>
 * The announcement: one UDP datagram to SmartLinkConstants.LOCAL_LISTENER_PORT whose payload is
 * the appliance's MAC as 12 hex characters (ASCII); its ip is the datagram's sender.
 */
public class GmtOneShotBridge {
    private static final int SEND_PAUSE_MILLIS = 10;

    private final Context context;
    private volatile BindListener bindListener;
    private volatile boolean running;
    private GMTUDPMulticastConfig sender;
    private DatagramSocket listener;

    public GmtOneShotBridge(Context context) {
        this.context = context;
    }

    public void setBindListener(BindListener bindListener) {
        this.bindListener = bindListener;
    }

    /**
     * Any running session is stopped first, which closes its socket so the port can be bound
     * again. The listener must be set beforehand, since a bind failure calls it at once.
     */
    public synchronized void startConfig(String password) {
        stopSession();
        try {
            listener = new DatagramSocket(SmartLinkConstants.LOCAL_LISTENER_PORT);
        } catch (IOException e) {
            bindListener.onFail(e.getMessage());
            return;
        }
        sender = new GMTUDPMulticastConfig(context);
        running = true;
        // The threads get their own references because stopSession clears the fields.
        final GMTUDPMulticastConfig s = sender;
        final DatagramSocket l = listener;
        new Thread(() -> send(s, password), "gmt-sender").start();
        new Thread(() -> listen(s, l), "gmt-listener").start();
    }

    public synchronized void stopConfig() {
        stopSession();
        bindListener.onSuccess("");
    }

    private void send(GMTUDPMulticastConfig s, String password) {
        try {
            // Repeats until stopSession clears running or startConfig returns false, pausing
            // SEND_PAUSE_MILLIS between rounds.
            while (running && s.startConfig(password)) {
                Thread.sleep(SEND_PAUSE_MILLIS);
            }
        } catch (OneShotException e) {
            stopSession();
            bindListener.onFail(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void listen(GMTUDPMulticastConfig s, DatagramSocket l) {
        // 64 bytes covers the 12-character MAC; a longer datagram is cut to the buffer size.
        byte[] buffer = new byte[64];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            l.receive(packet);
        } catch (IOException e) {
            return; // closed by stopConfig or a failure
        }
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMac(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim());
        deviceInfo.setIp(packet.getAddress().getHostAddress());
        // The session is stopped before the callback, so sending has ended and the port is free
        // when onReceive runs.
        stopSession();
        bindListener.onReceive(deviceInfo);
    }

    private synchronized void stopSession() {
        running = false;
        if (sender != null) {
            sender.stopConfig();
            sender = null;
        }
        if (listener != null) {
            listener.close();
            listener = null;
        }
    }

    public interface BindListener {
        void onSuccess(String message);

        void onFail(String error);

        void onReceive(DeviceInfo deviceInfo);
    }
}

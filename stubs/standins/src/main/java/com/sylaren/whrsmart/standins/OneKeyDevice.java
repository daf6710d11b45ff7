package com.sylaren.whrsmart.standins;

import com.cn.sylaren.app.utils.SmartLinkConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an appliance in one-key setup: a plain device that, when told to, announces that it
 * joined the network as GmtOneShotBridge expects: its MAC as 12 hex characters in one UDP datagram
 * from 127.0.0.1 to 127.0.0.1:SmartLinkConstants.LOCAL_LISTENER_PORT.
 */
public class OneKeyDevice {
    private final String mac;

    public OneKeyDevice(String mac) {
        this.mac = mac;
    }

    public void announce() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            byte[] payload = mac.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(payload, payload.length, loopback, SmartLinkConstants.LOCAL_LISTENER_PORT));
        }
    }
}

package com.cn.sylaren.app.wifiutils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The phone's own addresses where WifiInfo hides them (Android 6 and later).
 */
public class ShellUtils {

    /**
     * The Wi-Fi interface's MAC as "aa:bb:cc:dd:ee:ff", or "" when the system has none.
     */
    public static String getLocalMAC() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only interfaces whose name starts with wlan and that report a hardware address
                // count, and the first one found is returned.
                if (mac == null || mac.length == 0 || !nif.getName().startsWith("wlan")) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02x prints a negative byte as unsigned, so 0xAB held as -85 becomes ab.
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}

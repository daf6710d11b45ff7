package com.sylaren.whrsmart.example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone's state, set through Robolectric's shadows.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * Wi-Fi on and connected to ssid at frequency MHz, with DHCP giving gateway (phone 127.0.0.1).
     */
    public static void wifi(Context context, String ssid, String bssid, int frequency, String gateway) {
        // Robolectric's shadows hold this state; nothing touches a real radio.
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setBSSID(bssid);
        Shadows.shadowOf(info).setFrequency(frequency);
        Shadows.shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ipv4(gateway);
        dhcp.ipAddress = ipv4("127.0.0.1");
        Shadows.shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    /**
     * The Wi-Fi scan sees these access points: SSID and capabilities in turn, all at 2412 MHz.
     */
    public static void scan(Context context, String... ssidsAndCapabilities) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssidsAndCapabilities.length; i += 2) {
            // Arguments come in SSID, capabilities pairs, so an odd count throws on the last SSID.
            // The BSSID ends in the pair's argument index (00, 02, 04...), and every entry has
            // RSSI -50.
            results.add(ShadowScanResult.newInstance(ssidsAndCapabilities[i], String.format("02:00:00:00:00:%02x", i),
                    ssidsAndCapabilities[i + 1], -50, 2412));
        }
        Shadows.shadowOf(context.getSystemService(WifiManager.class)).setScanResults(results);
    }

    /**
     * Bluetooth on or off.
     */
    public static void bluetooth(Context context, boolean on) {
        Shadows.shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /**
     * A device connected to the phone over the headset profile (audio), as the profile proxy lists it.
     */
    public static void connectedAudioDevice(Context context, String address, String name) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Shadows.shadowOf(device).setName(name);
        // Both the adapter's profile state and the profile proxy report the device, since code may
        // ask either one.
        Shadows.shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        BluetoothProfile proxy = (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (p, method, args) -> {
                    switch (method.getName()) {
                        case "getConnectedDevices":
                        case "getDevicesMatchingConnectionStates":
                            return Collections.singletonList(device);
                        case "getConnectionState":
                            return BluetoothProfile.STATE_CONNECTED;
                        default:
                            // Any other profile method answers false or null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        Shadows.shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, proxy);
    }

    /** An IPv4 address as Android's DhcpInfo holds it: first octet in the low byte. */
    private static int ipv4(String address) {
        try {
            // A dotted IPv4 literal is parsed without a lookup; four bytes are read.
            byte[] b = InetAddress.getByName(address).getAddress();
            return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        } catch (UnknownHostException e) {
            // An unparseable address becomes an IllegalArgumentException whose message is the
            // address.
            throw new IllegalArgumentException(address, e);
        }
    }
}

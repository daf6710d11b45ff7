package com.lanrivex.libs.oneshot.smart;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Holds one one-key session's ConfigProperty.
 */
public class PestConfig {
    private final ConfigProperty property = new ConfigProperty();

    public PestConfig(Context context) {
    }

    public ConfigProperty getProperty() {
        return property;
    }

    /**
     * Starts a session on the connected access point: its channel from its frequency, no error.
     */
    public void startP(WifiManager wifiManager, String ssid, String key, byte type) {
        WifiInfo info = wifiManager.getConnectionInfo();
        int frequency = info == null ? 0 : info.getFrequency();
        // For example 2437 MHz gives channel 6 and 5180 MHz gives 36; with no connection info, or
        // at 2407 MHz or below, the channel is 0.
        property.channel = frequency > 5000 ? (frequency - 5000) / 5 : frequency > 2407 ? (frequency - 2407) / 5 : 0;
        property.scanning = false;
        property.errorId = 0;
    }

    public void stopConfig() {
        property.scanning = false;
    }
}

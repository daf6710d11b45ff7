package com.cn.sylaren.app.wifiutils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.List;

/**
 * Joins networks and looks for the appliance's access point through the WifiManager.
 */
public class WifiUtil {
    private static final WifiUtil INSTANCE = new WifiUtil();
    private WifiManager wifiManager;

    private WifiUtil() {
    }

    public static WifiUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before changeToWifi or findWhrAp, because until then wifiManager is null and both
     * throw NullPointerException.
     */
    public void init(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Asks the WifiManager to join ssid (open when pwd is empty) and returns without waiting.
     */
    public void changeToWifi(String ssid, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and the passphrase wrapped in double quotes; without
        // them the value is read as hex.
        config.SSID = "\"" + ssid + "\"";
        if (pwd == null || pwd.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(networkId, true);
    }

    /**
     * success(ssid) when the Wi-Fi scan results hold ssid, error otherwise.
     */
    public void findWhrAp(String ssid, WhrCallbackContext callback) {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Exact, case-sensitive match on the unquoted scan SSID. Only the last finished
                // scan is searched, and none is started here.
                if (ssid.equals(result.SSID)) {
                    callback.success(ssid);
                    return;
                }
            }
        }
        callback.error("no ap named " + ssid);
    }
}

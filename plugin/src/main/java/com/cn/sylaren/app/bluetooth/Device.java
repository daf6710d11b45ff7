/*
 * Contract for a BLE device: connecting and disconnecting the link, a link-status stream, a stream
 * of (field code, value) Wi‑Fi results, and a request to join a network.
 */
package com.cn.sylaren.app.bluetooth;

import android.util.Pair;

import rx.Observable;

public interface Device {

    /**
     * These codes are the first element of the wifiChange pairs.
     */
    int FIELD_CONNECTED = 3;
    int FIELD_IP = 1;
    int FIELD_MAC = 4;
    int FIELD_SSID = 2;

    String KEY_ADDR = "macAddress";
    String KEY_NAME = "deviceName";

    enum BLEStatus {
        DISCONNECTED, CONNECTING, CONNECTED
    }


    void bleConnect();

    void bleDisconnect();

    Observable<BLEStatus> getBLEStatus();

    Observable<Pair<Integer, String>> wifiChange();

    Observable<?> requestWifiConnect(String ssid, String password);
}

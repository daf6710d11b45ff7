/*
 * Provisions Wi‑Fi over a connected BLE device and reports the result as JSON. init must run
 * first: it stores the device and subscribes to its wifiChange stream. requestWifiConnect then
 * stores the callback and sends the SSID and password. Incoming IP and decrypted MAC values are
 * collected in one DeviceInfo, and success is sent once both are present.
 */
package com.cn.sylaren.app.bluetooth;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.bluetooth.pref.SmartConnectionAp;
import com.cn.sylaren.app.smartlink.gmt.DeviceInfo;
import com.orhanobut.logger.Logger;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

public class SmartConnectionFragment {

    private final String TAG = SmartConnectionFragment.class.getSimpleName();
    /**
     * Holds the wifiChange subscription made in init.
     */
    private CompositeSubscription mSubscription = new CompositeSubscription();
    /**
     * Gathers the IP and MAC across separate events. For example, if the IP arrives first it is
     * stored without an answer, and the later MAC event then sends success with both. A repeated
     * IP or MAC event after that sends success again.
     */
    private DeviceInfo deviceinfo = new DeviceInfo();
    private Device mDevice;
    private WhrCallbackContext callback;

    //Device mdevice: 蓝牙连接对象
    public void init(Device device) {
        // The wifiChange subscriber answers through callback, which is set only in
        // requestWifiConnect.
        mDevice = device;
        mSubscription.add(mDevice.wifiChange()
                .subscribe(integerStringPair -> {
                    Logger.d("received data: [" + integerStringPair.first + "," + integerStringPair.second + "]");
                    switch (integerStringPair.first) {
                        case Device.FIELD_IP:
                            Logger.i(integerStringPair.second);
                            deviceinfo.setIp(integerStringPair.second);
                            if (deviceinfo.getMac() != null)
                                callback.success(JSONObject.toJSONString(deviceinfo));
                            break;
                        // SSID and connected-state fields are only logged and do not affect the
                        // result.
                        case Device.FIELD_SSID:
                            Logger.i(integerStringPair.second);
                            break;
                        case Device.FIELD_CONNECTED:
                            Logger.i(integerStringPair.second);
                            break;
                        case Device.FIELD_MAC:
                            Logger.i("input string=" + integerStringPair.second);
                            // The MAC field arrives as hex ciphertext. It is decrypted back to a
                            // hex string, and its first 12 characters are used as the MAC.
                            String decrpt = decrypt(integerStringPair.second);
                            Logger.i("decrpt:" + decrpt);
                            if (decrpt == null) {
                                callback.error("decrypt mac error");
                                return;
                            }
                            String mac = decrpt.substring(0, 12);
                            // An all-zero MAC is ignored without an answer, leaving the request to
                            // wait for a later MAC event.
                            if (mac != null && mac.equals("000000000000")) {
                                return;
                            }
                            deviceinfo.setMac(mac);
                            if (deviceinfo.getIp() != null)
                                callback.success(JSONObject.toJSONString(deviceinfo));
                            break;
                        default:
                            // Unknown field codes are only logged.
                            Logger.e("蓝牙配网出现未知pair值");
                            break;
                    }
                })
        );

        //Ble连接状态
        mDevice.getBLEStatus()
                .subscribe(bleStatus -> {
                    if (bleStatus != Device.BLEStatus.CONNECTED) {
                        Logger.w("bleStatus != Device.BLEStatus.CONNECTED");
                        return;
                    }
                });
    }


    /**
     * Converts hex to bytes, decrypts with AesUtils using the key and IV literals, then converts
     * back to hex. The caller treats a null result as a decryption error.
     */
    private String decrypt(String msg) {
        String aesKey = "AES_KEY_16_BYTES";
        String IV = "AES_KEY_16_BYTES";

        byte con[] = WhrEncryptUtils.hexStringToBytes(msg);
        byte res[] = AesUtils.aes_decrypt(con, aesKey, IV);
        return WhrEncryptUtils.bytesToHexString(res);
    }

    void requestWifiConnect(WhrCallbackContext callback, String ssid, String wifiPass) {

        // Returns after logging, without calling the callback, when either value is null.
        if (ssid == null || wifiPass == null) {
            Logger.i("SSID OR PASSWORD is null");
            return;
        }
        this.callback = callback;
        // Stores the SSID in the SmartConnectionAp singleton before sending the request.
        SmartConnectionAp.getInstance().setSsid(ssid);
        // This stream only reports progress and errors; the IP and MAC result comes through the
        // wifiChange subscription.
        mDevice.requestWifiConnect(ssid, wifiPass)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        Logger.i("onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(TAG, e.getMessage());
                        // An error is passed to the callback as the exception's toString text.
                        callback.error(e.toString());
                    }

                    @Override
                    public void onNext(Object o) {
                        Logger.v("onNext call");
                    }
                });
    }
}

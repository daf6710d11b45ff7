/*
 * Builds the Device for a MAC address; every device made here is a BLEDevice.
 */
package com.cn.sylaren.app.bluetooth;

import android.content.Context;

class DeviceFactory {
    private DeviceFactory() {
    }

    static Device createDevice(Context context, String macAddress) {
        return new BLEDevice(context, macAddress);
    }
}

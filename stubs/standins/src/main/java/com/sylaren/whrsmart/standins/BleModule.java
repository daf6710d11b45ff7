package com.sylaren.whrsmart.standins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.sylaren.app.bluetooth.BLEDevice;
import com.cn.sylaren.app.bluetooth.Device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an appliance's BLE Wi-Fi provisioning module: a plain GATT peer on Robolectric's
 * Bluetooth shadows. It shows up in BLE scans under its name; on a GATT connection it shows
 * BLEDevice's service, and when it gets the SSID and password it notifies FIELD_MAC (the hex of
 * its 6 MAC bytes AES-encrypted with SmartConnectionFragment's key) and FIELD_IP.
 */
public class BleModule {
    private static final String FRAGMENT_KEY = "AES_KEY_16_BYTES";

    private final BluetoothDevice device;
    private final String macHex;
    private final String ip;
    private volatile List<String> wifi;

    /**
     * @param address its Bluetooth address; name its advertised name; macHex its Wi-Fi MAC (12 hex
     *                digits); ip the address it gets on the home network
     */
    public BleModule(Context context, String address, String name, String macHex, String ip) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.macHex = macHex;
        this.ip = ip;
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        // A GATT connection to it is answered from another thread, as the radio would.
        Shadows.shadowOf(device).setGattConnectionInterceptor(gatt -> new Thread(() -> serve(gatt), "ble-module").start());
    }

    /** The SSID and password it was given, or null. */
    public List<String> wifi() {
        return wifi;
    }

    private void serve(BluetoothGatt gatt) {
        ShadowBluetoothGatt peer = Shadows.shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BLEDevice.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BLEDevice.WIFI,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BLEDevice.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BLEDevice.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        peer.addDiscoverableService(service);
        peer.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = peer.getGattCallback();
        peer.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] v = c.getValue();
                if (BLEDevice.WIFI.equals(c.getUuid()) && v != null && v.length > 1) {
                    int s = v[0] & 0xff;
                    wifi = Arrays.asList(new String(v, 1, s, StandardCharsets.UTF_8),
                            new String(v, s + 2, v[s + 1] & 0xff, StandardCharsets.UTF_8));
                    byte[] mac = AesUtils.aes_encrypt(WhrEncryptUtils.hexStringToBytes(macHex), FRAGMENT_KEY, FRAGMENT_KEY);
                    app.onCharacteristicChanged(g, notify, field(Device.FIELD_MAC, WhrEncryptUtils.bytesToHexString(mac)));
                    app.onCharacteristicChanged(g, notify, field(Device.FIELD_IP, ip));
                }
            }
        });
        peer.notifyConnection(device.getAddress());
    }

    private static byte[] field(int id, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[bytes.length + 1];
        value[0] = (byte) id;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
        return value;
    }
}

package com.cn.sylaren.app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * The appliance's BLE Wi-Fi provisioning module.
 * <p>
 * Service SERVICE holds WIFI (written) and NOTIFY (notified). WIFI takes [SSID length][SSID]
 * [password length][password] in UTF-8; each NOTIFY value is [field id, one of Device.FIELD_*]
 * followed by the field's text in UTF-8.
 */
@SuppressLint("MissingPermission")
public class BLEDevice implements Device {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final String macAddress;
    /**
     * BehaviorSubject replays the latest status to new subscribers, starting from DISCONNECTED.
     */
    private final BehaviorSubject<BLEStatus> status = BehaviorSubject.create(BLEStatus.DISCONNECTED);
    /**
     * PublishSubject does not replay, so field values notified before a subscription are lost.
     */
    private final PublishSubject<Pair<Integer, String>> fields = PublishSubject.create();
    private BluetoothGatt gatt;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int state, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services must be discovered before getService can find SERVICE. CONNECTED is
                // emitted only after that.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // close() releases the GATT client, so reconnecting needs a new bleConnect.
                g.close();
                status.onNext(BLEStatus.DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int state) {
            BluetoothGattService service = g.getService(SERVICE);
            if (state != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristic(NOTIFY) == null) {
                // Disconnecting here leads back through onConnectionStateChange, which closes the
                // client and emits DISCONNECTED.
                g.disconnect();
                return;
            }
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY);
            // setCharacteristicNotification only enables delivery on the phone. The CLIENT_CONFIG
            // write asks the peripheral to send notifications.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                g.writeDescriptor(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // CONNECTED is emitted without waiting for the descriptor write to finish.
            status.onNext(BLEStatus.CONNECTED);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (NOTIFY.equals(c.getUuid()) && value != null && value.length > 0) {
                // The cast keeps the sign, so ids above 0x7F come out negative. A one-byte value
                // gives an empty string.
                fields.onNext(new Pair<>((int) value[0], new String(value, 1, value.length - 1, StandardCharsets.UTF_8)));
            }
        }
    };

    public BLEDevice(Context context, String macAddress) {
        this.context = context;
        this.macAddress = macAddress;
    }

    @Override
    public void bleConnect() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        status.onNext(BLEStatus.CONNECTING);
        // autoConnect false makes a direct connection attempt.
        gatt = adapter.getRemoteDevice(macAddress).connectGatt(context, false, callback);
    }

    @Override
    public void bleDisconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public Observable<BLEStatus> getBLEStatus() {
        return status;
    }

    @Override
    public Observable<Pair<Integer, String>> wifiChange() {
        return fields;
    }

    @Override
    public Observable<?> requestWifiConnect(String ssid, String password) {
        // fromCallable defers the write until subscription, so bleConnect must have run and
        // services been found by then. Each length is one byte, so lengths over 255 wrap. Example:
        // "ab" and "1234" give 02 61 62 04 31 32 33 34.
        return Observable.fromCallable(() -> {
            byte[] s = ssid.getBytes(StandardCharsets.UTF_8);
            byte[] p = password.getBytes(StandardCharsets.UTF_8);
            byte[] value = new byte[s.length + p.length + 2];
            value[0] = (byte) s.length;
            System.arraycopy(s, 0, value, 1, s.length);
            value[s.length + 1] = (byte) p.length;
            System.arraycopy(p, 0, value, s.length + 2, p.length);
            BluetoothGattCharacteristic wifi = gatt.getService(SERVICE).getCharacteristic(WIFI);
            return gatt.writeCharacteristic(wifi, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        });
    }
}

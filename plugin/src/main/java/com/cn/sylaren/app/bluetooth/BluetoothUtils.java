/*
 * Finds a BLE device by name, checks whether a named device is already connected, and starts Wi‑Fi
 * provisioning over BLE, answering each request through a WhrCallbackContext. It is one shared
 * instance. findWhrBluetooth stores the name and callback, then scanBle sets up the adapter and
 * scanner that the scan callback, isConnect and stopScanBle rely on. A static main-thread handler
 * holds the 8-second scan timeout, and a name match cancels it. connect replaces any earlier
 * device, watches its link status, and once the link reports CONNECTED it hands the device to
 * SmartConnectionFragment to send the credentials.
 */
package com.cn.sylaren.app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cn.ralrivia.commonutils.SystemUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.util.ArrayList;
import java.util.List;

import rx.subscriptions.CompositeSubscription;

@SuppressLint("NewApi")
public class BluetoothUtils {


    private static String TAG = BluetoothUtils.class.getSimpleName();
    /**
     * Created once, together with the first instance, on the main looper. The scan timeout is
     * posted here, and a name match clears every pending post on it.
     */
    private static Handler handler;
    /**
     * Replaced on each findWhrBluetooth call, so a new search started before an earlier one
     * answers moves that earlier answer to the new callback.
     */
    private WhrCallbackContext callback;
    private static BluetoothUtils instance;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private Context context;
    /**
     * Gets address plus name appended for every named scan result, so a device that advertises
     * repeatedly is added repeatedly.
     */
    private List<String> data;
    private String bluetoothName;

    /**
     * The current BLE link; connect disconnects it before creating a replacement.
     */
    private Device mDevice;
    private CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * The status seen just before the current one, so that a CONNECTING to DISCONNECTED step can
     * be reported as a failed connect.
     */
    private Device.BLEStatus mLastStatus = Device.BLEStatus.DISCONNECTED;

    @SuppressLint("NewApi")
    private BluetoothLeScanner scanner;

    @SuppressLint("NewApi")
    private ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Results without a name are dropped because matching is done on the name alone.
            if (device != null && device.getName() != null) {
                data.add(device.getAddress() + device.getName()); //添加到设备列表
                Log.i(TAG, "ScanBleDevice deviceName=" + device.getName());
                // The match ignores case. Stopping the scan and clearing the handler cancels the
                // 8-second timeout, so the caller receives only the address and no later "no".
                if (bluetoothName.equalsIgnoreCase(device.getName())) {
                    scanner.stopScan(scanCallback);
                    handler.removeCallbacksAndMessages(null);
                    callback.success(device.getAddress());
                    return;
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Every scan failure gives the same error, whatever the errorCode.
            callback.error("");
        }
    };

    private BluetoothUtils(Context context) {
        this.context = context;
        data = new ArrayList<>();
    }

    /**
     * Only the first call builds the instance, so the context passed to later calls is ignored.
     */
    public static BluetoothUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothUtils(context);
            handler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    /**
     * If Bluetooth is missing or off, this asks the user to turn it on. FLAG_ACTIVITY_NEW_TASK is
     * required to start an activity from a context that is not an Activity.
     */
    @SuppressLint("NewApi")
    private void scanBle() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            // 检查设备上是否支持蓝牙
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                //请用户打开蓝牙
                Log.i(TAG, "Start BLE Service");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
            } else {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
                //扫描8秒后停止; a name not seen by then answers "no"
                handler.postDelayed(() -> {
                    scanner.stopScan(scanCallback);
                    callback.error("no");
                }, 8000);
            }
        }
    }

    /**
     * The name and callback must be stored before scanning, because the scan callback reads both
     * fields.
     */
    public void findWhrBluetooth(String bluetoothName, WhrCallbackContext callback) {
        this.callback = callback;
        this.bluetoothName = bluetoothName;
        scanBle();
    }

    // 在已连接的蓝牙设备中查找指定名称的设备
    public void isConnect(String bluetoothName, WhrCallbackContext callback) {
        // bluetoothAdapter is assigned only in scanBle, so this check depends on an earlier
        // search.
        if (bluetoothAdapter == null) {
            Log.e(TAG, "PLEASE call scanBle() method first");
            callback.error("error");
        } else {
            // Profiles are checked in the order A2DP, headset, health, and only the first one with
            // a connection is queried. For example, with device X on headset and device Y on A2DP,
            // state becomes A2DP and only Y is examined.
            int connectA2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int connectHeadset = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            int connectHealth = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            int state = -1;
            if (connectA2dp == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.A2DP;
            } else if (connectHeadset == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.HEADSET;
            } else if (connectHealth == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.HEALTH;
            }
            if (state == -1) {
                callback.error("no");
            } else {
                // The proxy arrives asynchronously, so the answer is sent from onServiceConnected
                // and not from this method.
                bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceDisconnected(int profile) {
                        callback.error("close");

                    }

                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                        // The connected list is already copied out, so the proxy can be closed
                        // before the list is searched.
                        bluetoothAdapter.closeProfileProxy(profile, proxy);
                        if (mDevices != null && mDevices.size() > 0) {
                            for (BluetoothDevice device : mDevices) {
                                Log.i(TAG, "device name: " + device.getName());
                                if (device.getName() != null) {
                                    if (device.getName().equalsIgnoreCase(bluetoothName)) {
                                        callback.success(device.getAddress());
                                        return;
                                    }
                                }
                            }
                            // Connected devices with no matching name give "no", while an empty or
                            // null list gives "error".
                            callback.error("no");

                        } else {
                            Log.i(TAG, "mDevices is null");
                            callback.error("error");

                        }
                    }
                }, state);
            }
        }
    }

    public void connect(String macAddress, WhrCallbackContext callback, String ssid, String password) {

        // Clearing the subscriptions stops the old device's status stream from driving the new
        // callback.
        mSubscriptions.clear();
        if (mDevice != null) {
            mDevice.bleDisconnect();
        }
        mDevice = DeviceFactory.createDevice(context, macAddress);
        mDevice.bleConnect();
        mSubscriptions.add(mDevice.getBLEStatus().subscribe(bleStatus -> {

            Log.d(TAG, "mLastStatus: " + mLastStatus + " bleStatus: " + bleStatus);
            // Only a drop straight from CONNECTING counts as a connect failure; a disconnect after
            // CONNECTED gives no answer here.
            if ((mLastStatus == Device.BLEStatus.CONNECTING) && (bleStatus == Device.BLEStatus.DISCONNECTED)) {
                Log.i(TAG, "(mLastStatus == Device.BLEStatus.CONNECTING) && (bleStatus == Device.BLEStatus.DISCONNECTED)");
                callback.error("connect_fail");
            } else if (bleStatus == Device.BLEStatus.CONNECTING) {
                Log.i(TAG, "bleStatus == Device.BLEStatus.CONNECTING");
            } else if (bleStatus == Device.BLEStatus.CONNECTED) {
                Log.i(TAG, "bleStatus == Device.BLEStatus.CONNECTED prepare send ssid and password");
                // Pauses with SystemUtils.sleep(1) before provisioning starts.
                SystemUtils.sleep(1);
                // A new provisioner is built for each CONNECTED event, so a repeated CONNECTED
                // sends the credentials again.
                SmartConnectionFragment scf = new SmartConnectionFragment();
                scf.init(mDevice);
                scf.requestWifiConnect(callback, ssid, password);
            }
            // Recorded after the event is handled, so the next event is compared against this one.
            mLastStatus = bleStatus;
        }));
    }

    //停止扫描蓝牙
    public void stopScanBle(WhrCallbackContext callback) {
        scanner.stopScan(scanCallback);
        callback.success("stop scanble success");
    }
}

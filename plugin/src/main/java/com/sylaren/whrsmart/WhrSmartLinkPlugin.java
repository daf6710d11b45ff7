/*
 * Routes actions from JavaScript to the helpers that provision and bind devices. These cover QR
 * analysis, Wi-Fi switching and hotspot lookup, hotspot configuration and binding, one-shot
 * configuration, Bluetooth search and connection, device listing and a remote-logging switch.
 * execute matches the action name and reads positional string arguments. It then passes the
 * CallbackContext to a private method, which wraps it in a WhrCallbackContext or a listener so the
 * library's success or error reaches JS. pluginInitialize sets context and the shared gmt bridge
 * used by both startConfig and stopConfig. Several paths write the static
 * InfoCloudConstants.INFO_URL before calling cloud code, so the most recent call decides it
 * process-wide.
 */
package com.sylaren.whrsmart;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.StringUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.bluetooth.BluetoothUtils;
import com.cn.sylaren.app.smartlink.SmartLinkBind;
import com.cn.sylaren.app.smartlink.WhrAp;
import com.cn.sylaren.app.smartlink.WhrQrcode;
import com.cn.sylaren.app.smartlink.gmt.DeviceInfo;
import com.cn.sylaren.app.smartlink.gmt.GmtOneShotBridge;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.app.wifiutils.WhrWifiInfo;
import com.cn.sylaren.app.wifiutils.WifiNetworkUtils;
import com.cn.sylaren.app.wifiutils.WifiUtil;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class WhrSmartLinkPlugin extends CordovaPlugin {
    /**
     * Application context set in pluginInitialize, so helpers built from it are not tied to the
     * activity's lifetime.
     */
    private Context context;

    /**
     * One bridge shared by startConfig and stopConfig; each call installs its own BindListener on
     * it before starting or stopping.
     */
    private GmtOneShotBridge gmt;

    @Override
    protected void pluginInitialize() {
        Logger.i("SmartLink配网插件初始化,logAdapter初始化...");
        Logger.addLogAdapter(new AndroidLogAdapter());
        super.pluginInitialize();
        context = this.cordova.getActivity().getApplicationContext();

        // WifiUtil is a singleton and must be initialized with the context before findWhrAp or
        // changeWifi use it.
        WifiUtil.getInstance().init(context);
        gmt = new GmtOneShotBridge(context);
    }

    /**
     * Returns true at once only to tell Cordova the action was handled; the answer to JS is sent
     * later through whr.
     */
    private boolean analysisQrCode(final CallbackContext callbackContext, String url, String qrCode, boolean needProductDetail) {
        WhrCallbackContext whr = new WhrCallbackContext() {
            @Override
            public void success(final String resposeBody) {
                // JS is answered first, then the base class handling still runs; the same
                // forward-then-super pattern is used by the other wrappers below.
                callbackContext.success(resposeBody);
                super.success(resposeBody);
            }

            @Override
            public void error(final String exceptionMsg) {
                callbackContext.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        };
        WhrQrcode.analysisQrcode(url, qrCode, needProductDetail, whr);
        return true;
    }

    /**
     * Argument 0 is the SSID to look for; the search result or error string goes straight to JS.
     */
    private boolean findWhrAp(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String ssid = args.getString(0);
        WhrCallbackContext whr = new WhrCallbackContext() {
            @Override
            public void success(final String resposeBody) {
                callbackContext.success(resposeBody);
                super.success(resposeBody);
            }

            @Override
            public void error(final String exceptionMsg) {
                callbackContext.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        };
        WifiUtil.getInstance().findWhrAp(ssid, whr);
        return true;
    }


    /**
     * Expects seven string arguments in this order: ssid, pwd, controlUrl, authorization, modelId,
     * brandId, infoUrl.
     */
    private boolean startApConfig(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String ssid = args.getString(0);
        String pwd = args.getString(1);
        String controlUrl = args.getString(2);
        String authorization = args.getString(3);
        String modelId = args.getString(4);
        String brandId = args.getString(5);
        String infoUrl = args.getString(6);
        Activity activity = cordova.getActivity();
        // Creating WhrAp and starting it are posted to the UI thread, so this method can return
        // true before configuration begins.
        activity.runOnUiThread(() -> {
            // This constructor takes the Wi-Fi credentials and control URL; bind below uses the
            // other form with MAC and coordinates.
            WhrAp whrAp = new WhrAp(context, ssid, pwd, controlUrl, authorization, modelId, brandId);
            whrAp.setApListener(new WhrAp.ApListener() {
                @Override
                public void onSuccess(String message) {
                    callbackContext.success(message);
                }

                @Override
                public void onError(final String error) {
                    callbackContext.error(error);
                }
            });
            // infoUrl is handed to startConfig here instead of the constructor.
            whrAp.startConfig(infoUrl);
        });

        return true;
    }

    /**
     * Second hotspot step; arguments are mac, infoUrl, authorization, modelId, latitude,
     * longitude, brandId.
     */
    private boolean bind(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        String mac = args.getString(0);
        String infoUrl = args.getString(1);
        String authorization = args.getString(2);
        String modelId = args.getString(3);
        String latitude = args.getString(4);
        String longitude = args.getString(5);
        String brandId = args.getString(6);
        // The static cloud URL is set before WhrAp is built so code reading InfoCloudConstants
        // during binding sees this call's URL.
        InfoCloudConstants.INFO_URL = infoUrl;
        WhrAp whrAp = new WhrAp(context, mac, infoUrl, authorization, modelId, latitude, longitude, brandId);
        whrAp.setApListener(new WhrAp.ApListener() {
            @Override
            public void onSuccess(String message) {
                // A null message is only logged as an error; it is still passed to success.
                if (message == null) {
                    Logger.e("BindForAp return message is empty");
                } else {
                    Logger.d(message);
                }
                callbackContext.success(message);
            }

            @Override
            public void onError(String error) {
                if (error == null) {
                    Logger.e("BindForAp ERROR msg is null");
                } else {
                    Logger.d(error);
                }
                callbackContext.error(error);
            }
        });
        whrAp.BindForAp();
        return true;
    }

    /**
     * Indexes 0 and 2 are not read, so JS must still supply placeholders there; brandId sits at
     * index 9, giving at least ten arguments.
     */
    private boolean startConfig(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String password = args.getString(1);
        String latitude = args.getString(3);
        String longitude = args.getString(4);

        String infoUrl = args.getString(5);
        String controlUrl = args.getString(6);
        String authorization = args.getString(7);
        String modelId = args.getString(8);
        String brandId = args.getString(9);

        gmt.setBindListener(new GmtOneShotBridge.BindListener() {
            @Override
            public void onSuccess(String message) {
                Logger.i("一键配网成功，开始调用回调函数");
                // A zero-length message is not forwarded, so this path leaves the JS call
                // unanswered.
                if (message.length() > 0) {
                    callbackContext.success(message);
                }
            }

            @Override
            public void onFail(String error) {
                Logger.i("一键配网失败，开始调用回调函数:" + error);
                callbackContext.error(error);
            }

            @Override
            public void onReceive(DeviceInfo deviceInfo) {
                Logger.i("一键配网过程中，触发js");
                // Tells the page the device has been found, before binding starts; the WebView is
                // driven from the UI thread, hence the post.
                cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:cordova.plugins.whrSmartLink.onekeyDone(true);"));

                // Binding uses the MAC reported by the device plus the values captured from this
                // call's arguments.
                SmartLinkBind slb = new SmartLinkBind(context, deviceInfo.getMac(), infoUrl, authorization, modelId, latitude, longitude, brandId);
                // Set after SmartLinkBind is built but before getModelAndBind, which needs the URL
                // while it talks to the cloud.
                InfoCloudConstants.INFO_URL = infoUrl;
                Logger.i("准备绑定");
                // The device's IP from DeviceInfo is used to query its model before binding
                // through controlUrl.
                slb.getModelAndBind(deviceInfo.getIp(), controlUrl, new WhrCallbackContext() {
                    @Override
                    public void success(String successMsg) {
                        super.success(successMsg);
                        // This calls the enclosing listener's onSuccess, so the bind result
                        // reaches JS through the same path as a direct one-key success; a bind
                        // error goes through onFail.
                        onSuccess(successMsg);
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        // Bind failures use onFail, so they are logged and reported to JS the same
                        // way as a configuration failure.
                        onFail(exceptionMsg);
                    }
                });
            }
        });
        gmt.startConfig(password);
        return true;
    }

    private boolean stopConfig(final CallbackContext callbackContext) {
        // The listener set here replaces the one startConfig installed on gmt; a stop success
        // answers JS with an empty success.
        gmt.setBindListener(new GmtOneShotBridge.BindListener() {
            @Override
            public void onSuccess(String message) {
                callbackContext.success();
            }

            @Override
            public void onFail(String error) {
                callbackContext.error(error);
            }

            @Override
            public void onReceive(DeviceInfo deviceInfo) {
                Logger.i(deviceInfo.toString());
            }
        });

        gmt.stopConfig();
        return true;
    }

    /**
     * Returns false when the gateway is not ready or the SSID is empty. The callback has already
     * been answered in every case.
     */
    private boolean getSsid(final CallbackContext callbackContext) {
        boolean state;
        // The local variable shadows the field but holds the same application context.
        Context context = this.cordova.getActivity().getApplicationContext();
        WhrWifiInfo ret = WifiNetworkUtils.getInstance(context).getWifiInfo();
        String gateWayIp = ret.getGateway();
        if ("0.0.0.0".equals(gateWayIp)) {
            callbackContext.error("dhcp not ready");
            // false reaches Cordova through execute after the error has already been sent to JS.
            return false;
        }
        String ssid = ret.getSsid();

        // An empty SSID, for example when Wi-Fi is off, is reported as an error rather than sent
        // as an empty success.
        if (StringUtils.isEmpty(ssid)) {
            callbackContext.error("get wifi name error");
            state = false;
        } else {
            callbackContext.success(ssid);
            state = true;
        }
        return state;
    }

    /**
     * Arguments: bleMac 0, ssid 1, password 2, then latitude 4 to brandId 10; index 3 is not read.
     */
    private boolean connectBluetooth(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String bleMac = args.getString(0);
        String ssid = args.getString(1);
        String password = args.getString(2);
        String latitude = args.getString(4);
        String longitude = args.getString(5);
        String infoUrl = args.getString(6);
        String controlUrl = args.getString(7);
        String authorization = args.getString(8);
        String modelId = args.getString(9);
        String brandId = args.getString(10);

        // Set once up front because both the connection and the later binding run with this URL.
        InfoCloudConstants.INFO_URL = infoUrl;

        WhrCallbackContext whr = new WhrCallbackContext() {
            @Override
            public void success(final String resposeBody) {

                // Tells the page the Bluetooth stage succeeded before binding starts.
                cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:cordova.plugins.whrSmartLink.bluetoothDone(true);"));
                // The Bluetooth success body is JSON parsed with fastjson into DeviceInfo to get
                // the device's MAC and IP.
                DeviceInfo deviceInfo = JSONObject.parseObject(resposeBody, DeviceInfo.class);

                SmartLinkBind slb = new SmartLinkBind(context, deviceInfo.getMac(), infoUrl, authorization, modelId, latitude, longitude, brandId);

                // On success JS receives the bind result, not the Bluetooth response; a bind error
                // is sent without the base class error handling.
                slb.getModelAndBind(deviceInfo.getIp(), controlUrl, new WhrCallbackContext() {
                    @Override
                    public void success(String successMsg) {
                        callbackContext.success(successMsg);
                        super.success(successMsg);
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        callbackContext.error(exceptionMsg);
                    }
                });
            }

            @Override
            public void error(final String exceptionMsg) {
                // A Bluetooth failure ends the call here and no binding is attempted.
                callbackContext.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        };

        BluetoothUtils.getInstance(context).connect(bleMac, whr, ssid, password);
        return true;
    }

    private boolean isConnectBluetooth(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        // Argument 0 is the Bluetooth device name to check; the result string is passed through
        // unchanged.
        String bluetoothName = args.getString(0);

        WhrCallbackContext whr = new WhrCallbackContext() {
            @Override
            public void success(final String resposeBody) {
                callbackContext.success(resposeBody);
                super.success(resposeBody);
            }

            @Override
            public void error(final String exceptionMsg) {
                callbackContext.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        };

        BluetoothUtils.getInstance(context).isConnect(bluetoothName, whr);
        return true;
    }

    /**
     * Arguments are infoUrl, onlyConfirmRemove, brandId, authorization; getDevices takes them in a
     * different order.
     */
    private boolean getListAndUpdate(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        String infoUrl = args.getString(0);
        String onlyConfirmRemove = args.getString(1);
        String brandId = args.getString(2);
        String authorization = args.getString(3);

        InfoCloudConstants.INFO_URL = infoUrl;
        PrdDevices.getDevices(authorization, brandId, onlyConfirmRemove, new WhrCallbackContext() {
            @Override
            public void success(final String result) {
                super.success(result);
                // An empty result counts as failure, so JS only sees success with a non-empty
                // list.
                if (StringUtils.isEmpty(result)) {
                    callbackContext.error("get list error");
                } else {
                    // The list is stored in the NettyClient singleton before JS is answered, so
                    // the socket layer has it first.
                    NettyClient.getInstance().insertPrdDevice(result);
                    callbackContext.success(result);
                }
            }

            @Override
            public void error(final String result) {
                super.error(result);
                // The library's error text is dropped; JS always gets the fixed message.
                callbackContext.error("get list error");
            }
        });
        return true;
    }

    private boolean is5G(final CallbackContext callbackContext) {
        WhrWifiInfo ret = WifiNetworkUtils.getInstance(context).getWifiInfo();
        boolean frequency = ret.is5G();
        // The band is signalled by which callback fires: a 5 GHz network calls error with 1, any
        // other calls success with 0.
        if (frequency) {
            callbackContext.error(1);
        } else {
            callbackContext.success(0);
        }
        return true;
    }

    private boolean findWhrBluetooth(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Argument 0 is the Bluetooth name to search for.
        String bleName = args.getString(0);
        WhrCallbackContext whr = new WhrCallbackContext() {
            @Override
            public void success(final String resposeBody) {
                callbackContext.success(resposeBody);
                super.success(resposeBody);
            }

            @Override
            public void error(final String exceptionMsg) {
                callbackContext.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        };
        BluetoothUtils.getInstance(context).findWhrBluetooth(bleName, whr);
        return true;
    }

    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Stays false for an unrecognised action, which Cordova reports to JS as an invalid
        // action.
        boolean ret = false;
        // Action names match case-insensitively, except enableAliLog below, which needs an exact
        // match.
        if ("analysisQrcode".equalsIgnoreCase(action)) {
            Logger.i("二维码解析");
            String url = args.getString(0);
            String qrCode = args.getString(1);
            // Only the exact lowercase string "true" turns on product details; "TRUE" or "1" give
            // false.
            boolean needProductDetail = "true".equals(args.getString(2));
            ret = analysisQrCode(callbackContext, url, qrCode, needProductDetail);

        } else if ("changeWifi".equalsIgnoreCase(action)) {
            Logger.i("切换手机连接的热点");
            String ssid = args.getString(0);
            String pwd = args.getString(1);
            WifiUtil.getInstance().changeToWifi(ssid, pwd);
            // Success is sent as soon as changeToWifi returns; no result from the switch is
            // checked.
            callbackContext.success();
            ret = true;
        } else if ("findWhrAp".equalsIgnoreCase(action)) {
            Logger.i("查找名称ssid的热点是否存在");
            ret = findWhrAp(args, callbackContext);

        } else if ("whrAp".equalsIgnoreCase(action)) {
            Logger.i("启动热点配网");
            ret = startApConfig(args, callbackContext);

        } else if ("bind".equalsIgnoreCase(action)) {
            Logger.i("热点配网第二步,绑定");
            ret = bind(args, callbackContext);

        } else if ("startConfig".equalsIgnoreCase(action)) {
            Logger.i("启动一键配网");
            ret = startConfig(args, callbackContext);

        } else if ("stopConfig".equalsIgnoreCase(action)) {
            Logger.i("停止配网");
            ret = stopConfig(callbackContext);

        } else if ("getSSID".equalsIgnoreCase(action)) {
            Logger.i("获取SSID信息");
            ret = getSsid(callbackContext);

        } else if ("is5G".equalsIgnoreCase(action)) {

            ret = is5G(callbackContext);
        } else if ("getlistAndUpdate".equalsIgnoreCase(action)) {
            Logger.i("获取绑定的设备列表");
            ret = getListAndUpdate(args, callbackContext);

        } else if ("findWhrBluetooth".equalsIgnoreCase(action)) {
            Logger.i("查找惠而浦名称的蓝牙");
            ret = findWhrBluetooth(args, callbackContext);

        } else if ("connectBluetooth".equalsIgnoreCase(action)) {
            Logger.i("连接指定蓝牙");
            ret = connectBluetooth(args, callbackContext);

        } else if ("isConnectBluetooth".equalsIgnoreCase(action)) {
            Logger.i("是否连接到指定蓝牙");
            ret = isConnectBluetooth(args, callbackContext);
        } else if ("enableAliLog".equals(action)) {
            // Argument 2 is the on/off flag; user ID and authorization are read only when
            // enabling.
            boolean enable = "true".equals(args.getString(2));
            if (enable) {
                String userId = args.getString(0);

                String authorization = args.getString(1);
                // Context, authorization, user and INFO priority are set before remote logging is
                // turned on, so the first remote entry has them.
                Logger.setContext(this.context);
                Logger.setAuthorization(authorization);
                Logger.setUserId(userId);
                Logger.setPriority(Log.INFO);
            }
            // When the flag is not "true" only remote logging is switched off; the earlier
            // settings stay as they were.
            Logger.setEnableRemote(enable);
            ret = true;
        }
        // Each handled action returns true, except getSSID, which passes through its own result.
        return ret;
    }
}

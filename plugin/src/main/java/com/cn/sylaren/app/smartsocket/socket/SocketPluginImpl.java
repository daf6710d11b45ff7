/*
 * Bridges the web page and the socket client as a Cordova plugin. execute maps action names onto
 * private handlers that write connection settings and user data into the NettyClient singleton,
 * start or stop NettyService, or hand payloads to the client for sending. connect must run first,
 * because it stores the authorization that later sends reuse and registers ManifestReceiver. That
 * receiver turns the service's broadcasts into calls to JavaScript functions under
 * window.whr.plugins.socket. The Cordova callbacks only report that a request was accepted;
 * incoming data and connection state reach the page later through those broadcasts.
 */
package com.cn.sylaren.app.smartsocket.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.smartsocket.netty.BroadCastConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.app.smartsocket.netty.NettyService;
import com.cn.sylaren.app.smartsocket.netty.WhrNettyException;
import com.cn.sylaren.iot.model.UserInfo;
import com.orhanobut.logger.Logger;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SocketPluginImpl extends CordovaPlugin {
    private final String TAG = SocketPluginImpl.class.getSimpleName();
    /**
     * Kept so that a later connect can unregister the previous receiver before registering a new
     * one.
     */
    private ManifestReceiver receiver;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Returning false for an unknown action lets Cordova report it to the page as an invalid
        // action.
        boolean rv = true;
        if ("connect".equals(action)) {
            this.connect(args, callbackContext);
        } else if ("isConnected".equals(action)) {
            this.isConnected(args, callbackContext);
        } else if ("encryptAndSendBinary".equals(action)) {
            try {
                this.encryptAndSendBinary(args, callbackContext);
            } catch (WhrNettyException e) {
                Logger.e(e.toString());
                callbackContext.error(e.toString());
            }
        } else if ("disconnect".equals(action)) {
            this.disconnect(args, callbackContext);
        } else if ("disconnectAll".equals(action)) {
            this.disconnectAll(args,callbackContext);
        } else if ("insertPrdDevices".equalsIgnoreCase(action)) {
            this.insertPrdDevices(args, callbackContext);
        } else if ("sendBlankQuery".equals(action)) {
            try {
                // The page is told success as soon as the query is handed to NettyClient; the
                // anonymous callback only defers to WhrCallbackContext's own handling.
                NettyClient.getInstance().sendBlankQuery(new WhrCallbackContext() {
                    @Override
                    public void success(String successMsg) {
                        super.success(successMsg);
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        super.error(exceptionMsg);
                    }
                });
                callbackContext.success();
            } catch (WhrNettyException e) {
                Logger.e(e.toString());
                callbackContext.error(e.toString());
            }
        } else {
            rv = false;
        }
        return rv;
    }

    /**
     * Stores the user, host, port and TLS flag, registers the broadcast receiver
     * and starts the netty service.
     * @param args                 userId, authorization, host, port, ..., enableTls at index 8
     * @param callbackContext      receives "host:port" on success
     */
    private void connect(JSONArray args, CallbackContext callbackContext) {
        // The length check passes with two arguments, yet indices 0 to 3 and 8 are read. With
        // fewer values a JSONException goes to the error callback, and since every read comes
        // before the first setter, nothing is stored.
        if (args.length() < 2) {
            callbackContext.error("Missing arguments when calling 'connect' action.");
        } else {
            try {
                String userId = args.getString(0);
                String authorization = args.getString(1);
                String host = args.getString(2);
                int port = args.getInt(3);
                boolean controlEnableTls = args.getBoolean(8);
                NettyClient.getInstance().setControlUrl(host);
                NettyClient.getInstance().setControlPort(port);
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(userId);
                userInfo.setAuthorization(authorization);
                NettyClient.getInstance().setUserInfo(userInfo);
                NettyClient.getInstance().setEnableTls(controlEnableTls);

                // A later connect replaces the receiver, so each event reaches the page once.
                if (receiver != null) {
                    cordova.getActivity().unregisterReceiver(receiver);
                }
                receiver = new ManifestReceiver();
                IntentFilter filter = new IntentFilter(BroadCastConstants.ACTION_BROADCAST);
                cordova.getActivity().registerReceiver(receiver, filter);
                NettyClient.getInstance().setDeviceMode(WhrPublicConstants.DEVICE_MODE.MOBILEV2);
                Intent intent = new Intent(cordova.getActivity(), NettyService.class);//启动服务
                cordova.getActivity().startService(intent);
                // Success only means the service was asked to start; the connection outcome
                // arrives later as a "connect" broadcast.
                callbackContext.success(host + ":" + port);
            } catch (JSONException e) {
                callbackContext.error("Invalid parameters for 'connect' action: " + e.getMessage());
            }
        }
    }

    private void disconnect(JSONArray args, CallbackContext callbackContext) {
        // The argument is only counted, not read, so any single value satisfies the check.
        if (args.length() < 1) {
            callbackContext.error("Missing arguments when calling 'disconnect' action.");
        } else {
            Intent intent = new Intent(cordova.getActivity(), NettyService.class);//关闭服务
            cordova.getActivity().stopService(intent);
            callbackContext.success();
        }
    }

    /**
     * Unlike disconnect there is no argument check; both stop the same NettyService.
     */
    private void disconnectAll(JSONArray args, CallbackContext callbackContext) {
        Intent intent = new Intent(cordova.getActivity(), NettyService.class);//关闭服务
        cordova.getActivity().stopService(intent);
        callbackContext.success();
    }

    private void isConnected(JSONArray args, CallbackContext callbackContext) {
        int result = 1;
        // As in disconnect, the argument only has to be present and is never read.
        if (args.length() < 1) {
            callbackContext.error("Missing arguments when calling 'isConnected' action.");
        } else {
            // The page receives 1 when connected and 0 otherwise.
            result = NettyClient.getInstance().isConnect() ? 1 : 0;
            callbackContext.success(result);
        }
    }

    private void insertPrdDevices(JSONArray args, CallbackContext callbackContext) {
        try {
            // args[0] must be a JSON array encoded as a string; it is parsed again with fastjson,
            // the type that insertPrdDevice is given.
            com.alibaba.fastjson.JSONArray devices = com.alibaba.fastjson.JSONArray.parseArray(args.getString(0));
            NettyClient.getInstance().insertPrdDevice(devices);
            Log.i(TAG, devices.toString());
            callbackContext.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.toString());
        }
    }

    private void encryptAndSendBinary(JSONArray args, CallbackContext callbackContext) throws WhrNettyException {
        // Indices 0, 2, 3 and 6 are read, and 1, 4 and 5 are ignored here.
        if (args.length() < 2) {
            callbackContext.error("Missing arguments when calling 'sendBinary' action.");
        } else {
            try {
                String host_port = args.getString(0);
                String userID = args.getString(2);
                String mac_Token = args.getString(3);
                String data = args.getString(6);

                // A new UserInfo replaces the stored one and keeps only its authorization, so
                // connect must have run for the decoder's second decryption to get a non-null
                // authorization.
                UserInfo stored = NettyClient.getInstance().getUserInfo();
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(userID);
                userInfo.setAuthorization(stored == null ? null : stored.getAuthorization());
                NettyClient.getInstance().setUserInfo(userInfo);
                String[] host_portstr = host_port.split(":");
                NettyClient.getInstance().setControlUrl(host_portstr[0]);
                NettyClient.getInstance().setControlPort(Integer.parseInt(host_portstr[1]));
                NettyClient.getInstance().setTargetMac(mac_Token);
                NettyClient.getInstance().setControlUrl(host_port);
                // Spaces are stripped before hex decoding, so "0A 1B" becomes "0A1B" and then the
                // two bytes 0x0A and 0x1B.
                byte[] sendBytes = WhrEncryptUtils.hexStringToBytes(data.replace(" ",""));
                //发送数据
                NettyClient.getInstance().sendMsgToServer(sendBytes, new WhrCallbackContext() {
                    @Override
                    public void success(String successMsg) {
                        super.success(successMsg);
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        super.error(exceptionMsg);
                    }
                });
                // Success is reported once the bytes are handed to sendMsgToServer, not when the
                // server answers.
                callbackContext.success();
            } catch (JSONException e) {
                callbackContext.error("Unexpected error sending information: " + e.getMessage());
            }
        }
    }

    /**
     * Non-static so it can reach the plugin's cordova and webView fields when it turns broadcasts
     * into script calls.
     */
    public class ManifestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), BroadCastConstants.ACTION_BROADCAST)) {
                // The payload is JSON whose "action" field selects the event; key joins the
                // current control URL and port in the same "host:port" form that connect returns.
                String data = intent.getStringExtra(BroadCastConstants.BROAD_KEY);
                Log.i(TAG, data);
                JSONObject ret = JSONObject.parseObject(data);
                String action = ret.getString("action");
                String key = NettyClient.getInstance().getControlUrl() + ":" + NettyClient.getInstance().getControlPort();

                switch (action) {
                    case "receive":
                        boolean result = ret.getBoolean("result");
                        String script;
                        if (result) {
                            String hex = ret.getString("hex");
                            // quote escapes the hex text into a JavaScript string literal; a
                            // failed receive passes null instead.
                            script = "window.whr.plugins.socket.receive(\"" + NettyClient.getInstance().getControlUrl() + "\"," +
                                    NettyClient.getInstance().getControlPort() + ",\"" + key + "\"," +
                                    org.json.JSONObject.quote(String.valueOf(hex)) + ");";
                        } else {
                            script = "window.whr.plugins.socket.receive(\"" + NettyClient.getInstance().getControlUrl() + "\"," +
                                    NettyClient.getInstance().getControlPort() + ",\"" + key + "\",null);";
                        }
                        // loadUrl is posted to the UI thread, where the WebView must be used.
                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + script));
                        break;
                    case "connect":
                        boolean connectResult = ret.getBoolean("result");
                        if (connectResult) {
                            // Only a successful connect passes the key; the failure,
                            // neverReconnect and closed events call their functions with no
                            // arguments.
                            final String connectScript = "window.whr.plugins.socket.dispatchConnect(\"" + key + "\");";
                            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + connectScript));
                        } else {
                            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchCantconnect();"));
                        }
                        break;
                    case "neverReconnect":
                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchNeverReconnect();"));
                        break;
                    case "closed":
                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchClosed();"));
                        break;
                    default:
                        // Unknown actions are only logged, and nothing reaches the page.
                        Log.e(TAG,"socket插件发生未知事件类型:"+action);
                        break;
                }
            }
        }
    }

}

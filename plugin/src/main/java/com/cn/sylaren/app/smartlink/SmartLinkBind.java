/*
 * Registers a device with the cloud and hands the module its configuration in one chain of
 * callbacks. getModelAndBind asks the server for model and binding data and takes the key and iv
 * from the returned JSON array. It encrypts a JSON payload, sends it to the module over TCP, then
 * reports the module's reply bytes back to the server as PCB information. The caller's callback
 * gets the combined result only after that second server call succeeds, and each failure along the
 * way goes to callback.error. All request parameters come from fields that only the constructor
 * assigns.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.app.utils.SmartLinkConstants;
import com.cn.sylaren.app.utils.SocketUtils;
import com.cn.sylaren.app.utils.SystemUtils;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.cn.sylaren.iot.cloud.PrdModels;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;
import com.orhanobut.logger.Logger;

public class SmartLinkBind {
    private String mac;                     // 硬件机器的mac
    private String infoUrl;                 // 机器信息网站接口路径
    private String authorization;
    private String modelId;                 // 产品库中的产品id
    private String latitude;
    private String longitude;
    private String brandId;
    private Context context;


    /**
     * SmartLinkBind 供用Smartlink和ApConfig类和模型绑定的中间类
     *
     * @param context       上下文
     * @param mac           mac地址
     * @param infoUrl       信息网址
     * @param modelId       机型id
     * @param latitude      纬度
     * @param longitude     经度
     * @param brandId       品牌id
     * @param authorization 鉴权值
     */
    public SmartLinkBind(Context context, String mac, String infoUrl, String authorization, String modelId, String latitude, String longitude, String brandId) {
        this.context = context;
        this.mac = mac;
        this.infoUrl = infoUrl;
        this.authorization = authorization;
        this.modelId = modelId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.brandId = brandId;
    }


    /**
     * 转译
     */
    private String analysis(String s) {
        // Maps a one-character string to another through a fixed table; any input not listed
        // yields the empty string, and a null s throws.
        String tmp = "";
        if (s.equals("q")) {
            tmp = "p";
        } else if (s.equals("h")) {
            tmp = "f";
        } else if (s.equals("n")) {
            tmp = "v";
        } else if (s.equals("o")) {
            tmp = "w";
        } else if (s.equals("j")) {
            tmp = "F";
        } else if (s.equals("!")) {
            tmp = "+";
        } else if (s.equals("@")) {
            tmp = "_";
        } else if (s.equals("#")) {
            tmp = ")";
        } else if (s.equals("$")) {
            tmp = "*";
        } else if (s.equals("%")) {
            tmp = "&";
        } else if (s.equals("*")) {
            tmp = "$";
        }
        return tmp;
    }

    /**
     * 请求注册，取得服务端信息注册
     */
    public void getModelAndBind(final String ip, final String controlUrl, final WhrCallbackContext callback) {
        Logger.i("请求服务器 getModelAndBind,authorization=" + authorization);
        // All further work, including the socket exchange, runs inside this callback, so its
        // results reach the caller only through callback.
        PrdModels.getModelAndBind(authorization, mac, modelId, "", latitude, longitude, brandId, new WhrCallbackContext() {
            @Override
            public void success(String resultBind) {
                String msg = "";
                // Four sentinel replies (null, a Timeout array, the text server error, empty) are
                // turned into distinct error messages before any parsing is tried.
                if (resultBind == null) {
                    Logger.e("GetModelAndBind_V2 return null");
                    callback.error("server error,receive null");
                } else if (resultBind.equalsIgnoreCase("[\"Timeout\"]")) {
                    Logger.e("GetModelAndBind_V2 return Timeout");
                    callback.error("time out");
                } else if (resultBind.equalsIgnoreCase("server error")) {
                    Logger.e("GetModelAndBind_V2 return Server Error");
                    callback.error("server error");
                } else if (resultBind.equalsIgnoreCase("")) {
                    Logger.e("GetModelAndBind_V2 return Empty,check authorization.");
                    callback.error("server error,receive string empty");
                } else {
                    Logger.i("GetModelAndBind_V2 return responseBody=" + (resultBind.length() > 100 ? resultBind.substring(0, 100) : resultBind));
                    //1.解析服务器返回，获取key,iv,配置信息
                    String key = null;
                    String iv = null;
                    try {
                        // The reply must be a JSON array whose element 0 is a status string and
                        // whose elements 2 and 3 are the key and iv for the module. Appending the
                        // mac first means msg carries the server array plus the mac, e.g.
                        // [a,b,k,v] becomes [a,b,k,v,mac].
                        JSONArray newModel = JSONArray.parseArray(resultBind);
                        String content = newModel.getString(0);
                        // A WrongBrand status stops here and is passed on unchanged as the error
                        // text.
                        if (content != null && content.equals("WrongBrand")) {
                            callback.error(content);
                            return;
                        }
                        newModel.add(mac);
                        key = newModel.getString(2);
                        iv = newModel.getString(3);
                        msg = newModel.toString();
                    } catch (Exception e) {
                        Logger.e("server error,parse JSON error");
                        callback.error("server error,parse JSON error");
                        return;
                    }
                    //2.向模组发送请求，获取结果
                    Logger.i("准备建立TcpSocket连接到 : ip=" + ip + " port = 8200");
                    SocketUtils socket = new SocketUtils(ip, SmartLinkConstants.FIX_AP_TCP_PORT);

                    // Values are concatenated as they are, with no JSON escaping; upcmd is written
                    // without quotes, as a number.
                    String raw = "{\"key\":\""
                            + key
                            + "\",\"iv\":\""
                            + iv
                            + "\",\"server\":\""
                            + controlUrl
                            + "\",\"upcmd\":"
                            + SystemUtils.getUpCmd(context)
                            + ",\"infoServer\":\""
                            + infoUrl
                            + "\"}";
                    // getBytes uses the platform default charset.
                    byte[] bRaw = raw.getBytes();
                    // The AES key and iv for this payload are assembled here from literals,
                    // numbers and analysis lookups; they do not depend on the server's key and iv,
                    // which travel inside the encrypted payload.
                    String kString = 92 + "h";
                    String ivString = "va" + 3 + "*&f" + 2 + analysis("n") + analysis("j") + analysis("n") + analysis("o") + analysis("h") + "e" + analysis("h") + "oi";
                    byte[] encrypt = AesUtils.aes_encrypt(bRaw, kString+2893+"#("+analysis("$")+analysis("*")+"unk"+analysis("q")+"q", ivString);

                    Logger.i("prepare socket send and read and close");
                    byte[] result = socket.sendAndReadAndClose(encrypt);
                    final byte[] bs;
                    // A null reply is replaced by five zero bytes, so the PCB fields below become
                    // "0" and the leading result element is 0 instead of the chain failing.
                    if(result == null){
                        Logger.w("从模块获取到的硬件信息为空.");//为空则创建
                        bs = new byte[5];
                        bs[0] = 0;
                        bs[1] = 0;
                        bs[2] = 0;
                        bs[3] = 0;
                        bs[4] = 0;
                    }else{
                        bs = result;
                    }
                    Logger.w("socket may timeout,please attention if this line be called.");
                    // 向服务器更新模块返回的硬件信息
                    final String msg1 = msg;
                    try {

                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.setMac(mac);
                        // Each byte becomes its signed decimal text, e.g. byte 0x85 becomes
                        // "-123".
                        deviceInfo.setPcbPlatformId(bs[1] + "");
                        deviceInfo.setPcbPlatformModelHigh(bs[2] + "");
                        deviceInfo.setPcbPlatformModelLow(bs[3] + "");
                        deviceInfo.setPcbPlatformModelVersion(bs[4] + "");

                        UserInfo userInfo = new UserInfo();
                        userInfo.setAuthorization(authorization);
                        deviceInfo.setBindMainUser(userInfo);

                        // The caller's callback fires from inside this second request's callback,
                        // not from this method.
                        PrdDevices.updatePCBInfoByMac(deviceInfo, new WhrCallbackContext() {
                            @Override
                            public void success(String successMsg) {
                                String extModelSubversion = "null";
                                try {
                                    JSONObject jsonobject = JSONObject.parseObject(successMsg);
                                    // If extObject is absent, getString returns null and
                                    // concatenation below writes the text null.
                                    extModelSubversion = jsonobject.getString("extObject");
                                } catch (Exception e) {
                                    callback.error("server error");
                                    return;
                                }
                                // Example: module byte 1, msg ["ok",…,mac] and extObject v2 give
                                // [1,["ok",…,mac],v2]; extObject is inserted unquoted.
                                String resultStr = "[" + bs[0] + "," + msg1 + "," + extModelSubversion + "]";
                                callback.success(resultStr);
                                super.success(successMsg);
                            }

                            @Override
                            public void error(String exceptionMsg) {
                                callback.error(exceptionMsg);
                                super.error(exceptionMsg);
                            }
                        });
                    } catch (Exception e) {
                        callback.error("server error");
                    }
                }
                // Reached after every branch except the WrongBrand and parse-failure returns
                // above.
                super.success(resultBind);
            }

            @Override
            public void error(String exceptionMsg) {
                Logger.e(exceptionMsg);
                callback.error(exceptionMsg);
                super.error(exceptionMsg);
            }
        });
    }
}

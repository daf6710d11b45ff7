/*
 * Wraps the cloud's device endpoints: listing bound devices, the screen-side bind request, lookup
 * by MAC, PCB updates, two kinds of unbinding, mode queries and AP-mode binding. Every request is
 * sent asynchronously through HttpUtils, so a true return only means a request was dispatched
 * after the INFO_URL check. getDevices and RequestBindDevice wrap the caller's WhrCallbackContext
 * in an anonymous one that inspects the raw reply and forwards a RetFormatter result. The other
 * methods hand the caller's callback straight to HttpUtils. RequestBindDevice fills the passed
 * DeviceInfo from the reply and, on a fresh bind, chains into PrdModels.bindModelAndUser with the
 * same callback.
 */
package com.cn.sylaren.iot.cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**********************************************************
 * description 获取设备相关
**********************************************************/
public class PrdDevices {
    private final static Logger log = LoggerFactory.getLogger(PrdDevices.class);

    /**获取设备列表
     * @param authorization 登陆成功后返回
     * @param brandId 品牌id
     * @param callbackContext
     * @return
     */
    public static boolean getDevices(String authorization, String brandId, WhrCallbackContext callbackContext){
        // Delegates with onlyConfirmRemove null, so that filter is left out of the query.
        return getDevices(authorization,brandId,null,callbackContext);
    }

    public static boolean getDevices(String authorization, WhrCallbackContext callbackContext){
        // Neither brandId nor onlyConfirmRemove is sent.
        return getDevices(authorization,null,null,callbackContext);
    }

    public static boolean getDevices(String authorization, String brandId, String onlyConfirmRemove, WhrCallbackContext callbackContext){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {
            String deviceListUrl = InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_UserDevices/GetBindDevice/";
            StringBuilder param  =new StringBuilder();

            // Only the first page of up to 500 bindings is requested, and each filter is appended
            // only when non-null. For example, brandId "7" with no onlyConfirmRemove gives
            // page=1&rows=500&brandId=7.
            param.append("page=1&rows=500");
            if(brandId!=null){
                param.append("&brandId=");
                param.append(brandId);
            }
            if(onlyConfirmRemove!=null){
                param.append("&onlyConfirmRemove=");
                param.append(onlyConfirmRemove);
            }

            if(log.isInfoEnabled()){
                log.info("PrdDevices:device list url = "+deviceListUrl);
            }

            // Checks the reply before the caller sees it: the reply must be non-null, parse to a
            // JSON object, and contain an object d that holds an object Table. Each failed check
            // reports a RetFormatter error with SERVER_EMPTY or PARSE_JSON_ERROR. A passing reply
            // goes to callbackContext.success with SERVER_REQUEST_SUCCESS and the whole unparsed
            // body, not the extracted Table.
            WhrCallbackContext callback = new WhrCallbackContext(){
                @Override
                public void success(String successMsg) {
                    if(successMsg==null){
                        if(log.isErrorEnabled()){
                            log.error("PrdDevices:ret is null");
                        }

                        callbackContext.error(RetFormatter.get(false
                                , InfoCloudConstants.CLOUD_CODE.SERVER_EMPTY));
                    }else{
                        JSONObject object = JSONObject.parseObject(successMsg);
                        if(object==null){
                            if(log.isErrorEnabled()){
                                log.error("PrdDevices:getDevices返回结果反序列化失败");
                            }

                            callbackContext.error(RetFormatter.get(false
                                    , InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR));

                            // Each early exit calls super.success itself and then returns, so the
                            // base handler runs once per reply, as it does at the end of this
                            // method.
                            super.success(successMsg);

                            return ;
                        }

                        JSONObject d = object.getJSONObject("d");
                        if(d==null){
                            callbackContext.error(RetFormatter.get(false
                                    , InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR,"没有d属性"));

                            super.success(successMsg);

                            return ;
                        }

                        JSONObject table = d.getJSONObject("Table");
                        if(table==null){
                            callbackContext.error(RetFormatter.get(false
                                    , InfoCloudConstants.CLOUD_CODE.PARSE_JSON_ERROR,"没有d.Table属性"));

                            super.success(successMsg);

                            return ;
                        }

                        callbackContext.success(RetFormatter.get(true
                                , InfoCloudConstants.CLOUD_CODE.SERVER_REQUEST_SUCCESS,successMsg));
                    }

                    // Reached from both the null-reply branch and the fully valid branch.
                    super.success(successMsg);

                }

                @Override
                public void error(String exceptionMsg) {
                    // Transport failures are wrapped with SERVER_ERROR and the original message
                    // before the base error handler runs.
                    callbackContext.error(RetFormatter.get(false
                            , InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,exceptionMsg));

                    super.error(exceptionMsg);
                }
            };
            // Sent as an authorized GET, with the parameter string passed separately from the URL.
            HttpUtils.sendGetWithAuthorizationAsync(deviceListUrl,param.toString(), authorization, callback);

            ret = true;
        }
        return ret;
    }

    /**请求配网,云端第二步
     * 根据传进来的扫描二维码返回信息，加入一些扫描二维码拿不到的，组装
     * 请求设备绑定接口
     * @param deviceInfo 见com.cn.whr.iot.model.DeviceInfo
     * @param callback
     */
    public static boolean RequestBindDevice(DeviceInfo deviceInfo,
                                            final WhrCallbackContext callback){
        // Three guards come first: INFO_URL, the DeviceInfo and its token must all be present. If
        // any is missing, the method only logs, returns false and never calls the callback.
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else if(deviceInfo==null){
            if(log.isErrorEnabled()){
                log.error("请先给DeviceInfo赋值");
            }
        }else if(deviceInfo.getToken()==null){
            if(log.isErrorEnabled()){
                log.error("请先给deviceInfo.token赋值");
            }
        }else{

            String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/RequestBindDevice/";
            String param = "mac=" + deviceInfo.getMac()
                    + "&pcbPlatformId=" + deviceInfo.getPcbPlatformId()
                    + "&pcbPlatformModelHigh=" + deviceInfo.getPcbPlatformModelHigh()
                    + "&pcbPlatformModelLow=" +deviceInfo.getPcbPlatformModelLow()
                    + "&pcbPlatformModelVersion=" + deviceInfo.getPcbPlatformModelVersion()
                    + "&supplierId=" +deviceInfo.getSupplierId()
                    + "&longitude=" + deviceInfo.getLongitude()
                    + "&latitude=" + deviceInfo.getLatitude()
                    + "&token=" + deviceInfo.getToken()
                    + "&modelId=" + deviceInfo.getModelId();
            // Reads the reply as a JSON array. Element 0 is the device object, element 1 the main
            // user's authorization, element 3 the control address, and element 4 an error text
            // used when no device object came back.
            final WhrCallbackContext callbackContext = new WhrCallbackContext() {
                @Override
                public void success(String successMsg){

                    if(successMsg!=null){
                        if(log.isInfoEnabled()){
                            log.info("PrdDevices:彩屏配网第2步成功。前一步是app扫描二维码");
                        }
                    }else {
                        if (log.isInfoEnabled()) {
                            log.info("PrdDevices:RequestBindDeviceError");
                        }
                    }
                    // A null or empty array leaves jsonDevice null.
                    JSONArray arrayResult = JSONArray.parseArray(successMsg);
                    JSONObject jsonDevice = arrayResult==null||arrayResult.isEmpty() ? null : arrayResult.getJSONObject(0);

                    //如果服务器没有返回绑定设备信息就出问题了
                    if(jsonDevice==null&&arrayResult!=null&&arrayResult.size()>4&&arrayResult.getString(4)!=null){
                        callback.error(arrayResult.getString(4));
                    }else if(jsonDevice==null){
                        error(successMsg);
                    }else {
                        // The caller's DeviceInfo is updated in place, so the keys, the device id
                        // and the device's userAuthorization stay visible to later steps.
                        // PrdModels.bindModelAndUser sends that userAuthorization.
                        deviceInfo.setAccessKey(jsonDevice.getString("accessKey"));
                        deviceInfo.setAccessIv(jsonDevice.getString("accessIv"));
                        deviceInfo.setDeviceId(jsonDevice.getString("deviceId"));
                        deviceInfo.setUserAuthorization(jsonDevice.getString("userAuthorization"));
                        JSONObject model = jsonDevice.getJSONObject("prdModels");
                        if(model!=null){
                            deviceInfo.setDeviceDescription(model.getString("deviceDescription"));
                        }

                        // Element 1 becomes the main user's authorization, which bindModelAndUser
                        // requires before it sends anything.
                        deviceInfo.getBindMainUser().setAuthorization(arrayResult.getString(1));
                        // A missing userId, or "0", means no phone has scanned the code yet. The
                        // handler only logs and calls neither callback method.
                        if(jsonDevice.getString("userId")==null || "0".equals(jsonDevice.getString("userId"))){
                            //手机没有扫描二维码
                            if (log.isInfoEnabled()) {
                                log.info("PrdDevices:手机没有扫描二维码");
                            }
                        } else{

                            //索引3的元素格式是xxx.xxx.xxx.xxx:端口号,用:分隔
                            String[] array =  arrayResult.getString(3).split(":");
                            deviceInfo.setControlIp(array[0]);
                            deviceInfo.setControlPort(Integer.parseInt(array[1]));

                            // Setting userId here meets the other precondition of
                            // bindModelAndUser.
                            deviceInfo.getBindMainUser().setUserId(jsonDevice.getString("userId"));

                            //同一个网络同一个设备id已经绑定过，不用再绑定
                            if(jsonDevice.getInteger("mode")==InfoCloudConstants.BINDMODE.BINDED.ordinal()){
                                callback.error(RetFormatter.get(false
                                        , InfoCloudConstants.CLOUD_CODE.DUPLICATE_BIND));
                            }else {
                                // The caller first gets BIND_STEP1_OK with the updated DeviceInfo
                                // as JSON. The same callback is then handed to bindModelAndUser
                                // and later receives a second result, BIND_STEP2_OK or
                                // SERVER_ERROR, when that request finishes.
                                callback.success(RetFormatter.get(true
                                        ,InfoCloudConstants.CLOUD_CODE.BIND_STEP1_OK, JSONObject.toJSONString(deviceInfo)));
                                //获取ModelAndUser，绑定ModelAndUser，云端第3步
                                PrdModels.bindModelAndUser(deviceInfo, callback);
                            }
                        }
                        // Runs only when a device object was found.
                        super.success(successMsg);
                    }
                }

                @Override
                public void error(String exceptionMsg) {
                    callback.error(RetFormatter.get(false
                            ,InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,exceptionMsg));

                    if(log.isErrorEnabled()){
                        log.error("PrdDevices:"+exceptionMsg);
                    }
                    super.error(exceptionMsg);
                }
            };

            // Sent with an empty authorization string.
            HttpUtils.sendPostAsync(url,param,"",callbackContext,15L);

            ret = true;
        }

        return ret;
    }

    /**根据mac地址查询列表
     * @param deviceInfo
     * @param callback
     * @return
     */
    public static boolean getListsByMac(DeviceInfo deviceInfo, WhrCallbackContext callback){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            String url = InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_UserDevices/GetListsByMacService/";
            // mode is always 1, no authorization is sent, and the caller's callback receives the
            // raw reply.
            String param = "mac=" + deviceInfo.getMac() + "&mode=1";
            HttpUtils.sendPostAsync(url, param, "", callback);
            ret = true;
        }

        return ret;
    }

    /**更新PCB信息
     * @param deviceInfo
     * @param callback
     * @return
     */
    public static boolean updatePCBInfoByMac(DeviceInfo deviceInfo, final WhrCallbackContext callback){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            final String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
            // This endpoint names the MAC field macAddr rather than mac.
            final String param = "macAddr=" + deviceInfo.getMac()
                    + "&pcbPlatformId=" + deviceInfo.getPcbPlatformId()
                    + "&pcbPlatformModelHigh=" + deviceInfo.getPcbPlatformModelHigh()
                    + "&pcbPlatformModelLow=" + deviceInfo.getPcbPlatformModelLow()
                    + "&pcbPlatformModelVersion=" + deviceInfo.getPcbPlatformModelVersion();
            // Authorized as the bound main user, so getBindMainUser() must be non-null here.
            HttpUtils.sendPostAsync(url, param, deviceInfo.getBindMainUser().getAuthorization(), callback);

            ret = true;
        }
        return ret;
    }

    /**从设备上取消绑定
     * @param macAddr mac地址
     * @param userAuthorization 设备的userAuthorization
     * @param callback
     * @return
     */
    public static boolean unBindFromDevice(String macAddr, String userAuthorization, WhrCallbackContext callback){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            // Sends the same macAddr body as unBindFromApp, but to a different endpoint, with the
            // device's userAuthorization.
            String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
            String param = "macAddr=" + macAddr;

            HttpUtils.sendPostAsync(url, param, userAuthorization, callback);

            ret = true;
        }

        return ret;
    }

    /**从app列表中移除设备
     * @param macAddr
     * @param userAuthorization 用户登陆返回的userAuthorization
     * @param callback
     * @return
     */
    public static boolean unBindFromApp(String macAddr,String userAuthorization
            , WhrCallbackContext callback){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/UnBindDevice/";
            String param = "macAddr=" + macAddr;

            HttpUtils.sendPostAsync(url,param,userAuthorization,callback);

            ret = true;
        }

        return ret;
    }

    /**
     * Queries the device mode with an authorized GET and an empty parameter string, and passes the
     * raw reply to the caller's callback.
     */
    public static boolean getDeviceMode(String authorization,WhrCallbackContext callbackContext){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            String deviceModeUrl = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/QueryDeviceMode";

            HttpUtils.sendGetWithAuthorizationAsync(deviceModeUrl, "", authorization, callbackContext);

            ret = true;
        }

        return ret;
    }


    /**用于wifi配网，手机通过ap直连设备后绑定设备
     * @param authorization
     * @param mac mac地址
     * @param modelId 设备的modelId
     * @param latitude 没有传空字符串
     * @param longitude 没有传空字符串
     * @param brandId 没有传空字符串
     * @param callbackContext
     */
    public static void bindForAp (String authorization
            , String mac, String modelId, String latitude
            , String longitude, String brandId
            , final WhrCallbackContext callbackContext){

        // Each argument goes in through %s, so an absent value must be passed as an empty string,
        // since a null would be sent as the text null. model is always sent empty.
        String param = String.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s", mac, modelId,latitude, longitude,brandId);
        if(log.isInfoEnabled()){
            log.info("BindForAp,param="+param);
        }
        HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Devices/BindForAp/", param
                , authorization, callbackContext);

    }
}

/*
 * Holds the model-related cloud calls: fetching a model by modelId, the app-side
 * GetModelAndBind_V2 request, and the screen-side third bind step that links a device's MAC to its
 * main user. Each call is an asynchronous HttpUtils request under InfoCloudConstants.INFO_URL.
 * getModelAndBind turns known bad reply bodies into callback errors, and bindModelAndUser wraps
 * replies in RetFormatter results. bindModelAndUser is reached from PrdDevices.RequestBindDevice,
 * with a DeviceInfo whose main user's userId and authorization that method has just filled in.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.RetFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**********************************************************
 * description Model与用户相关
**********************************************************/
public class PrdModels {
    private final static Logger log = LoggerFactory.getLogger(PrdModels.class);

    /**根据modelId获取Model
     * @param modelId
     * @param callbackContext
     */
    public static void getPrdModel(String modelId, WhrCallbackContext callbackContext){
        // Passes a null authorization to the GET.
        getPrdModel(modelId,null,callbackContext);
    }

    /**根据modelId获取Model
     * @param modelId
     * @param authorization
     * @param callbackContext
     */
    public static void getPrdModel(String modelId, String authorization, WhrCallbackContext callbackContext){
        // There is no return value, so a missing INFO_URL shows only in the log.
        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {
            HttpUtils.sendGetWithAuthorizationAsync(InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/Query/",
                    "modelId=" + modelId, authorization
                    , callbackContext);
        }
    }

    /**@param mac
     * @param modelId
     * @param modelName :没有传空字符串
     * @param latitude
     * @param longitude
     * @param brandId
     * @param callback
     * @param authorization
     * @return
     */
    public static boolean getModelAndBind(String authorization,String mac, String modelId
            , String modelName, String latitude, String longitude
            , String brandId, final WhrCallbackContext callback){

        boolean ret = false;
        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("(cloud_request_sdk PrdModels)请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else if(authorization==null || authorization.length()==0){
            String error = "(cloud_request_sdk PrdModels)未登陆或登陆超时";
            if(log.isErrorEnabled()){
                log.error(error);
            }
            callback.error(error);
        }else {

            String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/GetModelAndBind_V2/";

            // All six values go in through %s, so modelName may be an empty string, as documented.
            String param = String.format("mac=%s&modelId=%s&model=%s&latitude=%s&longitude=%s&brandId=%s", mac, modelId,
                    modelName, latitude, longitude, brandId);

            if(log.isInfoEnabled()){
                log.info("(cloud_request_sdk PrdModels) call get model and bind");
            }
            // The reply body is classified case-insensitively. Exactly ["Timeout"] becomes "time
            // out" and "server error" stays "server error". An empty body and a null body each get
            // their own error text. Any other body goes unchanged to callback.success.
            HttpUtils.sendPostAsync(url, param, authorization, new WhrCallbackContext() {
                @Override
                public void success(String responseBody) {
                    if(responseBody!=null) {
                        if("[\"Timeout\"]".equalsIgnoreCase(responseBody)){
                            if (log.isErrorEnabled()) {
                                log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Login Timeout");
                            }
                            callback.error("time out");
                        }else if("server error".equalsIgnoreCase(responseBody)){
                            if (log.isErrorEnabled()) {
                                log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Server Error");
                            }
                            callback.error("server error");
                        }else if("".equalsIgnoreCase(responseBody)){
                            if (log.isErrorEnabled()) {
                                log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return Empty,check authorization.");
                            }
                            callback.error("server error,receive string empty");
                        }
                        else {
                            if (log.isInfoEnabled()) {
                                log.info("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return responseBody=" + responseBody);
                            }
                            callback.success(responseBody);
                        }

                    }
                    else {
                        if (log.isErrorEnabled()) {
                            log.error("(cloud_request_sdk PrdModels)GetModelAndBind_V2 return null");
                        }
                        callback.error("server error,receive null");
                    }
                }

                @Override
                public void error(String exceptionMsg) {
                    callback.error(exceptionMsg);
                }
            },25000L);

            ret = true;
        }

        return ret;
    }

    /**绑定设备与用户,云端第3步 设备与用户绑定
     * @param deviceInfo 上一步获取到的用户信息
     * @param callback
     */
    public static boolean bindModelAndUser(DeviceInfo deviceInfo
            , final WhrCallbackContext callback){

        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            String url = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Models/BindModelAndUser";
            // Each guard failure only logs, returns false and leaves the callback uncalled. In the
            // RequestBindDevice chain, the caller then holds only the earlier BIND_STEP1_OK.
            if(deviceInfo.getBindMainUser()==null){
                if(log.isErrorEnabled()){
                    log.error("PrdModels:deviceInfo的主用户为空");
                }
            }else if(deviceInfo.getBindMainUser().getUserId()==null){
                if(log.isErrorEnabled()){
                    log.error("PrdModels:deviceInfo的主用户userId为空");
                }
            }else if(deviceInfo.getBindMainUser().getAuthorization()==null){
                if(log.isErrorEnabled()){
                    log.error("PrdModels:deviceInfo的主用户authorization为空");
                }
            }else {
                // model and modelId are sent empty, so only the MAC and the main user's id carry
                // data, e.g. mac=A1B2&model=&modelId=&userId=42.
                String params = "mac=" + deviceInfo.getMac() + "&model=&modelId=&userId=" + deviceInfo.getBindMainUser().getUserId();
                // The request is authorized with the device's userAuthorization, not the main
                // user's authorization checked above.
                final String userAuthorization = deviceInfo.getUserAuthorization();
                if(log.isInfoEnabled()){
                    log.info("(cloud_request_sdk bindModelAndUser)彩屏端调用 BindModelAndUser:"
                            + url);
                    log.info("(cloud_request_sdk bindModelAndUser)彩屏端调用 param="+params);
                }

                HttpUtils.sendPostAsync(url,params,userAuthorization,new WhrCallbackContext(){
                    @Override
                    public void success(String successMsg){
                        // Any reply body, including null or empty, counts as success and is passed
                        // on as BIND_STEP2_OK.
                        callback.success(RetFormatter.get(true
                                ,InfoCloudConstants.CLOUD_CODE.BIND_STEP2_OK,successMsg));
                        super.success(successMsg);
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        callback.error(RetFormatter.get(false
                                ,InfoCloudConstants.CLOUD_CODE.SERVER_ERROR,exceptionMsg));
                        super.error(exceptionMsg);
                    }
                });

                ret = true;
            }

        }

        return ret;
    }

}

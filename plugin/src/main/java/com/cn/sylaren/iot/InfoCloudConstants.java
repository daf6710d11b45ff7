/*
 * Relative REST paths for device binding and unbinding, login, logout and upload-token calls, plus
 * the enums and response keys used when reading server replies. The paths carry no scheme or host,
 * and binding and unbinding are multi-step flows whose step numbers sit next to each path.
 */
package com.cn.sylaren.iot;

/**
 * 用于发现SmartLink设备后在公有云服务器的信息交互常量
 */
public class InfoCloudConstants {

    /**
     * Not final and without an initializer, so it stays null until code assigns it.
     */
    public  static String INFO_URL;

    public static final String UPDATE_PCBINFO_BY_MAC = "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/";
    /**
     * 关于产品绑定
     */
    public static final String URL_PRD_DEVICE_PHOTO = "rest/Prd/S_Prd_Device_Photos/Add/";
    //请求MQTT的服务器IP、port, {"userName":String},第二步用到
    public static final String URL_PRD_REQUEST_BIND = "rest/Prd/S_Prd_Devices/RequestBindDevice/";
    //在APP端发起解除绑定 {"userName":String,"mac":String} 第一步
    public static final String URL_PRD_UNBIND_FROM_APP = "rest/Prd/S_Prd_Devices/UnBindDevice/";
    //在APP端发起解绑定, {'prodKey':String,'deviceName':String},第二步
    public static final String URL_PRD_UNBIND_FROM_DEVICE = "rest/Prd/S_Prd_Devices/UnBindModelAndUser/";
    //获取用户与设备的绑定关系,{"prodKey":"android","userName":"String"}
    public static final String URL_PRD_DEVICES = "rest/Crm/S_Crm_UserDevices/GetBindDevice/";
    //APP端发起绑定 {'mac':"String"}，第一步
    public static final String URL_PRD_BIND_FOR_AP = "rest/Prd/S_Prd_Devices/BindForAp/";
    //APP端发起绑定, {"deviceName":String,"prodKey":String,"userName":String}, 第二步
    public static final String URL_PRD_BIND_MODEL_USER = "rest/Prd/S_Prd_Models/BindModelAndUser";
    //获取用户与设备的绑定状态 {"mac":string},第三步
    public static final String URL_PRD_GET_MODEL_AND_BIND = "rest/Prd/S_Prd_Models/GetModelAndBind_V2/";
    //查询设备是否已绑定 {"mac":"String"}
    public final static String URL_PRD_QUERY_FROM_DEVICE = "rest/Prd/S_Prd_Devices/QueryDeviceMode";

    /**
     * 阿里云获取OSS临时授权URL
     */
    public static final String URL_ALI_STS_SERVICE = "rest/Ali/S_AliStsService/requestToken/";

    /**
     * crm相关
     */
    public static final String URL_CRM_USERS_LOGOUT = "rest/Crm/S_Crm_Users/Logout/";
    /**
     * 用户密码登录校验
     */
    public static final String URL_CRM_USERS_LOGIN = "rest/Crm/S_Crm_Users/CheckLoginByPassword/";
    /**
     * Like URL_PRD_BIND_MODEL_USER and URL_PRD_QUERY_FROM_DEVICE, it has no trailing slash while
     * most paths end in one, so code that appends to a path must handle both forms.
     */
    public static final String  URL_CRM_USERS_CheckLoginByAuthorization = "rest/Crm/S_Crm_Users/CheckLoginByAuthorization";


    /**
     * 读取设备类型和其下的列表
     */
    public static final String URL_GET_LISTS_BY_MAC = "rest/Crm/S_Crm_UserDevices/GetListsByMacService/";



    /**
     * The constants carry no data, so only name and ordinal (0 to 3 in declared order) tell them
     * apart.
     */
    public enum BINDMODE {
        NOT_BIND(), BINDED(), UNBINDED(),AP_WAITING_MOBILE_VERIFY();
    }


    /**
     * Codes starting with 1 mark success or a finished bind step, and codes starting with 2 mark
     * failures; 20002 has no constant.
     */
    public enum CLOUD_CODE {
        SERVER_REQUEST_SUCCESS(10000, "服务器请求成功"), BIND_STEP1_OK(10001, "第1步绑定完成"),
        BIND_STEP2_OK(10002, "第2步云端注册完成"), DUPLICATE_BIND(20001, "已经绑定"), SERVER_ERROR(20003, "服务器返回错误"), SERVER_EMPTY(20004, "服务器返回空值"),PARSE_JSON_ERROR(20005, "JSON转换错误");

        private String msg;
        private int code;

        CLOUD_CODE(int code, String msg) {
            this.code = code;
            this.msg = msg;

        }

        public String getMsg() {
            return msg;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * 服务器返回结果中使用的key
     */
    public static class RET_KEY {
        /**
         * Public static but not final, so these key names can be reassigned at run time and every
         * reader sees the change.
         */
        public static String SUCCESS = "success";

        public static String MSG = "message";

        public static String CODE = "code";

        public static String EXT_MSG = "extObject";

    }
}

/*
 * Sends the three user-session requests to the cloud service: password login, logout and a
 * login-status check. Each one is an asynchronous form POST to a path under
 * InfoCloudConstants.INFO_URL. If INFO_URL is unset, each method only logs an error and returns
 * false. Otherwise it returns true, and the server's reply reaches the caller only through the
 * supplied WhrCallbackContext. Logout and the status check send the authorization string that
 * login returned.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.commonutils.MD5Utils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**********************************************************
 * description 用户相关
**********************************************************/
public class CrmUsers {
    private final static Logger log = LoggerFactory.getLogger(CrmUsers.class);

    /**用户登陆
     * @param username
     * @param password 原密码，不需要进行md5
     * @param callback
     * @return
     */
    public static boolean login(String username,String password, WhrCallbackContext callback){
        // A true result only means the POST was handed to HttpUtils, not that the login succeeded.
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            // The plain password is hashed here and uppercased under Locale.ENGLISH, so callers
            // must not hash it first, and a default locale with other case rules cannot change the
            // letters.
            String newPassword = MD5Utils.string2MD5(password).toUpperCase(Locale.ENGLISH);
            String encodedName;
            try {
                // The user name is URL-encoded because it goes into a form body, where & or =
                // would split the fields. Every Java runtime supports UTF-8, so the catch only
                // satisfies the checked exception.
                encodedName = URLEncoder.encode(username, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }

            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/CheckLoginByPassword/",
                    "userName=" + encodedName + "&userPwd=" + newPassword, null, callback);

            ret = true;
        }

        return ret;
    }

    /**用户登 出
     * @param authorization  登陆后返回的authorization
     * @param callback
     * @return
     */
    public static boolean logout(String authorization, WhrCallbackContext callback){
        boolean ret = false;
        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else if(authorization==null || "".equals(authorization)) {
            if (log.isErrorEnabled()) {
                log.error("authorization no value when call logout.");
            }
        }else {
            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/Logout/",
                    "", authorization
                    , callback);
            ret = true;
        }

        return ret;
    }

    /**通过authorization获取用户登陆状态
     * @param authorization
     * @param callback
     * @return
     */
    public static boolean checkLoginByAuthorization(String authorization, WhrCallbackContext callback){
        boolean ret = false;

        if(InfoCloudConstants.INFO_URL==null){
            if(log.isErrorEnabled()){
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
        }else {

            HttpUtils.sendPostAsync(InfoCloudConstants.INFO_URL + "rest/Crm/S_Crm_Users/CheckLoginByAuthorization",
                    "", authorization
                    , callback);

            ret = true;
        }

        return ret;
    }
}

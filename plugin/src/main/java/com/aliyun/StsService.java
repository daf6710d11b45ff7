/*
 * Starts an asynchronous GET for temporary log-service credentials from the IoT server, passing
 * the caller's callback through to HttpUtils. requestToken reports only whether the request was
 * started. It returns false, after logging an error, when InfoCloudConstants.INFO_URL is null or
 * the authorization is null or empty. The token itself arrives later through the callback.
 */
package com.aliyun;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从IOT服务器获取STS
 */
public class StsService {
    private static final Logger log = LoggerFactory.getLogger(StsService.class);

    /**
     * 向iot服务器申请Sts
     *
     * @param authorization iot服务器授权
     * @param context       请求结果回调
     * @return true: 成功，false: 错误
     */
    public static boolean requestToken(String authorization, WhrCallbackContext context) {
        boolean ret;

        if (null == InfoCloudConstants.INFO_URL) {
            if (log.isErrorEnabled()) {
                log.error("请先给com.cn.whr.iot.InfoCloudConstants.INFO_URL赋值");
            }
            ret = false;
        } else if (null == authorization || "".equals(authorization)) {
            if (log.isErrorEnabled()) {
                log.error("authorization no value when call logout.");
            }
            ret = false;
        } else {
            final String suffix = "rest/Ali/S_AliStsService/requestToken/";
            // INFO_URL is joined directly to the relative suffix, so it needs a trailing slash for
            // the path to form correctly.
            String url = InfoCloudConstants.INFO_URL + suffix;
            String param = "";
            HttpUtils.sendGetWithAuthorizationAsync(url, param, authorization, context);
            // True means the request was handed off, not that a token came back.
            ret = true;
        }

        return ret;
    }
}

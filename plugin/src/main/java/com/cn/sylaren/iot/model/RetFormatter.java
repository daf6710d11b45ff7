package com.cn.sylaren.iot.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.InfoCloudConstants;

/**
 * Builds the JSON text the cloud classes hand to their callers, with InfoCloudConstants.RET_KEY's
 * names. A text that is itself a JSON object keeps its keys at the top level (callers such as
 * NettyClient.insertPrdDevice(String) read them there); any other text goes under extObject.
 */
public class RetFormatter {

    public static String get(boolean success, InfoCloudConstants.CLOUD_CODE code) {
        return get(success, code, null);
    }

    public static String get(boolean success, InfoCloudConstants.CLOUD_CODE code, String text) {
        JSONObject ret = null;
        // Only text whose trimmed form starts with "{" is tried as JSON. Text that fails to parse
        // falls back to the EXT_MSG branch.
        if (text != null && text.trim().startsWith("{")) {
            try {
                ret = JSON.parseObject(text);
            } catch (RuntimeException e) {
                ret = null;
            }
        }
        if (ret == null) {
            // An ordered object, so the keys come out in the order they are put.
            ret = new JSONObject(true);
            ret.put(InfoCloudConstants.RET_KEY.EXT_MSG, text);
        }
        // These keys are put last, so they overwrite same-named keys from parsed text: {"code":5}
        // ends up with code.getCode().
        ret.put(InfoCloudConstants.RET_KEY.SUCCESS, success);
        ret.put(InfoCloudConstants.RET_KEY.CODE, code.getCode());
        ret.put(InfoCloudConstants.RET_KEY.MSG, code.getMsg());
        return ret.toJSONString();
    }
}

/*
 * Two static helpers: one turns the first six bytes of a buffer into a lowercase hex device ID,
 * and the other picks the upstream command byte from the app's display name.
 */
package com.cn.sylaren.app.utils;

import android.content.Context;

import com.blankj.utilcode.util.AppUtils;
import com.cn.ralrivia.commonutils.ByteArrayUtils;

public class SystemUtils {


    /**
     * 从“02 40 5d 12 13 14 00 9a etc...”
     * 获得“02405d121314”String格式的机器唯一标识码
     */
    public static String getMacFromByte(byte[] dataBufThatHasMac){
        StringBuilder value = new StringBuilder();
        byte[] macBytes = ByteArrayUtils.subBytes(dataBufThatHasMac, 0, 6);
        for (byte macByte : macBytes) {
            // 0xFF & keeps the byte unsigned, so -1 becomes ff rather than ffffffff, and a single
            // digit such as 5 is padded to 05.
            String sTemp = Integer.toHexString(0xFF & macByte);
            if (sTemp.length() == 2) {
                value.append(sTemp);

            } else {
                value.append("0").append(sTemp);
            }
        }
        return value.toString();
    }

    /**
     * 根据APP名称返回设备上行指令
     */
    public static int getUpCmd(Context context) {
        String applicationName = AppUtils.getAppName(context);
        System.out.println("applicationName="+applicationName);
        if (SmartLinkConstants.GOME_APP_NAME.equals(applicationName)) {
            return SmartLinkConstants.FROM_DEVICE_FOR_GOME;
        }
        return SmartLinkConstants.FROM_DEVICE_V1_PUBLISH;
    }
}

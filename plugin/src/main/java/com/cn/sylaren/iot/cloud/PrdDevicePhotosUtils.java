/*
 * Uploads one photo file to the cloud's device-photo endpoint under the field imgUrl, with camera
 * and index as form parameters and the user authorization attached. The four-argument overload
 * passes a read timeout of 0, and the result comes straight from HttpUtils.uploadImage.
 */
package com.cn.sylaren.iot.cloud;

import com.cn.ralrivia.commonutils.HttpUtils;
import com.cn.sylaren.iot.InfoCloudConstants;

public final class PrdDevicePhotosUtils {
    private PrdDevicePhotosUtils(){

    }

    public static boolean uploadPhoto(String filePath, int camera, int index
            , String userAuthorization) {
        return uploadPhoto(filePath,camera,index,userAuthorization,0);
    }

    public static boolean uploadPhoto(String filePath, int camera, int index,
                                      String userAuthorization, int readTimeout) {
        String address = InfoCloudConstants.INFO_URL + "rest/Prd/S_Prd_Device_Photos/Add/";

        String params = "camera=" + camera + "&index=" + index;

        return HttpUtils.uploadImage(address, filePath, "imgUrl", params, userAuthorization,readTimeout);

    }

}

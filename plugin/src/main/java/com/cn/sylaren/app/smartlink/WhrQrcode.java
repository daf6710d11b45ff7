/*
 * Classifies a scanned QR code string and returns a JSON description through the callback. Null
 * input and WeChat links are reported as errors carrying a type. Share codes, in verifycode-link
 * form or as raw JSON, yield a token and deviceId. Device codes are matched by one of two regexes,
 * with or without a URL. Their fields come from the regex alone, or, when needProductDetail is
 * set, from a server model lookup after url is written into the static
 * InfoCloudConstants.INFO_URL.
 */
package com.cn.sylaren.app.smartlink;

import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.InfoCloudConstants;
import com.cn.sylaren.iot.cloud.PrdModels;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhrQrcode {
    private static String TAG = WhrQrcode.class.getSimpleName();

    public static void analysisQrcode(String url, String qrcode, boolean needProductDetail, WhrCallbackContext callbackContext){
        //1.分析二维码
        if(qrcode == null){
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("type", "unknown");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(newModel.toString());
            return;
        }

        if (qrcode.contains("http://weixin.qq.com")) {
            JSONObject newModel = new JSONObject();
            try {
                newModel.put("type", "wechat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.error(newModel.toString());
            return;
        }

        String qrcode_caculated = qrcode;
        // Verifycode links are rewritten into the raw share JSON shape so both take the parse
        // branch below; group 1 is the code, group 2 the device id.
        if (qrcode.contains("verifycode") && qrcode.contains("deviceId")) {
            Pattern pattern = Pattern.compile("https?://[^/]*/d/\\?m=[0-9a-z]{1,32}\\b&verifycode=(.*)&deviceId=([0-9a-z]*)$");
            Matcher matcher = pattern.matcher(qrcode);
            if (!matcher.find()) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("type", "unknown");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(newModel.toString());
                return;
            }
            // Groups are inserted unescaped, so a semicolon inside the verifycode would shift the
            // split below.
            qrcode_caculated = String.format("{\"message\":\"%s;%s\",\"success\":true}", matcher.group(1), matcher.group(2));
        }

        // Only input that starts with { is treated as a share code.
        if (qrcode_caculated.indexOf("{") == 0) {
            //{"message":"token;deviceId","success":true}
            try {
                JSONObject newModel = JSONObject.parseObject(qrcode_caculated);
                newModel.put("type", "share");
                String message = newModel.getString("message");
                // message needs at least two ;-separated parts; fewer, or no message at all,
                // throws and ends in type unknown.
                String[] messages = message.split(";");
                newModel.put("token", messages[0]);
                newModel.put("deviceId", messages[1]);
                callbackContext.success(newModel.toString());
            } catch (Exception e) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("type", "unknown");
                } catch (JSONException e1) {
                    Log.e(TAG, "JSON转换错误:" + e1.toString());
                }
                callbackContext.error(newModel.toString());
            }
        } else {
            // Underscores become #, so both separators match the # in the patterns.
            qrcode_caculated = qrcode_caculated.replace("_", "#");
            boolean hasUrl = qrcode_caculated.indexOf("http://") == 0 || qrcode_caculated.indexOf("https://") == 0;
            Pattern reg;
            // URL pattern groups: 2 is the model id after m=, 6 a 12-character id after #, 8 a
            // digit string after a second #, 10 the t digit, 12 the b digit.
            if (hasUrl)    //有域名
                reg = Pattern.compile("(https?://[^/]*/d/\\?m=)([a-z0-9]{1,32}\\b)+(&d=(\\d))?(#([A-Za-z0-9]{12}))?\\b(#(\\d*))?(&t=(\\d))?(&b=(\\d))?");
            else
                reg = Pattern.compile("([A-Za-z0-9]{12,})?#?(whirlpool|diqua|sanyo|royalstar)?#?(washer|fridge|microwave)?\\b#?\\b(\\d+)?\\b#?([a-z0-9\\-]*)?");

            Matcher matcher = reg.matcher(qrcode_caculated);
            if (!matcher.find()) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("type", "unknown");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(newModel.toString());
                return;
            }

            String modelId;
            String model_name;
            int brand_id = 0;
            String pairing = null;
            String pcbPlatform_id;
            String mac;
            if (hasUrl) {
                mac = matcher.group(6);

                // t=1 and t=2 map to two named pairing types; any other digit, e.g. t=5, gives
                // ali_winnermicro, and no t at all gives unknown.
                if (matcher.group(10) == null)
                    pairing = "unknown";
                else if (matcher.group(10).equals("1"))
                    pairing = "whirlpool_smartlink";
                else if (matcher.group(10).equals("2"))
                    pairing = "whirlpool_androidboard";
                else
                    pairing = "ali_winnermicro";

                if (matcher.group(12) == null)
                    brand_id = 0;
                else
                    brand_id = Integer.parseInt(matcher.group(12));

                model_name = "";
                modelId = matcher.group(2);

                if (matcher.group(8) == null)
                    pcbPlatform_id = "0";
                else
                    pcbPlatform_id = matcher.group(8);
            } else {
                mac = matcher.group(1);
                String type;
                if (qrcode_caculated.indexOf("fridge") > 0)
                    type = "fridge";
                else
                    type = "washer";
                // Order matters: a missing group 5 gives model 2 even for a fridge; otherwise
                // fridge gives 4, an empty group 5 gives 2, and any other text gives 3.
                if (matcher.group(5) == null) {
                    modelId = "2";
                    model_name = "DG-L8033BHCT";
                } else if (type.equals("fridge")) {
                    modelId = "4";
                    model_name = "BCD-401WMGBUW鲁克斯棕";
                } else if (matcher.group(5).equalsIgnoreCase("")) {
                    modelId = "2";
                    model_name = "DG-L8033BHCT";
                } else {
                    modelId = "3";
                    model_name = "DG-L8033BACT";
                }
                pcbPlatform_id = "0";
                //{5} 机型
            }
            // The result is built from the regex alone; pairing is still null after the non-URL
            // branch, so it becomes unknown.
            if (!needProductDetail) {
                JSONObject newModel = new JSONObject();
                try {
                    newModel.put("mac", mac);
                    if (pairing == null)
                        pairing = "unknown";
                    newModel.put("type", pairing);
                    newModel.put("modelId", modelId);
                    newModel.put("modelName", model_name);
                    newModel.put("brandId", brand_id);
                    newModel.put("pcbPlatformId", pcbPlatform_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(newModel.toString());
            } else {
                // The reply must be a JSON object; its pairing integer maps as t does above,
                // except that a missing value reads as 0 and gives ali_winnermicro.
                WhrCallbackContext whr = new WhrCallbackContext() {
                    @Override
                    public void success(String resposeBody) {
                        try {
                            JSONObject newModel = JSONObject.parseObject(resposeBody);
                            newModel.put("mac", mac);
                            String pairing;
                            if (newModel.getIntValue("pairing") == 1)
                                pairing = "whirlpool_smartlink";
                            else if (newModel.getIntValue("pairing") == 2)
                                pairing = "whirlpool_androidboard";
                            else
                                pairing = "ali_winnermicro";
                            newModel.put("type", pairing);
                            callbackContext.success(newModel.toString());
                            super.success(resposeBody);
                        } catch (Exception e) {
                            // On a bad reply the exception text and the raw body are joined as the
                            // error.
                            callbackContext.error(e.toString() + resposeBody);
                            super.error(resposeBody);
                        }
                    }

                    @Override
                    public void error(String exceptionMsg) {
                        callbackContext.error(exceptionMsg);
                        super.error(exceptionMsg);
                    }
                };
                System.out.println("请求服务端获取机型详细信息");
                // url is stored in a static field, not passed to getPrdModel, so the value stays
                // set for later callers.
                InfoCloudConstants.INFO_URL = url;
                PrdModels.getPrdModel(modelId, whr);
            }
        }

    }



}

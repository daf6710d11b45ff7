/*
 * Classifies a scanned QR code and reports JSON through the callback. Null input or a WeChat link
 * goes to error with its type. Share codes, either JSON text or a share URL with verifycode and
 * deviceId, become type "share" with token and deviceId. Device codes are parsed by one of two
 * regexes into mac, pairing type, model, brand and PCB platform. With needProductDetail the model
 * id is looked up by an async GET and the server's model JSON is returned with mac and type added;
 * otherwise the parsed fields go back directly. Unmatched input yields error with type "unknown".
 */
package com.cn.sylaren.app.smartlink;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.app.smartlink.utils.HttpUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhrQrcode {

	public static void analysisQrcode(final String url, String qrcode,
			boolean needProductDetail, WhrCallbackContext callbackContext) {

		if (qrcode == null) {
			JSONObject newModel = new JSONObject();
			try {
				newModel.put("type", "unknown");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.error(newModel.toString());
			return;
		}

		if (qrcode.indexOf("http://weixin.qq.com") > -1) {
			JSONObject newModel = new JSONObject();
			try {
				newModel.put("type", "wechat");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callbackContext.error(newModel.toString());
			return;
		}

		// 扫码二维码后分享的返回结果
		// 转换为 {"message":"verifycode;deviceId","success":true}
		String qrcode_caculated = qrcode;
		if (qrcode.indexOf("verifycode") > -1 && qrcode.indexOf("deviceId") > -1) {
			Pattern pattern = Pattern
					.compile("https?://[^/]*/d/\\?m=[0-9a-z]{1,32}\\b&verifycode=(.*)&deviceId=([0-9a-z]*)$");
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
			qrcode_caculated = String.format(
					"{\"message\":\"%s;%s\",\"success\":true}", matcher.group(1),
					matcher.group(2));
		}

		// 分享出来的二维码解析
		if (qrcode_caculated.indexOf("{") == 0) {
			// A missing message field or one without a ';' throws and is reported as type
			// "unknown".
			try {
				JSONObject newModel = JSONObject.parseObject(qrcode_caculated);
				newModel.put("type", "share");
				String message = newModel.getString("message");
				String[] messages = message.split(";");
				newModel.put("token", messages[0]);
				newModel.put("deviceId", messages[1]);
				callbackContext.success(newModel.toString());
			} catch (Exception e) {
				JSONObject newModel = new JSONObject();
				try {
					newModel.put("type", "unknown");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				callbackContext.error(newModel.toString());
			}

			return;
		}

		// 扫码二维码链接
		qrcode_caculated = qrcode_caculated.replace("_", "#"); // 统一将_替换为#
		Boolean hasUrl = qrcode_caculated.indexOf("http://") == 0
				|| qrcode_caculated.indexOf("https://") == 0;
		Pattern reg;
		// 正则表达式解析厂家生产的设备二维码
		if (hasUrl == true) {
			reg = Pattern.compile("(https?://[^/]*/d/\\?m=)([a-z0-9]{1,32}\\b)+(&d=(\\d))?(#([A-Za-z0-9]{12}))?\\b(#(\\d*))?(&t=(\\d))?(&b=(\\d))?");
		} else {
			// Legacy codes: an optional mac of 12 or more characters, brand word, category word
			// and digits, then group 5, a lowercase segment that can match as empty rather than
			// null.
			reg = Pattern
					.compile("([A-Za-z0-9]{12,})?#?(whirlpool|diqua|sanyo|royalstar)?#?(washer|fridge|microwave)?\\b#?\\b(\\d+)?\\b#?([a-z0-9\\-]*)?");
		}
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

		String mac;
		String paring;// 配对方式
		int brand_id;
		String model_name;
		String model_id;
		String pcbPlatform_id;

		if (hasUrl == true) { // 新的二维码
			mac = matcher.group(6);// mac
			// A t value of 1 or 2 names its pairing, any other digit means ali_winnermicro, and a
			// missing t means "unknown".
			if (matcher.group(10) == null) {
				paring = "unknown";
			} else if (matcher.group(10).equals("1")) {
				paring = "whirlpool_smartlink";
			} else if (matcher.group(10).equals("2")) {
				paring = "whirlpool_androidboard";
			} else {
				paring = "ali_winnermicro";
			}
			if (matcher.group(12) == null) {
				brand_id = 0;
			} else {
				// Group 12 is a single digit, so the brand is 0 to 9, or 0 when absent.
				brand_id = Integer.parseInt(matcher.group(12));
			}
			model_name = "";
			model_id = matcher.group(2);
			// Only an absent group gives "0"; a '#' with no digits after it yields an empty
			// platform id.
			if (matcher.group(8) == null) {
				pcbPlatform_id = "0";
			} else {
				pcbPlatform_id = matcher.group(8);
			}
		} else { // 老的二维码
			mac = matcher.group(1);
			paring = null;
			brand_id = 0;
			String category = "washer";
			// Because the test is > 0, "fridge" counts only after the first character. Model id is
			// 2 when group 5 is null or empty, 4 for fridge, 3 otherwise.
			if (qrcode_caculated.indexOf("fridge") > 0) {
				category = "fridge";
			}
			if (matcher.group(5) == null) {
				model_name = "DG-L8033BHCT";
				model_id = "2";
			} else if (category.equals("fridge")) {
				model_name = "BCD-401WMGBUW\u9c81\u951f\u65a4\u62f7\u65af\u951f\u65a4\u62f7";
				model_id = "4";
			} else {
				if (matcher.group(5).equalsIgnoreCase("")) {
					model_name = "DG-L8033BHCT";
					model_id = "2";
				} else {
					model_name = "DG-L8033BACT";
					model_id = "3";
				}

			}
			pcbPlatform_id = "0";
		}

		if (!needProductDetail) {
			JSONObject newModel = new JSONObject();
			try {
				newModel.put("mac", mac);
				newModel.put("type", (paring == null) ? "unknown" : paring);
				newModel.put("modelId", model_id);
				newModel.put("modelName", model_name);
				newModel.put("brandId", brand_id);
				newModel.put("pcbPlatformId", pcbPlatform_id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			callbackContext.success(newModel.toString());
			return;
		}

		// 取得设备详情
		WhrCallbackContext whr = new WhrCallbackContext() {

			@Override
			public void success(String resposeBody) {
				try {
					JSONObject newModel = JSONObject.parseObject(resposeBody);
					newModel.put("mac", mac);
					String pairing;
					if (newModel.getIntValue("pairing") == 1) {
						pairing = "whirlpool_smartlink";
					} else if (newModel.getIntValue("pairing") == 2) {
						pairing = "whirlpool_androidboard";
					} else {
						pairing = "ali_winnermicro";
					}
					newModel.put("type", pairing);
					callbackContext.success(newModel.toString());
					super.success(resposeBody);
				} catch (Exception e) {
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

		HttpUtils
				.sendGetAsync(url + "rest/Prd/S_Prd_Models/Query/" + "", "modelId=" + model_id,
						whr);

	}

}

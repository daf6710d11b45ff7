/*
 * Binds a device to the account and gives it its server settings. GetModelAndBind posts the
 * device's mac, model, location and brand to the info server and reads back a JSON array whose
 * third and fourth entries are an AES key and IV. It sends those, with the control and info server
 * addresses, encrypted over TCP port 8200 to the device at ip. It then posts the PCB bytes from
 * the device's reply back to the info server. Each failure path reports an error message to
 * callback; on success callback gets one array built from the device reply, the bind response and
 * the server's extObject.
 */
package com.cn.sylaren.app.smartlink;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.app.smartlink.utils.HttpUtils;
import com.cn.sylaren.app.smartlink.utils.SocketUtils;

public class SmartLinkBind {
	private String info_url = "";
	private String authorization = "";
	private String modelId = "";
	private String longitude = "";
	private String latitude = "";
	private String brandId = "";
	private String mac = "";

	private String TAG = "SmartLinkBind";
	private Context context;

	public SmartLinkBind(Context _context, String _mac, String _info_url,
			String _authorization, String _modelId, String _latitude,
			String _longitude, String _brandId) {
		this.context = _context;

		this.mac = _mac;
		this.info_url = _info_url;
		this.authorization = _authorization;
		this.modelId = _modelId;
		this.latitude = _latitude;
		this.longitude = _longitude;
		this.brandId = _brandId;
	}

	/**
	 * Maps each of eleven single-character inputs to a fixed single character and returns the
	 * empty string for anything else, including longer strings; a null input throws
	 * NullPointerException. The AES IV and key below are assembled from its results.
	 */
	public String analysis(String file) {
		if (file.equals("q"))
			return "p";
		if (file.equals("h"))
			return "f";
		if (file.equals("n"))
			return "v";
		if (file.equals("o"))
			return "w";
		if (file.equals("j"))
			return "F";
		if (file.equals("!"))
			return "+";
		if (file.equals("@"))
			return "_";
		if (file.equals("#"))
			return ")";
		if (file.equals("$"))
			return "*";
		if (file.equals("%"))
			return "&";
		if (file.equals("*"))
			return "$";
		return "";
	}

	public void GetModelAndBind(String ip, final String control_url,
			final WhrCallbackContext callback) {
		String parameter = String
				.format("mac=%s&modelId=%s&model=&latitude=%s&longitude=%s&brandId=%s",
						mac, modelId, latitude, longitude, brandId);
		HttpUtils.sendPostAsync(this.context, info_url
				+ "rest/Prd/S_Prd_Models/GetModelAndBind_V2/", parameter,
				authorization, new WhrCallbackContext() {
					@Override
					public void success(String resposeBody) {
						String resultBind = resposeBody;
						String msg = "";

						// The checks run in order before any parsing: null, the exact text
						// ["Timeout"] ignoring case, "server error", then the empty string, and
						// each ends the flow with its own message.
						if (resultBind == null) {
							callback.error("server error,receive null");
							return;
						} else if (resultBind
								.equalsIgnoreCase("[\"Timeout\"]")) {
							callback.error("time out");
							return;
						} else if (resultBind.equalsIgnoreCase("server error")) {
							callback.error("server error");
							return;
						} else if (resultBind.equalsIgnoreCase("")) {
							callback.error("server error,receive string empty");
							return;
						} else {
							String key = null;
							String iv = null;
							try {
								JSONArray newModel = JSONArray
										.parseArray(resultBind);

								// The mac is appended after parsing, so indices 2 and 3 are still
								// the server's own entries, while msg carries the mac as its last
								// element; e.g. ["a","b","k","i"] gives key "k", iv "i" and msg
								// ["a","b","k","i","<mac>"]. Invalid JSON or an array shorter than
								// four entries lands in the catch.
								newModel.add(mac);
								key = newModel.getString(2);
								iv = newModel.getString(3);
								msg = newModel.toString();
							} catch (Exception e) {
								callback.error("server error,parse JSON error");
								return;
							}

							// Port 8200 is the same device port WhrAp uses during access-point
							// provisioning.
							SocketUtils socket = new SocketUtils(ip, 8200);

							// 发三配置到设备
							// key aes key
							// iv aes iv
							// server 三配置地址server
							// upcmd
							// infoServer
							// 服务器地址
							String access = "{\"key\":\""
									+ key
									+ "\",\"iv\":\""
									+ iv
									+ "\",\"server\":\""
									+ control_url
									+ "\",\"upcmd\":"
									+ HttpUtils
											.getUpCmd(SmartLinkBind.this.context)
									+ ",\"infoServer\":\""
									+ info_url
									+ "\"}";

							// getBytes() uses the platform default charset, UTF-8 on Android; key,
							// iv and the URLs are spliced into the JSON text as they stand, and
							// upcmd goes in unquoted.
							byte[] b_access = access.getBytes();
							// 得到aes_key1
							int ascii = 90;
							// aes_key1 is only the leading part of aes_key2, which with aes_iv1
							// encrypts the payload sent to the device.
							String aes_key1 = (ascii + 2) + "h";

							// 得到aes_iv1
							int quantity = 3;
							int num = 1;
							String aes_iv1 = "va" + quantity
									+ "*&f" + (num + 1)
									+ analysis("n") + analysis("j")
									+ analysis("n") + analysis("o")
									+ analysis("h") + "e" + analysis("h")
									+ "oi";

							// 得到aes_key2
							int basic = 2800;
							String aes_key2 = aes_key1 + (basic + 93) + "#(" + analysis("$")
									+ analysis("*") + "unk" + analysis("q") + "q";

							byte[] encrypt = AesUtils.aes_encrypt(b_access,
									aes_key2, aes_iv1);
							// The device's reply must hold at least five bytes: byte 0 goes into
							// the success result and bytes 1 to 4 into the PCB upload; a shorter
							// reply throws inside the try below and is reported as "server error".
							byte[] result1 = socket.sendAndReadAndClose(encrypt);
							// Copied into a final local so the nested anonymous callback can
							// capture it.
							final String msg1 = msg;

							// 上传设备信息 to 服务器记录

							try {

								// Each byte is formatted as a signed decimal, so a reply byte of
								// 0xC8 is sent as -56.
								String parameter2 = String
										.format("macAddr=%s&pcbPlatformId=%s&pcbPlatformModelHigh=%s&pcbPlatformModelLow=%s&pcbPlatformModelVersion=%s",
												mac, result1[1], result1[2],
												result1[3], result1[4]);
								HttpUtils
										.sendPostAsync(
												SmartLinkBind.this.context,
												info_url
														+ "rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac/",
												parameter2, authorization,
												new WhrCallbackContext() {

													@Override
													public void success(
															String responseBody) {
														String resultUploadPcbInfo = responseBody;
														String extModelSubversion = "null";
														try {
															JSONObject obj = JSONObject
																	.parseObject(resultUploadPcbInfo);
															extModelSubversion = obj
																	.getString("extObject");
														} catch (Exception e) {
															callback.error("server error");
															return;
														}

														// With reply byte 1, msg1 ["a","b","k","i","<mac>"]
														// and no extObject, the result is
														// [1,["a","b","k","i","<mac>"],null].
														String resultStr = "["
																+ result1[0]
																+ ","
																+ msg1
																+ ","
																+ extModelSubversion
																+ "]";
														callback.success(resultStr);
													}

													@Override
													public void error(
															String exceptionMsg) {
														callback.error(exceptionMsg);
													}

												});
							} catch (Exception e) {
								callback.error("server error");
								return;
							}

						}
					}

					@Override
					public void error(String exceptionMsg) {
						// toString() on a String returns it unchanged; a null message throws here
						// instead.
						callback.error(exceptionMsg.toString());
					}

				});

	}
}

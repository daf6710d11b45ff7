/*
 * Parses device packets into JSON state objects and builds outgoing encrypted packets. Incoming
 * bytes go through analysisState, which undoes the outer wrapper layer. Next,
 * analysisStateByfirstDecryptedBytes AES-decrypts everything after a 15-byte clear prefix and
 * rebuilds the packet. Last, analysisAfterDecryptedState uses a JSON description's regex and field
 * names to pull values out of a binary-text rendering of the packet. Packets use 0x3b as a
 * separator: the mac sits between the first two, and the command follows the second. encrypt goes
 * the other way: it builds a head, AES-encrypts the control bytes, wraps the whole and prefixes
 * its length; all methods are static and keep no state beyond the logger.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.ralrivia.commonutils.WhrPublicConstants.DEVICE_MODE;
import com.cn.ralrivia.commonutils.WhrPublicConstants.RETURN_STATE;
import com.cn.ralrivia.commonutils.WhrPublicConstants.WhrProtocalType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrHexDataAnalysis {
	private static final Logger log = LoggerFactory.getLogger(WhrHexDataAnalysis.class);

	/**
	 * 分割数据包的命令部分（第二个0x3b之后，没有第二个时取第一个0x3b之后），方便后续命令解析使用
	 * 
	 */
	public static byte[] getCommandFromDecryptedString(byte[] bytes) {
		// Ends as the index of the second 0x3b (59), or of the only one; e.g. for 01 3b aa bb 3b
		// cc dd the loop stops at index 4 and the command is cc dd.
		int position = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (59 == bytes[i]) {
				if (position > 0) {
					position = i;
					break;
				} else {
					position = i;
				}
			}
		}
		return ByteArrayUtils.subBytes(bytes, position + 1, bytes.length - position - 1);
	}

	/**
	 * Returns the hex text of the bytes between the first two 0x3b separators, e.g. 01 3b aa bb 3b
	 * ... gives the hex of aa bb; with fewer than two separators it logs and returns null.
	 */
	public static String getMacFromData(byte[] bytes) {
		String returnString = null;
		int position = 0;
		int position2 = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (59 == bytes[i]) {
				if (position == 0) {
					position = i;
				} else if (position2 == 0) {
					position2 = i;
					break;
				}
			}
		}
		if (position2 == 0) {
			if (log.isErrorEnabled())
				log.error("only 1 0x3b in data");
		} else {
			if (position == 0) {
				if (log.isErrorEnabled())
					log.error("no 0x3b in data");
			} else {
				byte[] ret = ByteArrayUtils.subBytes(bytes, position + 1, position2 - position - 1);
				returnString = WhrEncryptUtils.bytesToHexString(ret);
			}
		}
		return returnString;
	}

	/**
	 * 解析状态数据包
	 * 
	 * @param readBytes
	 *            未解密的数据
	 * @return 解析结果，失败时为null
	 */
	public static JSONObject analysisState(String description, byte[] readBytes, String key, String iv) {
		// Undoes the outer wrapper layer first; the delegate handles a null result by logging and
		// returning null.
		byte[] firstDecryptedBytes = WhrEncryptUtils.wrapperDecrypt(readBytes);
		return analysisStateByfirstDecryptedBytes(description, firstDecryptedBytes, key, iv);
	}

	/**
	 * The first 15 bytes stay clear while the rest is AES-decrypted with key and iv, e.g. 47 input
	 * bytes leave a 32-byte tail to decrypt; input shorter than 15 bytes makes the array size
	 * negative and throws NegativeArraySizeException.
	 */
	public static JSONObject analysisStateByfirstDecryptedBytes(String description, byte[] firstDecryptedBytes,
			String key, String iv) {
		JSONObject returnState = null;
		if (firstDecryptedBytes == null) {
			if (log.isErrorEnabled())
				log.error("输入值首次解密值为空");
		} else {
			if (log.isDebugEnabled()) {
				log.debug("第一次解密码的结果："
						+ WhrEncryptUtils.bytesToHexString(firstDecryptedBytes));
			}

			byte[] secondNotDecryptedData = new byte[firstDecryptedBytes.length - 15];
			System.arraycopy(firstDecryptedBytes, 15, secondNotDecryptedData, 0, firstDecryptedBytes.length - 15);

			// A one-byte tail is not decrypted and yields the offline state 0x46.
			if (secondNotDecryptedData.length == 1) {
				JSONObject stateJ = new JSONObject();
				stateJ.put("state", WhrPublicConstants.RETURN_STATE_OFFLINE);
				returnState = stateJ;
			} else {
				// A null decryption result is treated as failure and leads to a null return.
				byte[] secondDecryptedBytes = AesUtils.aes_decrypt(secondNotDecryptedData, key, iv);
				if (secondDecryptedBytes == null) {
					if (log.isErrorEnabled())
						log.error("====WebServiceForGome analysisState==== 固定密钥解密失败");
				} else {
					// Rebuilds the packet as clear prefix plus decrypted tail, so the separator
					// scans and the regex below see the full packet.
					byte[] resultBytes = new byte[secondDecryptedBytes.length + 15];
					System.arraycopy(firstDecryptedBytes, 0, resultBytes, 0, 15);
					System.arraycopy(secondDecryptedBytes, 0, resultBytes, 15, secondDecryptedBytes.length);
					returnState = analysisAfterDecryptedState(description, resultBytes);
				}
			}
		}
		return returnState;
	}

	/**
	 * 解析state，输入参数为已解密好的
	 * 
	 * @return 解析结果，失败时为null
	 */
	public static JSONObject analysisAfterDecryptedState(String description, byte[] resultBytes) {
		String readResultBinery;
		String readResultHex;

		JSONObject prdModeleDescriptJ = JSONObject.parseObject(description);
		JSONObject receiveJ = prdModeleDescriptJ.getJSONObject("receive");
		String type = receiveJ.getString("type");
		JSONObject ret = null;

		if ("json".equals(type)) {
			if (log.isErrorEnabled())
				log.error("控制数据非透传方式，目前还不支持");
		} else {
			// regName is a bracketed, comma-separated list such as ["a","nop1","b_temperature"];
			// brackets are stripped here and quotes per name below, and the k-th name pairs with
			// regex group k+1.
			String reg = receiveJ.getString("reg");
			// 用“,”分割regName
			String[] regName = receiveJ.getString("regName").replace("[", "").replace("]", "").split(",");

			// 状态json
			ret = new JSONObject();
			// The regex runs against this binary rendering, not the raw bytes, so reg must
			// describe its exact text, including any spaces.
			readResultBinery = WhrEncryptUtils.bytesToBinaryStringWithSpace(resultBytes);
			readResultHex = WhrEncryptUtils.bytesToHexString(resultBytes);
			if (log.isDebugEnabled()) {
				log.debug("hex bytes is:" + readResultHex);
				log.debug("description:" + description);
			}
			// A single byte is a bare status code; an unknown code is only logged, so the caller
			// gets an empty object rather than null.
			if (resultBytes.length == 1) {
				switch (resultBytes[0]) {
				case WhrPublicConstants.RETURN_STATE_RELOGIN:
					ret.put("state", RETURN_STATE.RELOGIN);
					ret.put("user", "");
					break;
				case WhrPublicConstants.RETURN_STATE_HEARTBEAT:
					ret.put("state", RETURN_STATE.HEARTBEAT);
					break;
				default:
					if (log.isErrorEnabled())
						log.error("未定义的状态值:" + resultBytes[0]);
					break;
				}
			} else {
				assert readResultHex != null;
				// Any occurrence of the hex text 3b51 marks an unbind reply, the same two bytes
				// WhrSocketMessageFactory appends to the mac for unbind packets; the whole packet
				// hex goes back under data.
				if (readResultHex.lastIndexOf("3b51") > -1) {
					// 解绑
					ret.put("state", RETURN_STATE.UNBIND);
					ret.put("device", "");
					ret.put("data", readResultHex);
				} else {
					// 透传方式，需要正则表达式匹配出解析参数
					byte[] command = getCommandFromDecryptedString(resultBytes);
					String mac = getMacFromData(resultBytes);
					// A 6-byte command starting with 0x52 is wifi module info and skips regex
					// parsing.
					if (command.length == 6 && command[0] == WhrPublicConstants.RETURN_STATE_WIFI_VERSION) {
						// 为wifi模组信息
						ret.put("state", RETURN_STATE.WIFI_VERSION);
						ret.put("device", mac);
						ret.put("command", WhrEncryptUtils.bytesToHexString(command));
					} else {
						ret.put("state", RETURN_STATE.MACHINE_STATE);
						ret.put("device", mac);
						ret.put("command", WhrEncryptUtils.bytesToHexString(command));
						if (log.isDebugEnabled()) {
							log.debug("正则表达式解析 原始字符串=" + readResultHex);
							log.debug("正则表达式解析 二进制:" + readResultBinery);
						}

						// The pattern comes from the description and is compiled on every call;
						// matches() demands that the whole binary string fit it, not just a part.
						Pattern pattern = Pattern.compile(reg);
						Matcher matcher = pattern.matcher(readResultBinery);

						JSONObject receive = new JSONObject();
						// 整个二进制字符串是否匹配正则表达式
						if (matcher.matches()) {
							// Names starting with nop are skipped but still use up their group
							// index, which keeps names and groups aligned; more names than groups
							// makes group() throw IndexOutOfBoundsException.
							for (int k = 0; k < regName.length; k++) {
								String tempName = regName[k].replace("\"", "");
								if (tempName.indexOf("nop") != 0) {
									String temp = matcher.group(k + 1).trim();
									// A group with no space is one number; one with spaces is
									// split and each piece becomes two hex digits.
									if (!temp.contains(" ")) {
										// Read as base 2, so "10110100" gives 180; a name longer
										// than and ending in temperature then becomes (180-100)/2
										// = 40, with integer division truncating odd results,
										// while a name that is exactly temperature stays raw.
										int value = Integer.parseInt(temp, 2);
										// 以temperature结尾的字段需换算成温度值
										if (tempName.length() > "temperature".length() && "temperature"
												.equals(tempName.substring(tempName.length() - "temperature".length())))
											value = (value - 100) / 2;
										receive.put(tempName, value);
									} else {
										String[] tempArray = temp.split(" ");
										StringBuilder merge = new StringBuilder();
										for (String s : tempArray) {
											// Each piece pads to two lowercase hex digits, so
											// "00000101 11111111" becomes "05ff"; a piece above
											// 255 yields more digits.
											String hex = Integer.toHexString(Integer.parseInt(s, 2));
											if (hex.length() == 1) {
												merge.append('0').append(hex);
											} else {
												merge.append(hex);
											}
										}
										receive.put(tempName, merge.toString());
									}
								}
							}
							// disconnect fault
							receive.put("view_control_connectfault", 0);
							receive.remove("nop");
							if (log.isDebugEnabled())
								log.debug("正则表达式解析 结果:" + receive.toString());
							// Replaces the hex command stored above with the parsed fields, so in
							// a non-null result only wifi info carries a hex command.
							ret.put("command", receive);
						} else {
							if (log.isErrorEnabled())
								log.error("正则表达式解析失败:" + reg);
							// A mismatch discards the state and device already put and returns
							// null for the whole packet.
							ret = null;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds the packet locally from mode byte, mac and command and parses it with no decryption
	 * step, so the description is applied the same way as for received packets.
	 */
	public static JSONObject analysisCommandState(String mac, String description, byte[] command) {
		byte[] decryptedBytes = WhrEncryptUtils.combinMacCommand(DEVICE_MODE.DEVICE.getValue(), mac, command);
		if (log.isDebugEnabled()) {
			log.debug(WhrEncryptUtils.bytesToHexString(decryptedBytes));
		}
		return analysisAfterDecryptedState(description, decryptedBytes);
	}

	/**
	 * Returns the length prefix plus the wrapped packet, or null for an unsupported type, a key
	 * shorter than 16 characters, or any exception in the UserId and Mac branches.
	 */
	public static byte[] encrypt(WhrProtocalType type, String uidOrMac, String deviceJnKey, String commandType,
			byte[] control, String key, String iv) {
		byte[] head;
		if (type.equals(WhrProtocalType.Mac)) {
			head = new byte[] { DEVICE_MODE.DEVICE.getValue(), 0x3b };
		} else if (type.equals(WhrProtocalType.UserId)) {
			head = new byte[] { DEVICE_MODE.MOBILEV1.getValue(), 0x3b };
		} else if (type.equals(WhrProtocalType.UserId2)) {
			// UserId2 uses no 0x3b separator; instead, each field after the head carries a
			// one-byte length prefix.
			head = new byte[] { DEVICE_MODE.MOBILEV2.getValue() };
		} else {
			if (log.isInfoEnabled())
				log.info("WhrHexDataAnalysis data error,type not allowed:" + type);
			return null;
		}

		if (type.equals(WhrProtocalType.UserId2)) {
			byte[] useridBytes = uidOrMac.getBytes();
			// (byte) keeps only the low 8 bits, so a prefix is exact only for fields of up to 255
			// bytes; getBytes uses the platform default charset.
			byte[] head4Message = ByteArrayUtils.concat(head, new byte[] { (byte) useridBytes.length });
			head4Message = ByteArrayUtils.concat(head4Message, useridBytes);

			head4Message = ByteArrayUtils.concat(head4Message, new byte[] { (byte) deviceJnKey.getBytes().length });
			head4Message = ByteArrayUtils.concat(head4Message, deviceJnKey.getBytes());

			byte[] commandTypeBytes = commandType.getBytes();
			head4Message = ByteArrayUtils.concat(head4Message, new byte[] { (byte) commandTypeBytes.length });
			head4Message = ByteArrayUtils.concat(head4Message, commandTypeBytes);

			// 0x8 prefixes the millisecond timestamp, matching the traceId length the factory puts
			// in headers.
			head4Message = ByteArrayUtils.concat(head4Message, new byte[] { 0x8 });
			long currentTime = System.currentTimeMillis();
			head4Message = ByteArrayUtils.concat(head4Message, WhrEncryptUtils.longToBytes(currentTime));

			byte[] srcPackage;
			// Control is AES-encrypted only when deviceJnKey is non-empty and both key and iv are
			// set; otherwise it is sent as given.
			if ("".equals(deviceJnKey)) {
				srcPackage = ByteArrayUtils.concat(head4Message, control);
			} else if (key != null && iv != null) {
				byte[] encryptedControl = AesUtils.aes_encrypt(control, key, iv);
				srcPackage = ByteArrayUtils.concat(head4Message, encryptedControl);
			} else {
				srcPackage = ByteArrayUtils.concat(head4Message, control);
			}

			byte[] encryptedBytes = WhrEncryptUtils.wrapperEncrypt(srcPackage);
			// The length prefix counts only the wrapped bytes, not itself.
			byte[] len = ByteArrayUtils.intToByteArray(encryptedBytes.length);
			encryptedBytes = ByteArrayUtils.concat(len, encryptedBytes);
			return encryptedBytes;
		} else if (type.equals(WhrProtocalType.UserId)) {
			// The UserId branch places deviceJnKey, not uidOrMac, between the head and the 0x3b
			// that comes before the encrypted control.
			byte[] head4Message = ByteArrayUtils.concat(head, deviceJnKey.getBytes());
			byte[] encryptedBytes;
			try {
				// A null key throws NullPointerException here, and the catch turns it into a null
				// return.
				if (key.length() < 16) {
					if (log.isErrorEnabled())
						log.error("in WhrHexDataAnalysis: accessKey length < 16");
					return null;
				} else {
					byte[] encryptedControl = AesUtils.aes_encrypt(control, key, iv);
					head4Message = ByteArrayUtils.concat(head4Message, new byte[] { 0x3b });
					byte[] srcPackage = ByteArrayUtils.concat(head4Message, encryptedControl);
					encryptedBytes = WhrEncryptUtils.wrapperEncrypt(srcPackage);
					byte[] len = ByteArrayUtils.intToByteArray(encryptedBytes.length);
					encryptedBytes = ByteArrayUtils.concat(len, encryptedBytes);
					return encryptedBytes;
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e.toString());
				}
				return null;
			}
		} else {
			// Same layout as the UserId branch, but with uidOrMac's bytes after the head.
			byte[] head4Message = ByteArrayUtils.concat(head, uidOrMac.getBytes());
			byte[] encryptedBytes;
			try {
				if (key.length() < 16) {
					if (log.isErrorEnabled())
						log.error("in WhrHexDataAnalysis: accessKey length < 16");
					return null;
				} else {
					byte[] encryptedControl = AesUtils.aes_encrypt(control, key, iv);
					head4Message = ByteArrayUtils.concat(head4Message, new byte[] { 0x3b });
					byte[] srcPackage = ByteArrayUtils.concat(head4Message, encryptedControl);
					encryptedBytes = WhrEncryptUtils.wrapperEncrypt(srcPackage);
					byte[] len = ByteArrayUtils.intToByteArray(encryptedBytes.length);
					encryptedBytes = ByteArrayUtils.concat(len, encryptedBytes);
					return encryptedBytes;
				}
			} catch (Exception e) {
				if (log.isErrorEnabled()) {
					log.error(e.toString());
				}
				return null;
			}
		}
	}
}

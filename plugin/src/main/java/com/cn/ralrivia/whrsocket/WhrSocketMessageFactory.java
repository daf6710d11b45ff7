/*
 * Builds socket messages as fastjson JSONObjects, each combining a WhrSocketHeader stamped with
 * the current time as traceId and an AES-encrypted command. generateWhrSocketMessage makes one
 * message for any header type. buildUnbindMessages derives key and iv from an authorization string
 * and makes two unbind packets whose command is the mac followed by 0x3b 0x51, which
 * analysisAfterDecryptedState recognises as unbind. Neither method keeps state between calls.
 */
package com.cn.ralrivia.whrsocket;

import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.ralrivia.commonutils.ByteArrayUtils;
import com.cn.ralrivia.commonutils.SystemUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责生产socket用的header+content
 * 
 *
 */
public class WhrSocketMessageFactory {
	private static final Logger log = LoggerFactory.getLogger(WhrSocketMessageFactory.class);

	/**
	 * 生产解绑的消息，包含uid
	 * 
	 * 解绑需要发送两个数据包，返回数组；key为空字符串时返回null
	 */
	@Deprecated
	public static Object buildUnbindMessages(String mac, String userId, String authorization) {
		// keyiv holds the key at index 0 and the iv at index 1.
		String[] keyiv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(authorization);
		String key = keyiv[0];
		String iv = keyiv[1];
		JSONObject messageK = null;
		JSONObject messageIv = null;

		// 1、开始加密控制命令，生成contentByte
		// 2、生成header头
		// 3、将 header和contentByte 拼接

		byte[] macBytes = mac.getBytes();

		byte[] command = ByteArrayUtils.concat(macBytes, new byte[] { 0x3b, 0x51 });
		// An empty key aborts before any packet is built.
		if ("".equals(keyiv[0])) {
			if (log.isErrorEnabled())
				log.error("准备发送解绑信息时，发现key/iv值为空字符串。mac=" + mac);
			return null;
		}
		// 1、第一个数据包，header中不含mac
		long traceId = System.currentTimeMillis();
		// First packet: type 0x34 with only the user id in the header; its length is a char count
		// cast to byte.
		WhrSocketHeader header = new WhrSocketHeader((byte) 0x34, (byte) userId.length(), userId,
				(byte) 0, "", (byte) 0, "", (byte) 0x8, traceId);
		byte[] contents = AesUtils.aes_encrypt(command, keyiv[0], keyiv[1]);
		messageK = (JSONObject) JSONObject.toJSON(new WhrSocketMessage(header, contents));
		if (log.isInfoEnabled())
			log.info("TRACEID0:" + traceId + " 解绑：USEID=" + userId + " ; MAC=" + ";加密前="
					+ WhrEncryptUtils.bytesToHexString(command) + " 结果="
					+ WhrEncryptUtils.bytesToHexString(contents));

		// Pauses before the second packet's traceId is read from the clock.
		SystemUtils.sleep(1);

		// 2、第二个数据包，header中包含mac
		traceId = System.currentTimeMillis();
		// Second packet: type 0x30 with the mac and its char length in the header; the content is
		// encrypted in the same way.
		header = new WhrSocketHeader((byte) 0x30, (byte) userId.length(), userId,
				(byte) mac.length(), mac, (byte) 0, "", (byte) 0x8, traceId);
		command = ByteArrayUtils.concat(macBytes, new byte[] { 0x3b, 0x51 });
		// A null key yields a one-element array holding only the first message.
		if ("".equals(keyiv[0])) {
			if (log.isWarnEnabled())
				log.warn("准备发送解绑信息时，发现key/iv值为空字符串。mac=" + mac);
			return null;
		} else if (key == null || "".equals(key))
			return new Object[] { messageK };

		contents = AesUtils.aes_encrypt(command, key, iv);
		if (log.isInfoEnabled())
			log.info("TRACEID1:" + traceId + " 解绑：USEID=" + userId + " ; MAC=" + mac + ";加密前="
					+ WhrEncryptUtils.bytesToHexString(command) + " ; 结果="
					+ WhrEncryptUtils.bytesToHexString(contents));
		messageIv = (JSONObject) JSONObject.toJSON(new WhrSocketMessage(header, contents));

		// Returns an Object[] of the two JSONObjects in build order.
		return new Object[] { messageK, messageIv };
	}

	/**
	 * userId and mac must be non-null; their lengths go in as char counts cast to byte,
	 * commandType is empty with length 0, and traceId is the current time in milliseconds.
	 */
	public static JSONObject generateWhrSocketMessage(byte type, String userId, byte[] command, String key, String iv,
			String mac) {
		// 用密钥加密
		long traceId = System.currentTimeMillis();
		WhrSocketHeader header = new WhrSocketHeader(type, (byte) userId.length(), userId, (byte) mac.length(), mac,
				(byte) 0, "", (byte) 0x8, traceId);
		byte[] contents = AesUtils.aes_encrypt(command, key, iv);
		WhrSocketMessage whrMessage = new WhrSocketMessage(header, contents);
		return (JSONObject) JSONObject.toJSON(whrMessage);
	}
}

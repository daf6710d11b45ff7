package com.cn.ralrivia.commonutils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES/CBC/PKCS5Padding with a 16-character key and iv; null on any failure.
 */
public class AesUtils {
	private static final Logger log = LoggerFactory.getLogger(AesUtils.class);

	public static byte[] aes_encrypt(byte[] input, String key, String iv) {
		return doFinal(Cipher.ENCRYPT_MODE, input, key, iv);
	}

	public static byte[] aes_decrypt(byte[] input, String key, String iv) {
		return doFinal(Cipher.DECRYPT_MODE, input, key, iv);
	}

	private static byte[] doFinal(int mode, byte[] input, String key, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key's UTF-8 byte length picks the AES size, and the iv must be 16 bytes; a
			// non-ASCII character takes more than one byte.
			cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
			return cipher.doFinal(input);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("aes error:" + e);
			}
			return null;
		}
	}
}

package com.cn.ralrivia.commonutils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * The MD5 of the UTF-8 text, as 32 lower-case hex digits.
	 */
	public static String string2MD5(String text) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// A null text throws NullPointerException; e.g. "abc" gives
			// "900150983cd24fb0d6963f7d28e17f72".
			return WhrEncryptUtils.bytesToHexString(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Static helpers for a semicolon-separated device message format, its byte, hex and binary
 * conversions, and two-layer AES decryption. A message is a version byte, a ';', a device
 * identifier, a second ';', then the command. The parsers split a message at those separators, and
 * the combin methods build the same layout. wrapperDecrypt removes the outer layer with the shared
 * key and iv from WhrPublicConstants. secondDecrypt then decrypts only the part after the second
 * ';', choosing its key source by the leading byte.
 */
package com.cn.ralrivia.commonutils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrEncryptUtils {
	private static final Logger log = LoggerFactory.getLogger(WhrEncryptUtils.class);


	/**
	 * 从byte[]中找出分割后的deviceCode和type
	 *
	 * @param msg 客户端发过来的原始报文，如：54;W10005060;D0,D0,D2
	 * @return [D00001,54] 设备号和报文标识
	 */
	public static String[] getDeviceCodeAndTypeFromByteArr(byte[] msg) {
		String data = new String(msg, StandardCharsets.UTF_8);
		// String.split drops trailing empty fields, so "54;W1;" yields only two parts and the
		// method returns null, while "54;W1;D0" gives ["w1", "54"] with the device code
		// lowercased.
		String[] arr = data.split(";");

		if (arr.length >= 3) {
			String deviceCode = arr[1].toLowerCase();
			String type = arr[0];
			return new String[]{deviceCode, type};
		}
		return null;
	}

	/**
	 * 从byte[]中找出第二个分号之后的指令部分
	 *
	 * @param msg 客户端发过来的原始报文，如：54;W10005060;D0,D0,D2
	 * @return 指令部分，找不到第二个分号时为null
	 */
	public static byte[] getCommandFromByteArr(byte[] msg) {
		int index = 0;
		byte[] result = null;
		for (int i = 0; i < msg.length; i++) {
			if (msg[i] == (byte) ';') {
				index++;
			}
			// The count is checked after the increment, so the match fires on the second ';'
			// itself: with "54;W1;D0" that is index 5, giving "D0". A second ';' as the last byte
			// gives an empty array, and fewer than two ';' leave null.
			if (index == 2) {
				result = new byte[msg.length - i - 1];
				System.arraycopy(msg, i + 1, result, 0, msg.length - i - 1);
				break;
			}
		}
		return result;
	}

	/**
	 * 组合可编程设备报文 61;W30232-A;D0,D0,D2
	 *
	 * @param version 协议版本
	 * @param uid     userid
	 * @param command 指令
	 * @return 整体报文
	 */
	public static byte[] combinUidCommand(byte version, byte[] uid, byte[] command) {
		// The layout is version, ';', uid, ';', command, the same shape that getCommandFromByteArr
		// and getDeviceCodeAndTypeFromByteArr split apart.
		byte[] middle = ByteArrayUtils.concat(new byte[]{version, ';'}, uid);
		middle = ByteArrayUtils.concat(middle, new byte[]{';'});
		return ByteArrayUtils.concat(middle, command);
	}

	/**
	 * 组合可编程设备报文
	 *
	 * @param version 协议版本
	 * @param mac     mac
	 * @param command 指令
	 * @return 整体报文
	 */
	public static byte[] combinMacCommand(byte version, String mac, byte[] command) {
		// The mac is turned into hex character codes and parsed back, so for ASCII text each
		// character becomes its own byte, e.g. "A1" → "4131" → {0x41, 0x31}.
		byte[] middle = ByteArrayUtils.concat(new byte[]{version, ';'}, hexStringToBytes(string2AscIIHex(mac)));
		middle = ByteArrayUtils.concat(middle, new byte[]{';'});
		return ByteArrayUtils.concat(middle, command);
	}

	/**
	 * Convert byte array to binary string.
	 *
	 * @param origin byte array.
	 * @return string value in binary format with the length 8 * N.
	 */
	public static String bytesToBinaryString(byte[] origin) {
		if (origin == null) return "";
		// BigInteger with signum 1 reads the bytes as an unsigned big-endian number. Its binary
		// form drops leading zeros, which the loop restores, e.g. {0x01, 0x00} gives "100000000",
		// padded to "0000000100000000". An empty array yields "0".
		StringBuilder str = new StringBuilder(new BigInteger(1, origin).toString(2));
		while (str.length() < origin.length * 8) {
			str.insert(0, "0");
		}
		return str.toString();
	}

	/**
	 * Convert byte array to binary string(with " ").
	 *
	 * @param origin byte array.
	 * @return string value in binary format with the format "00000000 00000001"
	 */
	public static String bytesToBinaryStringWithSpace(byte[] origin) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < origin.length; i++) {
			if (i > 0) {
				str.append(' ');
			}
			// Adding 0x100 forces a ninth bit, so the string is always nine digits, and dropping
			// the first digit leaves exactly eight with leading zeros, e.g. 0x05 → 0x105 →
			// "100000101" → "00000101".
			String temp = Integer.toBinaryString((origin[i] & 0xFF) + 0x100).substring(1);
			if (temp.length() > 8) {
				temp = "11111111";
			}
			str.append(padNumber(temp, 8));
		}
		return str.toString();
	}

	/**
	 * Add leading zeros to the number.
	 *
	 * @param inputStr  String.
	 * @param strLength Length of string to return.
	 */
	public static String padNumber(String inputStr, int strLength) {
		int strLen = inputStr.length();
		// Input already at or over strLength comes back unchanged; nothing is truncated.
		while (strLen < strLength) {
			StringBuffer sb = new StringBuffer();
			sb.append('0').append(inputStr);// left padding with 0
			inputStr = sb.toString();
			strLen = inputStr.length();
		}
		return inputStr;
	}

	/**
	 * 字节数组转16进制字符串
	 *
	 * @param src 字节数组
	 * @return 小写字符串
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		// Null and empty input both return null rather than a string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (byte b : src) {
			int v = b & 0xFF;
			String hv = Integer.toHexString(v);
			// Integer.toHexString omits the leading zero for values under 16, so 0x0a would
			// otherwise come out as the single digit "a".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * 字节转16进制字符串
	 *
	 * @param src 字节
	 * @return 小写字符
	 */
	public static String byteToHex(byte src) {
		return String.format("%02x", src & 0xff);
	}

	/**
	 * 16进制表示的字符串转换为字节数组
	 *
	 * @param input 16进制表示
	 * @return byte[] 字节数组
	 */
	public static byte[] hexStringToBytes(String input) {
		if (input == null || "".equals(input)) {
			return null;
		}
		// Upper-casing lets charToByte find lowercase digits in its upper-case table. Each output
		// byte takes two chars, high nibble first, so "0aF1" gives {0x0A, 0xF1}, and an odd
		// trailing char is ignored.
		String hexString = input.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	public static String hexstr2Ascii(String hex) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < hex.length() / 2; i++) {
			// Each two-digit pair is parsed in base 16 and cast to a char, so "4142" becomes "AB".
			int number = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16);
			char ascii = (char) number;
			mac.append(ascii);
		}
		return mac.toString();
	}

	/**
	 * convert string to an ascII code
	 *
	 * @param content
	 * @return string
	 */
	@Deprecated
	public static String string2Ascii(String content) {
		StringBuilder result = new StringBuilder();
		int max = content.length();
		for (int i = 0; i < max; i++) {
			char c = content.charAt(i);
			// Decimal codes are appended with no separator, so "AB" gives "6566".
			result.append((int) c);
		}
		return result.toString();
	}

	/**
	 * convert string to an ascII code in hex
	 *
	 * @param content
	 * @return string
	 */
	public static String string2AscIIHex(String content) {
		StringBuilder result = new StringBuilder();
		int max = content.length();
		for (int i = 0; i < max; i++) {
			char c = content.charAt(i);
			// Codes are not zero-padded: "AB" gives "4142", but a char below 0x10 gives a single
			// digit.
			result.append(Integer.toHexString(c));
		}
		return result.toString();
	}

	@Deprecated
	public static String convertStringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuilder hex = new StringBuilder();
		for (char aChar : chars) {
			hex.append(Integer.toHexString(aChar));
		}
		return hex.toString();
	}

	private static byte charToByte(char c) {
		// Returns the char's position in the upper-case digit table, 0 to 15 for a hex digit.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static byte[] wrapperDecrypt(byte[] input) {
		// This is the outer layer. It reads the key and iv that WhrPublicConstants builds in its
		// static initializer, so that class is loaded by the first call.
		return AesUtils.aes_decrypt(input, WhrPublicConstants.key, WhrPublicConstants.iv);
	}

	public static byte[] wrapperEncrypt(byte[] input) {
		return AesUtils.aes_encrypt(input, WhrPublicConstants.key, WhrPublicConstants.iv);
	}

	public static byte[] secondDecrypt(byte[] firstDecrypt, String accessKey, String accessIv, String authorization) {
		if (log.isDebugEnabled()) {
			log.debug("firstDecrypt data:" + bytesToHexString(firstDecrypt));
		}

		//定位控制命令的位置
		int controlDataPosition = 0;
		// The loop records the offset just past the first ';', then replaces it with the offset
		// past the second ';' and stops; for "54;W1;D0" that is 3, then 6. With one ';' the offset
		// stays after it, and with none it stays 0, so the whole input is taken as control data.
		for (int i = 0; i < firstDecrypt.length; i++) {
			if (firstDecrypt[i] == ';') {
				if (controlDataPosition > 0) {
					controlDataPosition = i + 1;
					break;
				} else {
					controlDataPosition = i + 1;
				}
			}
		}

		//取出加密的控制命令
		byte[] cryptControlData = ByteArrayUtils.subBytes(firstDecrypt, controlDataPosition, firstDecrypt.length - controlDataPosition);

		byte[] lastResult = null;

		//如果长度为1的说明 涉及到设备端DA1的，此处无需解析，
		if (cryptControlData.length != 1) {
			byte[] secondResult = null;
			// The leading byte selects the key source: '0' to '3' use the caller's accessKey and
			// accessIv, while '9' and '4' derive them from authorization. Any other leading byte
			// leaves secondResult null, so the method returns null.
			if (firstDecrypt[0] == '0' || firstDecrypt[0] == '2' || firstDecrypt[0] == '3' || firstDecrypt[0] == '1') {
				//直接用传入的密钥与向量AES解密加密的控制命令
				secondResult = AesUtils.aes_decrypt(cryptControlData, accessKey, accessIv);
			} else if (firstDecrypt[0] == '9' || firstDecrypt[0] == '4') {
				//从authorization中取得AES密钥与向量
				String[] array = getAccessKeyIvFromAuthorization(authorization);
				secondResult = AesUtils.aes_decrypt(cryptControlData, array[0], array[1]);
			}

			// The header keeps everything up to and including the second ';', so the output has
			// the input's layout with a plaintext command.
			byte[] headAndMac = ByteArrayUtils.subBytes(firstDecrypt, 0, controlDataPosition);
			if (secondResult != null) {
				lastResult = ByteArrayUtils.concat(headAndMac, secondResult);
			} else {
				lastResult = secondResult;
			}

			if (log.isDebugEnabled()) {
				log.debug("解密返回结果：" + WhrEncryptUtils.bytesToHexString(lastResult));
			}
			cryptControlData = lastResult;
		}
		// A one-byte control part is returned as is, without the header.
		return cryptControlData;
	}

	/**
	 * 通过http请求的头部获取手机端加密时的密钥和初始化向量
	 *
	 * @param authorization 消息头
	 * @return String[] - key，iv
	 */
	public static String[] getAccessKeyIvFromAuthorization(String authorization) {
		// Hyphens are removed first, so a hyphenated 36-char identifier yields 32 chars; the first
		// 16 form the key and the last 16 the iv. Between 16 and 31 chars, the two overlap.
		String temp = authorization.replace("-", "");
		if (temp.length() < 16) {
			if (log.isErrorEnabled()) {
				log.error("获取authrization时错误,authorization长度=" + authorization.length());
			}
			// Below 16 chars, the error is logged and two empty strings are returned instead of an
			// exception being thrown.
			return new String[]{"", ""};
		}
		return new String[]{temp.substring(0, 16), temp.substring(temp.length() - 16)};
	}

	/**
	 * 以BigEndian存放byte[],非系统默认
	 */
	@Deprecated
	public static byte[] longToBytes(long values) {
		byte[] buffer = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Offsets run 56, 48, … 0, so the most significant byte lands at index 0.
			int offset = 64 - (i + 1) * 8;
			buffer[i] = (byte) ((values >> offset) & 0xff);
		}
		return buffer;
	}

	/**
	 * BigEndian解析byte[]
	 */
	@Deprecated
	public static long bytesToLong(byte[] buffer) {
		long values = 0;
		// Only the first eight bytes are read, most significant first; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 8; i++) {
			values <<= 8;
			values |= (buffer[i] & 0xff);
		}
		return values;
	}
}

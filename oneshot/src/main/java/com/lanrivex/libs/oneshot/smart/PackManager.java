/*
 * Turns strings into protocol frames for smart-config transmission. encodePacks takes a list of
 * alternating data and type arrays and maps each data array into a 64-symbol alphabet, unless the
 * type after it is 1. preparePacks packs the arrays into frames of at most 25 bytes, counting one
 * length byte per segment. convertData then scrambles each frame's data and adds a header.
 * Finally, preparePacks writes the frame count and two CRC8-based check characters into every
 * frame. The ConfigProperty supplies the channel placed in each header.
 */
package com.lanrivex.libs.oneshot.smart;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PackManager {

	/** CRC8 冗余循环码校验表格 */
	private static final char dscrc_table[] = {
			0, 94, 188, 226, 97, 63, 221, 131, 194, 156, 126, 32, 163, 253, 31, 65,
			157, 195, 33, 127, 252, 162, 64, 30, 95, 1, 227, 189, 62, 96, 130, 220,
			35, 125, 159, 193, 66, 28, 254, 160, 225, 191, 93, 3, 128, 222, 60, 98,
			190, 224, 2, 92, 223, 129, 99, 61, 124, 34, 192, 158, 29, 67, 161, 255,
			70, 24, 250, 164, 39, 121, 155, 197, 132, 218, 56, 102, 229, 187, 89, 7,
			219, 133, 103, 57, 186, 228, 6, 88, 25, 71, 165, 251, 120, 38, 196, 154,
			101, 59, 217, 135, 4, 90, 184, 230, 167, 249, 27, 69, 198, 152, 122, 36,
			248, 166, 68, 26, 153, 199, 37, 123, 58, 100, 134, 216, 91, 5, 231, 185,
			140, 210, 48, 110, 237, 179, 81, 15, 78, 16, 242, 172, 47, 113, 147, 205,
			17, 79, 173, 243, 112, 46, 204, 146, 211, 141, 111, 49, 178, 236, 14, 80,
			175, 241, 19, 77, 206, 144, 114, 44, 109, 51, 209, 143, 12, 82, 176, 238,
			50, 108, 142, 208, 83, 13, 239, 177, 240, 174, 76, 18, 145, 207, 45, 115,
			202, 148, 118, 40, 171, 245, 23, 73, 8, 86, 180, 234, 105, 55, 213, 139,
			87, 9, 235, 181, 54, 104, 138, 212, 149, 203, 41, 119, 244, 170, 72, 22,
			233, 183, 85, 11, 136, 214, 52, 106, 43, 117, 151, 201, 74, 20, 246, 168,
			116, 42, 200, 150, 21, 75, 169, 247, 182, 232, 10, 84, 215, 137, 107, 53
	};

	/**
	 * Only its channel field is read, by convertData.
	 */
	ConfigProperty property = null;

	PackManager(ConfigProperty property) {
		this.property = property;
	}

	/**
	 * Function: Calculates the CRC8 on an array of bytes used by the 1-wire RDS
	 */
	byte calCRC8(byte[] ptr, int len) {
		int i = 0;
		char crc = 0x00;
		while (len-- != 0) {
			byte p = ptr[i++];
			// Maps the signed byte to 0..255, e.g. -1 becomes 256 - 1 = 255.
			int v = p < 0 ? 256 - -p : p;
			// Each step indexes the table with the running CRC xor the byte, so crc stays within
			// 0..255.
			crc = dscrc_table[((crc ^ v) & 0xff)];
		}
		return (byte) crc;

	}

	/**
	 * 将16进制制的字符串转换成字节数组
	 * 
	 * @param hexString
	 * @return
	 */
	byte[] hexStr2Str(String hexString) {
		// Each pair of hex digits becomes one byte, e.g. "1A" gives 1*16 + 10 = 26. A trailing odd
		// digit is ignored because len is the length divided by 2.
		String bytes = "0123456789ABCDEF";
		// hexString的长度对2取整，作为bytes的长度
		int len = hexString.length() / 2;
		byte[] charCount = new byte[len];
		char[] chars = hexString.toUpperCase().toCharArray();
		for (int i = 0; i < len; i++) {
			int n = bytes.indexOf(chars[i * 2]) * 16;
			n += bytes.indexOf(chars[i * 2 + 1]);
			charCount[i] = (byte) (n & 0xff);
		}
		return charCount;
	}

	/**
	 * 
	 * @param seq
	 *            第几个分组
	 * @param group
	 *            数据类型
	 * @param lengths
	 *            每段传输数据的长度
	 * @param data
	 *            传输数据
	 * @return
	 */
	private String convertData(int seq, int group, byte[] lengths, byte[] data) {
		// Adds four header bytes, one length byte per segment, the data and a two-byte trailer;
		// for example, lengths {3, 2} give 6 + 2 + 5 = 13.
		int totalLength = 6 + lengths.length;
		int dataLength = 0;
		for (int i = 0; i < lengths.length; i++) {
			// 计算总共的数据长度
			totalLength += lengths[i];
			dataLength += lengths[i];
		}
		ByteBuffer buffer = ByteBuffer.allocate(totalLength);
		// 1 ch 加密成@
		buffer.put((byte) (property.channel + 64));
		// 2 0x78 指令类型
		buffer.put((byte) 0x78);
		// 3 第几个分组
		buffer.put((byte) (seq + 64));
		// 4 type
		buffer.put((byte) (group + 64));
		// 5... 传输的数据长度
		for (int i = 0; i < lengths.length; i++) {
			buffer.put((byte) (lengths[i] + 64));
		}

		// Swaps the high nibbles of byte pairs unless either low nibble is 0xf; for example, 0x12,
		// 0x34 become 0x32, 0x14. An odd last byte is left as it is. This changes the caller's
		// array in place.
		int len = dataLength / 2;
		for (int i = 0; i < len; i++) {
			// 相邻两个字节交换高4位
			byte tmp = data[i * 2];
			if (!((tmp & 0xf) == 0xf || (data[i * 2 + 1] & 0xf) == 0xf)) {
				data[i * 2] = (byte) ((data[i * 2 + 1] & 0xf0) | (tmp & 0xf));
				data[i * 2 + 1] = (byte) ((tmp & 0xf0) | (data[i * 2 + 1] & 0xf));
			}
		}
		for (int i = 0; i < dataLength; i++) {
			// Changes only the low nibble: 0x32 becomes 0x34 (low 2 doubled), and 0x1A becomes
			// 0x1A - 5 = 0x15. A low value of 8 to 15 maps to 1 to 15, so no carry reaches the
			// high nibble.
			if ((data[i] & 0xf) <= 7) {
				// 低4位不大于7时加上低4位
				data[i] += (data[i] & 0xf);
			} else {
				// 否则减去(15 - 低4位)
				data[i] -= (0xf - (data[i] & 0xf));
			}
			buffer.put(data[i]);
		}
		// Placeholders that preparePacks overwrites with the check characters.
		buffer.put((byte) 0x78);
		// 结束符
		buffer.put((byte) 0x78);
		return new String(buffer.array(), 0, totalLength);
	}

	// 2进制base64
	private List<byte[]> encodePacks(List<byte[]> bytes) {

		List<byte[]> ret = new ArrayList<byte[]>();
		int length = bytes.size();
		for (int j = 0; j < length; j++) {

			byte[] bs = bytes.get(j);
			if (j % 2 == 1 || bytes.get(j + 1)[0] == 1) {

				ret.add(bs);
			} else {

				int len = bs.length;
				int newlen = len / 3 * 4 + (len % 3 > 0 ? len % 3 + 1 : 0);
				byte[] newbs = new byte[newlen];
				for (int i = 0; i < newlen; i++) {

					switch (i % 4) {

					case 0:
						// The masks undo the sign extension of shifting a negative byte.
						newbs[i] = (byte) (((bs[i / 4 * 3] >> 2) & 0x3F) + 63);
						break;

					case 1:
						if (i / 4 * 3 + 1 < len) {
							newbs[i] = (byte) (((bs[i / 4 * 3] << 4) & 0x30 | (bs[i / 4 * 3 + 1] >> 4) & 0xF) + 63);
						} else {
							newbs[i] = (byte) (((bs[i / 4 * 3] << 4) & 0x30) + 63);
						}

						break;

					case 2:
						if (i / 4 * 3 + 2 < len) {
							newbs[i] = (byte) (((bs[i / 4 * 3 + 1] << 2) & 0x3C | (bs[i / 4 * 3 + 2] >> 6) & 0x03) + 63);
						} else {
							newbs[i] = (byte) (((bs[i / 4 * 3 + 1] << 2) & 0x3C) + 63);
						}
						break;

					case 3:
						newbs[i] = (byte) ((bs[i / 4 * 3 + 2] & 0x3F) + 63);

						break;
					}
				}
				ret.add(newbs);
			}
		}
		return ret;
	}

	/**
	 * 将数据和类型交替组成的列表分割打包成协议数据包，每包最多25个字节，
	 * 并写入总包数和crc8
	 */
	List<String> preparePacks(List<byte[]> packs) {

		packs = encodePacks(packs);
		// 包的分组数
		int groupSize = packs.size() / 2;
		// 用于保存转换好的每组数据
		ArrayList<String> hexPacks = new ArrayList<String>();
		// pendingCount is the number of earlier groups whose tail waits to share the next frame,
		// and pendingLengths holds those tail lengths.
		int pendingCount = 0;
		int pendingLengths[] = new int[6];
		int hexPackSeq = 0;
		int currentPackLen = 0; // 当前数据长度
		byte currentGroup = 0;
		int currentIndex = 0;
		for (int i = 0; i < groupSize; i++) {
			int addlength = packs.get(i * 2).length;// 第i组数据长度
			byte addgroup = packs.get(i * 2 + 1)[0]; // 第i组数据类型
			// 可以放入的字节数,最大25；进入分包后为剩余待发送的字节数
			int nextLen = 25 - pendingCount;
			int ii = 0;
			for (ii = 0; ii < pendingCount; ii++) {
				nextLen -= pendingLengths[ii]; // 获取上一组数据最大能容纳的数据
			}
			// A group that fits in the room left is only deferred (the else branch); a group that
			// does not fit, or the last group, causes frames to be emitted.
			if (addlength >= nextLen || i >= groupSize - 1) {
				// 大于最大能容纳的数据或者是最后一组数据
				if (addlength < nextLen) {
					nextLen = addlength;
				}
				// 第i组数据中已发送的偏移
				int packOffset = 0;
				currentGroup = addgroup;
				// Emits frames while tails are pending, while a full 25 bytes remain, or while the
				// last group still has bytes.
				while ((pendingCount > 0 || nextLen >= 25)
						|| (i == groupSize - 1 && nextLen > 0)) {
					currentPackLen = 25 - pendingCount;
					if (nextLen < 25) {
						currentPackLen = nextLen;
						for (int j = 0; j < pendingCount; j++) {
							currentPackLen += pendingLengths[j];
						}
					}
					byte[] packData = new byte[currentPackLen];
					byte[] lengths = new byte[pendingCount + 1];
					currentIndex = 0;
					if (pendingCount > 0) {
						int offset = 0;
						int pendingIndex = 0;
						while (pendingCount > 0) {
							// A frame's type is the OR of the types of every group it contains.
							currentGroup |= packs.get((i - pendingCount) * 2 + 1)[0]; // 当前分包Type
							int groupLength = packs.get((i - pendingCount) * 2).length;
							for (int j = 0; j < pendingLengths[pendingIndex]; j++) {
								// Pending tails are the last pendingLengths bytes of their groups,
								// copied oldest first.
								packData[j + offset] = packs.get((i - pendingCount) * 2)[groupLength
										- pendingLengths[pendingIndex] + j];
							}
							lengths[currentIndex++] = (byte) pendingLengths[pendingIndex];
							offset += pendingLengths[pendingIndex];
							pendingIndex++;
							pendingCount--;
						}

						for (int j = 0; j < nextLen; j++) {
							packData[j + offset] = packs.get(i * 2)[j];
						}

						lengths[currentIndex++] = (byte) nextLen;
						pendingCount = 0;
						packOffset += nextLen;
						// Whatever the current group did not fit in becomes the bytes still to
						// place.
						nextLen = addlength - nextLen;
						String codeStr = convertData(hexPackSeq, currentGroup,
								lengths, packData);

						hexPacks.add(codeStr);
						hexPackSeq++;
					} else {

						// 获取当前分包Type
						currentGroup = packs.get(i * 2 + 1)[0];
						for (int j = 0; j < packData.length; j++) {
							packData[j] = packs.get(i * 2)[j + packOffset];
						}
						lengths[currentIndex++] = (byte) packData.length;
						// lengths 每个数据的长度 ，packData 一组数据
						packOffset += packData.length;
						nextLen = addlength - packOffset;
						String codeStr = convertData(hexPackSeq, currentGroup,
								lengths, packData);

						hexPacks.add(codeStr);
						hexPackSeq++;
					}

				}
				// A non-final group's leftover of fewer than 25 bytes waits as a tail for the next
				// group.
				if (nextLen > 0) {
					pendingLengths[pendingCount] = nextLen;
					pendingCount++;
				}
			} else {
				pendingLengths[pendingCount] = addlength;
				pendingCount++;
			}

		}

		for (int i = 0; i < hexPacks.size(); i++) {
			byte[] newbs = hexPacks.get(i).getBytes();
			// 重置序号
			newbs[1] = (byte) (0x40 + hexPackSeq);
			// The first CRC covers everything before the trailer. The second also covers the raw
			// first CRC, and both are then reduced to 6 bits plus 63.
			byte crc8 = calCRC8(newbs, newbs.length - 2);
			newbs[newbs.length - 2] = crc8;
			byte crc81 = calCRC8(newbs, newbs.length - 1);
			newbs[newbs.length - 2] = (byte) ((crc8 & 0x3f) + 63);
			newbs[newbs.length - 1] = (byte) ((crc81 & 0x3f) + 63);
			hexPacks.set(i, new String(newbs));

		}
		return hexPacks;

	}

	private boolean isChinese(char c) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
		// Counts ideographs, CJK symbols, half- and full-width forms and general punctuation as
		// matches.
		if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {
			return true;
		}
		return false;
	}

	public boolean isChinese(String strName) {
		char[] ch = strName.toCharArray();
		for (int i = 0; i < ch.length; i++) {
			char c = ch[i];
			if (isChinese(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the default charset uses one byte per char; an empty string gives 0 == 0, so true.
	 */
	public boolean isAssic(String strName) {
		if (strName == null)
			return false;
		return (strName.getBytes().length == strName.length());
	}

	public byte[] getBytes(String str) {
		// UTF-8 is used only when a matching character is found; otherwise the default charset is
		// used.
		if (isChinese(str)) {
			// 含中文时使用UTF-8
			if (Charset.isSupported("UTF-8")) {
				Charset cs = Charset.forName("UTF-8");
				return str.getBytes(cs);
			} else {
				return str.getBytes();
			}
		} else {
			return str.getBytes();
		}
	}
}

package com.cn.ralrivia.commonutils;

public class ByteArrayUtils {

	/**
	 * The bytes of first followed by those of second.
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		// A null array throws NullPointerException; an empty one adds nothing.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * count bytes of src, starting at begin.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] result = new byte[count];
		// Throws if begin or count is negative or begin + count runs past the end of src.
		System.arraycopy(src, begin, result, 0, count);
		return result;
	}

	/**
	 * The four bytes of value, big-endian.
	 */
	public static byte[] intToByteArray(int value) {
		// E.g. 258 gives {0, 0, 1, 2}; a negative value gives a first byte of -1.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}

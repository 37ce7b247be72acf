package com.solvador.r2client.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian conversions between numbers, strings and the bytes of the reflection protocol.
 * a, a_3 and a_5 are the short names the packet classes use for the int and short and long forms.
 */
public final class R2ClientByteUtil {

	private R2ClientByteUtil() {
	}

	/**
	 * Reads the first two bytes big-endian and ignores any bytes after them. Fewer than two bytes
	 * throw IndexOutOfBoundsException. Example: {1, 2} gives 258.
	 */
	public static short bytesToShort(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, 2).getShort();
	}

	public static int bytesToInt(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, 4).getInt();
	}

	public static long bytesToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, 8).getLong();
	}

	public static String bytesToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] shortToBytes(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	/**
	 * Example: 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static int a(byte[] bytes) {
		return bytesToInt(bytes);
	}

	public static byte[] a(int value) {
		return intToBytes(value);
	}

	public static short a_3(byte[] bytes) {
		return bytesToShort(bytes);
	}

	public static long a_5(byte[] bytes) {
		return bytesToLong(bytes);
	}
}

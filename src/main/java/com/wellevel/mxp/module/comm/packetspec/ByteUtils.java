/*
 * Static helpers that convert between byte arrays and hex text, integers and floats. The integer
 * encoders write the most significant byte first, while the decoders take an endian string: in
 * bytesToInt a null value means big, and in reorderBytes any value other than "big" reverses the
 * bytes.
 */
package com.wellevel.mxp.module.comm.packetspec;

import java.io.UnsupportedEncodingException;

public final class ByteUtils {
	private static byte[] hexDigits = {
			'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
			};
	
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first, so {0x0A, 0xFF} gives "0aff";
	 * an empty array gives an empty string, and a null encoding falls back to UTF-8.
	 */
	public static String toHex(byte[] bytes, String encoding) throws UnsupportedEncodingException {
		int length = bytes.length;
		int hexBytesLen = length * 2;		// 한 바이트당 두 개의 문자 (2 hex characters) 필요
		int h = 0;
		int unsignedByte = 0;
		byte[] hexBytes = new byte[hexBytesLen];
		for (byte byt : bytes) {
			unsignedByte = byt & 0xFF;
			hexBytes[h++] = hexDigits[unsignedByte >>> 4];
			hexBytes[h++] = hexDigits[unsignedByte & 0x0F];
		}
		if (encoding == null) {
			encoding = "UTF-8";
		}
		return new String(hexBytes, encoding);
	}
	
	private static String byteToHex(byte byt, String encoding) throws UnsupportedEncodingException {
		byte[] hexBytes = new byte[2];
		int unsignedByte = byt & 0xFF;
		hexBytes[0] = hexDigits[unsignedByte >>> 4];
		hexBytes[1] = hexDigits[unsignedByte & 0x0F];
		return new String(hexBytes, encoding);
	}
	
	/**
	 * Only a length of exactly 4 is read as four bytes; any other length reads just the first two,
	 * so a shorter array throws. A non-"big" endian reverses the order: {0x01, 0x02} is 258 big
	 * and 513 little. A four-byte value whose top byte has its high bit set comes out negative.
	 */
	public static int bytesToInt(byte[] bytes, String endian) {
		int packetsLen = bytes.length;
		int byteTemp1;
		int byteTemp2;
		int byteTemp3;
		int byteTemp4;
		int multiple;
		int num = 0;
		if (packetsLen == 4) {
			byteTemp1 = bytes[0] & 0xFF;
			byteTemp2 = bytes[1] & 0xFF;
			byteTemp3 = bytes[2] & 0xFF;
			byteTemp4 = bytes[3] & 0xFF;
			multiple = 8;
			if (endian == null) {
				endian = "big";
			}
			if ("big".equals(endian)) { // big endian
				num = (byteTemp1 << (multiple*3))
						+ (byteTemp2 << (multiple*2))
						+ (byteTemp3 << (multiple*1))
						+ byteTemp4;
			} else { // little endian
				num = (byteTemp4 << (multiple*3))
						+ (byteTemp3 << (multiple*2))
						+ (byteTemp2 << (multiple*1))
						+ byteTemp1;
			}
		} else {
			byteTemp1 = bytes[0] & 0xFF;
			byteTemp2 = bytes[1] & 0xFF;
			multiple = 8;
			if (endian == null) {
				endian = "big";
			}
			if ("big".equals(endian)) { // big endian
				num = (byteTemp1 << (multiple*1))
						+ byteTemp2;
			} else { // little endian
				num = (byteTemp2 << (multiple*1)) + byteTemp1;
			}
		}
		return num;
	}
	
	private static float bytesToFloatAt(byte[] floatBytes, int start) {
		int len = 4;
		byte[] floatData = new byte[len];
		int offset = 0;
		for (int k=start; k < start+len; k++) {
			floatData[offset++] = floatBytes[k];
		}
		int bits = 0;
		int readIndex = 0;
		// Builds the int with floatData[0] in the low 8 bits and floatData[3] in the high 8 bits;
		// the compound assignment narrows the long shift result back to int.
		for (int i=0; i<32; i+=8) { // shift
			bits |= (floatData[readIndex++] & 0xFFL) << i;
		}
		Float oFloat = Float.intBitsToFloat(bits);
		return oFloat.floatValue();
	}
	
	private static float bytesToFloat(byte[] floatBytes, String endian) {
		floatBytes = reorderBytes(floatBytes, endian);
		
		int bits = 0;
		int readIndex = 0;
		for (int i=0; i<32; i+=8) { // shift
			bits |= (floatBytes[readIndex++] & 0xFFL) << i;
		}
		Float oFloat = Float.intBitsToFloat(bits);
		return oFloat.floatValue();
	}
	
	public static byte[] reorderBytes(byte[] floatBytes, String endian) {
		int len = floatBytes.length;
		byte[] newFloatBytes = new byte[len]; 
		// A null endian also takes this reversing branch; for "big" the caller's own array is
		// returned, not a copy.
		if (!("big".equals(endian))) {
			int offset = 0;
			for (int i=0; i<len; i++) {
				newFloatBytes[offset++] = floatBytes[len - (i+1)];
			}
		} else {
			newFloatBytes = floatBytes;
		}
		return newFloatBytes;
	}
	
	public static byte[] intToBytes(int value) {
		byte[] bytes = null;
		bytes = new byte[4]; // int
		// Most significant byte first: 258 becomes {0, 0, 1, 2}.
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] = (byte) (value >> 8);
		bytes[3] = (byte) value;
		return bytes;
	}
	
	public static byte[] longToBytes(long longData) {
		byte[] bytes = null;
		bytes = new byte[8];
		bytes[0] = (byte) ((longData >>> 56) & 0xFF);
		bytes[1] = (byte) ((longData >>> 48) & 0xFF);
		bytes[2] = (byte) ((longData >>> 40) & 0xFF);
		bytes[3] = (byte) ((longData >>> 32) & 0xFF);
		bytes[4] = (byte) ((longData >>> 24) & 0xFF);
		bytes[5] = (byte) ((longData >>> 16) & 0xFF);
		bytes[6] = (byte) ((longData >>> 8) & 0xFF);
		bytes[7] = (byte) (longData & 0xFF);
		return bytes;
	}
	
	private static byte[] shortToBytes(short shortData) {
		return new byte[] {
				(byte) (shortData >> 8),
				(byte) (shortData)
				};
	}
}

/*
 * Finds splitter markers in byte buffers and cuts data around them, for frames and for single
 * named fields. A marker string beginning with "0x" is read as hex bytes; any other string uses
 * its bytes in the platform default charset. findMarker and markerLength share this conversion, so
 * positions and lengths agree. The required flag (splitterInclude) decides whether marker bytes
 * stay inside the cut. extractBetween records the bytes used in the static consumedBytes, which
 * MessageParser also writes. readField stores field bytes in MessageDataSetHandler, where later
 * fields can look up their lengths.
 */
package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.bytes.ByteCodec;
import com.wellevel.mxp.module.comm.model.Attribute;
import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.socket.search.ByteSearch;

import java.io.IOException;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SplitterParser {
	private static SplitterParser instance;
	/**
	 * Static and public, so one value is shared by every caller. It holds the byte count of the
	 * last cut and is written through setConsumedBytes.
	 */
	public static int consumedBytes = 0;
	private static int itr = 0;
	private String label;
	private String startDelimiter;
	private String endDelimiter;

	/**
	 * Synchronized on the class. Readers go to the public field directly.
	 */
	public static synchronized void setConsumedBytes(int value) {
		consumedBytes = value;
	}

	static {
		instance = new SplitterParser();
	}

	public static SplitterParser getInstance() {
		return instance;
	}

	private SplitterParser() {
		super();
	}

	/**
	 * Null input gives null. A missing splitterInclude means markers are excluded.
	 */
	public static Attribute parseSplitter(JSONObject obj) throws JSONException {
		if (obj == null) {
			return null;
		}

		String label = null;
		if (obj.has("start")) {
			label = obj.getString("start");
		}

		String type = null;
		if (obj.has("end")) {
			type = obj.getString("end");
		}

		boolean required = false;
		if (obj.has("splitterInclude")) {
			required = obj.getBoolean("splitterInclude");
		}

		Attribute retVal = new Attribute.Builder().setName(label)
				.setType(type).setRequired(required).build();
		return retVal;
	}

	/**
	 * Reads one named field starting at startOffset, puts its bytes into msgObj and stores msgObj
	 * under name. It returns the offset after the field, or -100000000 on failure. Markers bound
	 * the field when found; otherwise length is used, either as an Integer byte count or as the
	 * name of an earlier stored field whose decoded value is the count. The consumedBytes
	 * parameter shadows the static field and adds an extra skip to copy positions.
	 */
	public final int readField(String name, MessageValue msgObj,
			Attribute attribute, int consumedBytes, Object length, byte[] data,
			int startOffset) throws DataFormatException, IOException {
		MessageDataSetHandler bytesRepository = MessageDataSetHandler
				.getInstance();

		String startKey = attribute.getName();
		String endKey = attribute.getType();
		boolean required = attribute.getRequired();

		int retVal = startOffset;

		int startLen = markerLength(startKey);
		int endLen = markerLength(endKey);

		int start = findMarker(startKey, data, startOffset);
		// The end marker is searched after the start marker when one was found, otherwise from
		// startOffset.
		int end = findMarker(endKey, data, start == -1 ? startOffset : start + startLen);

		if (start == -1) {
			if (end == -1) {
				if (length == null) {

					retVal = -100000000;
				} else {

					byte[] tmp = null;
					if (length instanceof Integer) {
						int len = (Integer) length;
						// Checks that the copy fits in data before it is made.
						if (len < 0 || len > data.length - startOffset - consumedBytes) {
							return -100000000;
						}

						tmp = new byte[len];
						System.arraycopy(data, startOffset + consumedBytes, tmp,
								0, tmp.length);

						msgObj.setBytes(tmp);
						bytesRepository.put(name, msgObj);

						// The returned offset moves ahead by len only, not by consumedBytes.
						retVal = startOffset + len;
					} else {
						// A length that is not an Integer is cast to String and used as the key of
						// an earlier field.
						MessageValue tmpObj = (MessageValue) bytesRepository
								.get((String) length);
						if (tmpObj == null) {

							retVal = -100000000;
						} else {

							int readBytes = (Integer) MessageDataSetHandler
									.decode(tmpObj);
							if (readBytes == -100000000 || readBytes < 0
									|| readBytes > data.length - startOffset
											- consumedBytes) {

								retVal = -100000000;
							} else {

								tmp = new byte[readBytes];
								System.arraycopy(data, startOffset + consumedBytes,
										tmp, 0, tmp.length);

								msgObj.setBytes(tmp);
								bytesRepository.put(name, msgObj);

								retVal = startOffset + readBytes;
							}
						}
					}
				}
			} else {

				// End marker only: the next offset is just past the end marker. For example,
				// startOffset 0 with the end marker of length 1 at 6 copies 7 bytes (included) or
				// 6 (excluded), and returns 7.
				retVal = end + endLen;

				byte[] tmp = null;
				if (required) {
					int diff = (end + endLen) - startOffset;
					diff -= consumedBytes;
					tmp = new byte[diff];
					System.arraycopy(data, startOffset + consumedBytes, tmp, 0,
							tmp.length);
				} else {
					int diff = (end + 1) - startOffset;
					diff -= 1;
					diff -= consumedBytes;
					tmp = new byte[diff];
					System.arraycopy(data, startOffset + consumedBytes, tmp, 0,
							tmp.length);
				}

				msgObj.setBytes(tmp);
				bytesRepository.put(name, msgObj);

			}
		} else {
			if (end == -1) {
				if (length == null) {

					retVal = -100000000;
				} else {

					byte[] tmp = null;
					if (length instanceof Integer) {
						int len = (Integer) length;
						// When the start marker is excluded, the available room also subtracts its
						// length.
						if (len < 0 || len > data.length - start
								- consumedBytes - (required ? 0 : startLen)) {
							return -100000000;
						}

						if (required) {
							tmp = new byte[len];
							System.arraycopy(data, start + consumedBytes, tmp,
									0, tmp.length);
						} else {
							tmp = new byte[len];
							System.arraycopy(data, start + startLen + consumedBytes,
									tmp, 0, tmp.length);
						}

						msgObj.setBytes(tmp);
						bytesRepository.put(name, msgObj);

						// The next offset is start + len + startLen whether the marker is included
						// or not.
						retVal = start + len + startLen;
					} else {
						MessageValue tmpObj = (MessageValue) bytesRepository
								.get((String) length);
						if (tmpObj == null) {

							retVal = -100000000;
						} else {

							int readBytes = (Integer) MessageDataSetHandler
									.decode(tmpObj);
							if (readBytes == -100000000 || readBytes < 0
									|| readBytes > data.length - start
											- consumedBytes - (required ? 0 : startLen)) {

								retVal = -100000000;
							} else {

								if (required) {
									tmp = new byte[readBytes];
									System.arraycopy(data, start + consumedBytes,
											tmp, 0, tmp.length);
								} else {
									tmp = new byte[readBytes];
									System.arraycopy(data, start + startLen + consumedBytes,
											tmp, 0, tmp.length);
								}

								msgObj.setBytes(tmp);
								bytesRepository.put(name, msgObj);

								retVal = start + readBytes + startLen;
							}
						}
					}
				}
			} else {

				byte[] tmp = null;

				// Example: start marker at 2 and end marker at 8, each of length 1, with
				// consumedBytes 0. Included copies 7 bytes from 2, excluded copies 5 bytes from 3,
				// and both return 9.
				retVal = end + endLen;

				if (required) {
					int diff = (end + endLen) - start;
					diff -= consumedBytes;
					tmp = new byte[diff];
					System.arraycopy(data, start + consumedBytes, tmp, 0,
							tmp.length);
				} else {
					int diff = end - start;
					diff -= startLen;
					diff -= consumedBytes;
					tmp = new byte[diff];
					System.arraycopy(data, (start + startLen) + consumedBytes, tmp, 0,
							tmp.length);
				}

				msgObj.setBytes(tmp);
				bytesRepository.put(name, msgObj);
			}
		}

		return retVal;
	}

	/**
	 * A null key gives -1, and so does a marker not found from startOffset.
	 */
	public static int findMarker(String key, byte[] data, int startOffset) {
		int retVal = -1;

		if (key == null) {

		} else {
			if (key.startsWith("0x")) {
				String value = key.substring(2);
				byte[] _key = ByteCodec.hexToBytes(value);
				retVal = ByteSearch.indexOfBytes(data, _key, startOffset);
			} else {
				byte[] _key = key.getBytes();
				retVal = ByteSearch.indexOfBytes(data, _key, startOffset);
			}
		}

		return retVal;
	}

	/**
	 * A null key gives 0, so callers can add it without checking whether the marker exists.
	 */
	public static int markerLength(String key) {
		int retVal = 0;

		if (key == null) {

		} else {
			if (key.startsWith("0x")) {
				String value = key.substring(2);
				byte[] _key = ByteCodec.hexToBytes(value);
				retVal = _key.length;
			} else {
				byte[] _key = key.getBytes();
				retVal = _key.length;
			}
		}

		return retVal;
	}

	/**
	 * Cuts from the first start marker to the next end marker after it. If neither is set, or if
	 * no cut is made, it returns null and leaves consumedBytes unchanged.
	 */
	public final byte[] extractBetween(Attribute attribute, byte[] data) {
		if (attribute == null) {
			return null;
		}

		String startKey = attribute.getName();
		String endKey = attribute.getType();
		boolean required = attribute.getRequired();
		if (startKey == null && endKey == null) {
			return null;
		}

		int startLen = markerLength(startKey);
		int endLen = markerLength(endKey);

		int start = findMarker(startKey, data, 0);
		int end = findMarker(endKey, data, start == -1 ? start : start + startLen);

		byte[] tmp = null;

		// Start marker missing but end marker found: takes the bytes before the end marker, or
		// through it when included. Consumed always runs through the end marker.
		if (start == -1) {
			if (end == -1) {

			} else {

				if (required) {
					tmp = new byte[end + endLen];
					System.arraycopy(data, 0, tmp, 0, tmp.length);

					setConsumedBytes(tmp.length);
				} else {
					tmp = new byte[end];
					System.arraycopy(data, 0, tmp, 0, tmp.length);

					setConsumedBytes(end + endLen);
				}
			}
		} else {
			if (end == -1) {

			} else {

				// Example: "<" at 3 and ">" at 8. Included copies 6 bytes from 3, excluded copies
				// 4 bytes from 4, and both set consumed to 9.
				if (required) {
					tmp = new byte[end - start + endLen];
					System.arraycopy(data, start, tmp, 0, tmp.length);

					setConsumedBytes(tmp.length + start);
				} else {
					tmp = new byte[end - start - startLen];
					System.arraycopy(data, start + startLen, tmp, 0,
							tmp.length);
					setConsumedBytes(tmp.length + start + startLen + endLen);
				}
			}
		}

		return tmp;
	}

	/**
	 * Searches from byte 0 and gives -1 for a null attribute, a null start marker or no match.
	 */
	public final int findStart(Attribute attribute, byte[] data) {
		int retVal = -1;

		if (attribute == null) {
			return retVal;
		}

		String startKey = attribute.getName();
		int start = findMarker(startKey, data, 0);
		if (start == -1) {
			return -1;
		} else {
			return start;
		}
	}

	/**
	 * Gives -1 for a null attribute, a null end marker or no match at or after startOffset.
	 */
	public final int findEnd(Attribute attribute, byte[] data, int startOffset) {
		int retVal = -1;

		if (attribute == null) {
			return retVal;
		}

		String endKey = attribute.getType();
		int end = findMarker(endKey, data, startOffset);
		if (end == -1) {

			return -1;
		} else {

			return end;
		}
	}

	private static byte[] sliceBytes(int startIndex, int endIndex,
			byte[] buffer, boolean required, int headLength, int tailLength) {
		byte[] tmp = null;

		if (startIndex == -1) {
			if (endIndex == -1) {
			} else {
				if (required) {
					tmp = new byte[endIndex + tailLength];
					System.arraycopy(buffer, 0, tmp, 0, tmp.length);

					setConsumedBytes(tmp.length);
				} else {
					tmp = new byte[endIndex];
					System.arraycopy(buffer, 0, tmp, 0, tmp.length);

					setConsumedBytes(endIndex + tailLength);
				}
			}
		} else {
			if (endIndex == -1) {

			} else {
				if (required) {
					tmp = new byte[endIndex - startIndex + tailLength
							+ headLength];
					System.arraycopy(buffer, startIndex, tmp, 0, tmp.length);

					setConsumedBytes(tmp.length + startIndex);
				} else {
					tmp = new byte[endIndex - startIndex - tailLength];
					System.arraycopy(buffer, startIndex + headLength, tmp, 0,
							tmp.length);

					setConsumedBytes(tmp.length + startIndex + headLength
							+ tailLength);
				}
			}
		}

		return tmp;
	}
}

/*
 * Turns a JSON layout into a Query and uses that Query to cut one frame out of a byte buffer.
 * parseLayout reads optional keys: a splitter (start and end markers), a fixed length, a
 * length-prefix field, header fields and a condition. extract then picks one path in a fixed
 * order: header fields first, then the length prefix, then a splitter with no fixed length, then a
 * positive fixed length. Markers are found through SplitterParser. Header fields are read through
 * FieldCodec and prefixes are decoded by MessageDataSetHandler. Paths that return a frame record
 * how many bytes it used in the static SplitterParser.consumedBytes, either directly or through
 * extractBetween, so the caller can read that value after each call.
 */
package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.model.Attribute;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Expression;
import com.wellevel.mxp.module.comm.model.Query;
import com.wellevel.mxp.module.comm.packetspec.ByteUtils;
import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.socket.search.ByteSearch;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser Class
 */
public final class MessageParser {

	/**
	 * Created once in the static initializer, so getInstance never returns null and every caller
	 * shares the same sub-parser references.
	 */
	private static MessageParser instance;

	private String charsetName;
	private String encodingName;
	private String startMarker;
	private String endMarker;

	/**
	 * Each sub-parser is its own class's singleton and is fetched once in the constructor.
	 */
	private FieldCodec fieldParser;
	private SplitterParser splitterParser;
	private ConditionEvaluator conditionParser;
	private String label;

	static {
		instance = new MessageParser();
	}

	private MessageParser() {
		super();
		this.splitterParser = SplitterParser.getInstance();
		this.conditionParser = ConditionEvaluator.getInstance();
		this.fieldParser = FieldCodec.getInstance();
	}

	public static MessageParser getInstance() {
		return instance;
	}

	private SplitterParser getSplitterParser() {
		return this.splitterParser;
	}

	private ConditionEvaluator getConditionParser() {
		return this.conditionParser;

	}

	private FieldCodec getFieldParser() {
		return this.fieldParser;
	}

	/**
	 * Parse layout json object
	 */
	public final Query parseLayout(final JSONObject json) throws JSONException {
		// A null layout gives null, not an empty Query. Every key is optional, and an absent key
		// leaves its part null (or -1 for the fixed length).
		if (json == null) {
			return null;
		}

		ArrayList<BinaryField> elements = new ArrayList<BinaryField>();

		// The splitter's JSON keys start, end and splitterInclude become the Attribute's name,
		// type and required flag.
		Attribute attribute = null;
		if (json.has("splitter")) {
			attribute = SplitterParser.parseSplitter(json
					.getJSONObject("splitter"));
		}

		// -1 means no fixed length. extract only slices by length when the value is above 0, so 0
		// gives no frame unless other parts are set.
		int length = -1;
		if (json.has("fixedLength")) {
			length = json.getInt("fixedLength");
		}

		BinaryField element = null;
		// The length prefix is a single field, stored as the Query's element, and is separate from
		// the header list.
		if (json.has("lengthPrefix")) {
			JSONObject object = json.getJSONObject("lengthPrefix");
			element = this.fieldParser.parseField(object);
		}

		if (json.has("header")) {
			JSONArray array = json.getJSONArray("header");
			int count = array.length();
			for (int index = 0; index < count; index++) {
				JSONObject object = array.getJSONObject(index);
				// Header fields that FieldCodec turns into null are dropped, so the list keeps the
				// JSON order minus those entries.
				BinaryField headerField = this.fieldParser.parseField(object);
				if (headerField != null) {
					elements.add(headerField);
				}
			}
		}

		Expression expression = null;
		if (json.has("condition")) {
			expression = ConditionEvaluator.parseExpression(json
					.getJSONObject("condition"));
		}

		// The fixed length travels as the Query index and is read back by extract through
		// getIndex.
		Query model = new Query.Builder().setAttribute(attribute)
				.setIndex(length).setElement(element).setElements(elements)
				.setExpression(expression).build();
		return model;
	}

	/**
	 * Extract data
	 */
	public final byte[] extract(final Query model, final byte[] data)
			throws DataFormatException, IOException {
		// Path order is header fields, then length prefix, then splitter only, then positive fixed
		// length; a Query matching none of them returns null at the end.
		int dataLength = model.getIndex();
		ArrayList<BinaryField> elements = model.getElements();
		BinaryField element = model.getElement();
		Attribute attribute = model.getAttribute();

		// With no splitter, no prefix and no fixed length there is nothing to bound a frame.
		if (attribute == null && dataLength < 0 && element == null) {
			return null;
		}

		// Header path: FieldCodec.extractField reads the fields in order, and each call returns
		// the cursor just after its field. Which markers exist decides how the frame is bounded
		// around that cursor.
		if (elements != null && elements.size() > 0) {
			// A splitter with neither marker set falls through to the plain header read below.
			if (attribute != null && (attribute.getName() != null
					|| attribute.getType() != null)) {
				if (attribute != null && attribute.getName() != null
						&& attribute.getType() != null) {
					// Both markers are set, so the frame is accepted only if the end marker starts
					// exactly where the last header field ends.
					int startIndex = this.splitterParser.findStart(attribute,
							data);
					if (startIndex == -1) {
						return null;
					}
					// When splitterInclude is false, fields are read after the start marker. For
					// example, "STX" found at 4 makes startIndex 7.
					if (!attribute.getRequired()) {
						startIndex += SplitterParser.markerLength(attribute
								.getName());
					}

					int cursor = 0;
					if (data != null) {
						if (startIndex != -1) {
							cursor = startIndex;
						}

						for (BinaryField field : elements) {
							cursor = this.fieldParser.extractField(field, data,
									cursor);

							// -100000000 marks a failed field read
							if (cursor == -100000000) {
								return null;
							}
						}
					}

					// The end marker is searched from the cursor, so an earlier copy of the marker
					// inside the header cannot match.
					int endIndex = this.splitterParser.findEnd(attribute, data,
							cursor);

					// Example: start marker of length 1 at 0 (excluded) gives startIndex 1. If the
					// fields end at cursor 9 and the end marker is at 9, bytes 1..8 are returned
					// and consumed is 9 plus the end marker length.
					if (endIndex == cursor) {

						byte[] returnData = new byte[endIndex - startIndex];
						System.arraycopy(data, startIndex, returnData, 0,
								returnData.length);
						SplitterParser.setConsumedBytes(endIndex
								+ SplitterParser.markerLength(attribute
										.getType()));
						return returnData;

					} else {
						// FieldCodec.clearCacheEntries is given the header fields before null is
						// returned for a rejected frame.
						FieldCodec.clearCacheEntries(elements);
						return null;
					}

				} else if (attribute != null && attribute.getName() != null
						&& attribute.getType() == null) {
					// Start marker only: unlike the both-markers case, a missing start marker (-1)
					// is not rejected, and reading then starts at 0.
					int startIndex = this.splitterParser.findStart(attribute,
							data);
					int cursor = 0;
					if (data != null) {
						if (startIndex != -1) {
							cursor = startIndex;
						}

						for (BinaryField field : elements) {
							cursor = this.fieldParser.extractField(field, data,
									cursor);

							if (cursor == -100000000) {
								return null;
							}
						}
					}

					// The frame holds cursor - startIndex - 1 bytes. For example, start 2 and
					// cursor 12 copy 9 bytes from index 2, and consumed becomes 9, which does not
					// count bytes before startIndex.
					if (cursor > 0 && cursor > startIndex) {

						byte[] returnData = new byte[cursor - startIndex - 1];
						System.arraycopy(data, startIndex, returnData, 0, cursor
								- startIndex - 1);
						SplitterParser.setConsumedBytes(cursor - startIndex - 1);
						return returnData;

					} else {
						FieldCodec.clearCacheEntries(elements);
						return null;
					}

				} else if (attribute != null && attribute.getName() == null
						&& attribute.getType() != null) {
					// End marker only: fields are read from byte 0, and the end marker must start
					// at the final cursor.
					int cursor = 0;
					if (data != null) {

						for (BinaryField field : elements) {
							cursor = this.fieldParser.extractField(field, data,
									cursor);

							if (cursor == -100000000) {
								return null;
							}
						}
					}
					
					int endIndex = this.splitterParser.findEnd(attribute, data,
							cursor);

					if (endIndex == cursor) {

						// Example: cursor 10 with the end marker at 10 copies 9 bytes from index
						// 0, and consumed is 10 plus the end marker length.
						byte[] returnData = new byte[endIndex - 0 - 1];
						System.arraycopy(data, 0, returnData, 0, returnData.length);
						SplitterParser.setConsumedBytes(endIndex
								+ SplitterParser.markerLength(attribute
										.getType()));
						return returnData;

					} else {
						FieldCodec.clearCacheEntries(elements);
						return null;
					}

				} else {
					return null;
				}

			} else {
				// No usable markers: the frame is the first cursor - 1 bytes. A cursor of 0, as
				// with null data, clears the fields and returns null.
				int cursor = 0;
				if (data != null) {

					for (BinaryField field : elements) {
						cursor = this.fieldParser.extractField(field, data,
								cursor);

						if (cursor == -100000000) {
							return null;
						}
					}
				}

				if (cursor > 0) {

					byte[] returnData = new byte[cursor - 1];
					System.arraycopy(data, 0, returnData, 0, cursor - 1);
					SplitterParser.setConsumedBytes(cursor - 1);
					return returnData;

				} else {
					FieldCodec.clearCacheEntries(elements);
					return null;
				}
			}
		} else if (element != null) {
			// Length-prefix path with both markers: the frame is the span between the markers from
			// extractBetween. It is kept only when its length equals the decoded prefix.
			if (attribute != null && attribute.getName() != null
					&& attribute.getType() != null) {
				// The prefix field's value is the prefix size in bytes, and its offset counts from
				// the start of data, not from the start marker. A non-Integer value keeps -1 and
				// ends in null.
				int depth = -1;
				byte[] retVal = this.splitterParser.extractBetween(attribute,
						data);
			
				int offset = element.getOffset();
				Object valueObj = element.getValue();
				String type = element.getType();
				String byteOrder = element.getByteOrder();
				if (valueObj instanceof Integer) {
					depth = (Integer) valueObj;
				}

				if (depth < 0) {
					return null;
				}

				byte[] lenBuff = new byte[depth];
				System.arraycopy(data, offset, lenBuff, 0, depth);

				MessageValue msgObj = new MessageValue(lenBuff, null,
						byteOrder, type);
				// The prefix bytes are decoded with the field's byte order and type, and only an
				// Integer result is compared.
				Object decObj = MessageDataSetHandler.getInstance().decode(
						msgObj);

				boolean ret = false;
				if (decObj instanceof Integer) {
					if (retVal.length == ((Integer) decObj).intValue()) {
						ret = true;
					}
				} 

				if (ret) {
					return retVal;
				} else {
					return null;
				}
			} else {
				// Without both markers, the decoded prefix is the total frame length counted from
				// byte 0. For example, a prefix decoding to 20 returns data[0..19] and marks 20
				// consumed, provided data holds at least 20 bytes.
				int depth = -1;
				int offset = element.getOffset();
				Object valueObj = element.getValue();
				String type = element.getType();
				String byteOrder = element.getByteOrder();
				if (valueObj instanceof Integer) {
					depth = (Integer) valueObj;
				}

				if (depth < 0) {
					return null;
				}

				byte[] lenBuff = new byte[depth];
				System.arraycopy(data, offset, lenBuff, 0, depth);

				MessageValue msgObj = new MessageValue(lenBuff, null,
						byteOrder, type);
				Object decObj = MessageDataSetHandler.getInstance().decode(
						msgObj);

				boolean ret = false;
				// A result that is not an Integer leaves this block and ends in the final null.
				if (decObj instanceof Integer) {
					if (((Integer) decObj).intValue() >= 0
							&& data.length >= ((Integer) decObj).intValue()) {
						ret = true;
					}

					if (ret) {
						byte[] returnData = new byte[((Integer) decObj)
								.intValue()];
						System.arraycopy(data, 0, returnData, 0,
								returnData.length);
						SplitterParser.setConsumedBytes(((Integer) decObj).intValue());
						return returnData;
					} else {
						return null;
					}
				}
			}

		} else if (dataLength < 0 && attribute != null
				&& attribute.getName() != null && attribute.getType() != null) {

			// Both markers and no fixed length: the cut and the consumed count are left entirely
			// to extractBetween.
			return this.splitterParser.extractBetween(attribute, data);
		} else if (dataLength > 0) {

			// Positive fixed length: exactly dataLength bytes are taken, placed according to
			// whichever markers are set.
			byte[] retVal = null;
			if (attribute != null && (attribute.getName() != null
					|| attribute.getType() != null)) {
				if (attribute.getName() != null && attribute.getType() != null) {
					int startIndex = this.splitterParser.findStart(attribute,
							data);
					int offset = 0;
					int end = offset;
					// Markers excluded: the slice starts after the start marker, and the end
					// marker must follow it directly. For example, "<" at 0 with length 4 takes
					// bytes 1..4, needs ">" at 5, and marks 6 consumed.
					if (!attribute.getRequired()) {
						end = startIndex;
						end += SplitterParser.markerLength(attribute.getName());
						retVal = copyRange(end, dataLength, data);

						int endIndex = this.splitterParser.findEnd(attribute, data,
								end + retVal.length);
						if (endIndex != end + retVal.length) {
							return null;
						}
						end += SplitterParser.markerLength(attribute.getType());
						end += retVal.length;
						SplitterParser.setConsumedBytes(end);
					} else {
						// Markers included: the slice starts at the start marker and must end with
						// the end marker. The end marker's position inside the slice plus its
						// length must equal dataLength.
						end = startIndex;

						retVal = copyRange(end, dataLength, data);

						int endIndex = this.splitterParser.findEnd(attribute, retVal,
								offset);

						endIndex += SplitterParser.markerLength(attribute
								.getType());
						if (endIndex != retVal.length) {
							return null;
						}
						SplitterParser.setConsumedBytes(end + retVal.length);
					}
				} else if (attribute.getName() == null
						&& attribute.getType() != null) {
					int endIndex = 0;
					{
						// End marker only: the slice is the dataLength bytes just before the end
						// marker (excluded) or ending with it (included). Too little data before
						// it returns null.
						endIndex = this.splitterParser.findEnd(attribute, data,
								0);
						if (endIndex != -1) {

							if (!attribute.getRequired()) {
								// Example: end marker at 10 with length 4 takes bytes 6..9 and
								// marks 4 plus the end marker length as consumed.
								int end = endIndex;
								end -= dataLength;
								if (end < 0) {
									return null;
								}

								retVal = copyRange(end, dataLength, data);

								SplitterParser.setConsumedBytes(retVal.length
										+ SplitterParser.markerLength(attribute
												.getType()));

							} else {
								// Example: end marker of length 1 at 10 with length 4 takes bytes
								// 7..10, which include the marker, and marks 4 consumed.
								int end = endIndex;
								end += SplitterParser.markerLength(attribute
										.getType());
								end -= dataLength;
								if (end < 0) {
									return null;
								}
								retVal = copyRange(end, dataLength, data);

								SplitterParser.setConsumedBytes(retVal.length);

							}
						} else {
							return null;
						}
					}
				} else if (attribute.getName() != null
						&& attribute.getType() == null) {
					// Start marker only: consumed counts the slice, plus the marker when it is
					// excluded, but never bytes before the marker.
					int startIndex = this.splitterParser.findStart(attribute,
							data);
					int end;
					if (!attribute.getRequired()) {
						end = startIndex;
						end += SplitterParser.markerLength(attribute.getName());
						retVal = copyRange(end, dataLength, data);
						SplitterParser.setConsumedBytes(retVal.length
								+ SplitterParser.markerLength(attribute
										.getName()));
					} else {
						end = startIndex;
						retVal = copyRange(end, dataLength, data);
						SplitterParser.setConsumedBytes(retVal.length);
					}
				} else {
					return null;
				}

				return retVal;
			} else {
				// No markers: the first dataLength bytes.
				retVal = copyRange(0, dataLength, data);
				SplitterParser.setConsumedBytes(retVal.length);
				return retVal;

			}

		}

		return null;
	}

	/**
	 * A range past the end of provided makes System.arraycopy throw IndexOutOfBoundsException,
	 * which extract does not catch.
	 */
	private static byte[] copyRange(final int start, final int dataLength,
			byte[] provided) {
		byte[] buffer = new byte[dataLength];
		System.arraycopy(provided, start, buffer, 0, dataLength);
		return buffer;
	}

	private JSONArray decodeFields(ArrayList<BinaryField> fields, byte[] data)
			throws JSONException, UnsupportedEncodingException {
		JSONArray jarray = new JSONArray();

		for (BinaryField field : fields) {
			String charsetName = field.getCharset();
			String encodingName = field.getByteOrder();
			String label = field.getLabel();
			Object length = field.getValue();
			String type = field.getType();
			Attribute attribute = field.getAttribute();

			if (type == null) {
				continue;
			}

			if (attribute == null) {
				continue;
			}

			String startMarker = attribute.getName();
			String endMarker = attribute.getType();
			boolean required = attribute.getRequired();
			if (startMarker == null && endMarker == null) {
				continue;
			}

			int startIndex = -1;
			int endIndex = -1;

			if (startMarker != null) {
				if (startMarker.startsWith("0x")) {
					int value = Integer.parseInt(startMarker.substring(2), 16);
					for (int i = 0; i < data.length; i++) {
						if (data[i] == value) {
							startIndex = i;
							break;
						}
					}
				} else {
					startIndex = (int) ByteSearch.indexOfByte(data,
							(byte) startMarker.getBytes()[0], 0);
				}

				if (endMarker.startsWith("0x")) {
					int value = Integer.parseInt(endMarker.substring(2), 16);
					for (int i = 0; i < data.length; i++) {
						if (data[i] == value) {
							endIndex = i;
							break;
						}
					}
				} else {
					endIndex = (int) ByteSearch.indexOfByte(data,
							(byte) endMarker.getBytes()[0], 0);
				}

			}

			byte[] tmp = null;

			if (startIndex == -1) {
				if (endIndex == -1) {
				} else {
					if (required) {
						tmp = new byte[endIndex + 1];
						System.arraycopy(data, 0, tmp, 0, tmp.length);
					} else {
						tmp = new byte[endIndex];
						System.arraycopy(data, 0, tmp, 0, tmp.length);
					}
				}
			} else {
				if (endIndex == -1) {

					if (required) {
						if (length instanceof Integer) {
							if (((Integer) length).intValue() <= 0)
								;
							else {
								tmp = new byte[((Integer) length).intValue()];
								System.arraycopy(data, startIndex, tmp, 0,
										tmp.length);
							}
						}
					} else {
						if (length instanceof Integer) {
							if (((Integer) length).intValue() <= 0)
								;
							else {
								tmp = new byte[((Integer) length).intValue()];
								System.arraycopy(data, startIndex, tmp, 0,
										tmp.length);
							}
						}
					}
				} else {
					tmp = new byte[endIndex - startIndex + 1];
					System.arraycopy(data, startIndex, tmp, 0, tmp.length);
				}

			}

			if (tmp == null) {
				continue;
			}

			if (type.equals("int")) {
				int value = ByteUtils.bytesToInt(tmp, encodingName);

				JSONObject jobj = new JSONObject();
				jobj.put("key", label);// key
				jobj.put("value", value);// value
				jobj.put("type", "int");// type

				jarray.put(jobj);
			} else if (type.equals("byte[]")) {

				if (charsetName == null) {
					charsetName = "UTF-8";
				}

				String value = "UTF-8".equals(charsetName) ? new String(tmp,
						"UTF-8") : new String(tmp, "ASCII");

				JSONObject jobj = new JSONObject();
				jobj.put("key", label);// key
				jobj.put("value", value);// value
				jobj.put("type", "string");// type

				jarray.put(jobj);
			} else if (type.equals("hexString")) {
				if (charsetName == null) {
					charsetName = "UTF-8";
				}

				String value = "UTF-8".equals(charsetName) ? ByteUtils.toHex(
						tmp, "UTF-8") : ByteUtils.toHex(tmp, "ASCII");

				JSONObject jobj = new JSONObject();
				jobj.put("key", label);// key
				jobj.put("value", value);// value
				jobj.put("type", "string");// type

				jarray.put(jobj);
			}
		}

		return jarray;

	}

	/**
	 * Slice data
	 */
	private static byte[] sliceBytes(int startIndex, int endIndex,
			byte[] data, boolean required, Object length) {
		byte[] tmp;

		if (startIndex == -1) {
			if (endIndex == -1) {
				return null;
			} else {
				if (required) {
					tmp = new byte[endIndex + 1];
					System.arraycopy(data, 0, tmp, 0, tmp.length);
				} else {
					tmp = new byte[endIndex];
					System.arraycopy(data, 0, tmp, 0, tmp.length);
				}
			}
		} else {
			if (endIndex == -1) {

				if (required) {
					if (length instanceof Integer) {
						if (((Integer) length).intValue() <= 0) {
							return null;
						} 

						tmp = new byte[((Integer) length).intValue()];
						System.arraycopy(data, startIndex, tmp, 0, tmp.length);
					} else {
						return null;
					}
				} else {
					if (length instanceof Integer) {
						if (((Integer) length).intValue() <= 0) {
							return null;
						}

						tmp = new byte[((Integer) length).intValue()];
						System.arraycopy(data, startIndex, tmp, 0, tmp.length);
					} else {
						return null;
					}
				}
			} else {
				tmp = new byte[endIndex - startIndex + 1];
				System.arraycopy(data, startIndex, tmp, 0, tmp.length);
			}
		}

		return tmp;

	}

}

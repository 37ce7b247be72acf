package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Expression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses and decodes binary field descriptors used by the internal message parsers.
 */
public final class FieldCodec {

	/** Splitter parser helpers. */
	private SplitterParser splitter;
	/** Operation handler. */
	private OperationHandler cipher;
	/**
	 * The instance is built when the class loads, so the SplitterParser and OperationHandler
	 * singletons are obtained at that point.
	 */
	private static FieldCodec INSTANCE = new FieldCodec();

	/**
	 * Restricts instantiation to the singleton holder.
	 */
	private FieldCodec() {
		splitter = SplitterParser.getInstance();
		cipher = OperationHandler.getInstance();
	}

	/**
	 * Returns the shared field codec instance.
	 *
	 * @return field codec instance
	 */
	public static FieldCodec getInstance() {
		return INSTANCE;
	}

	/** Unused metadata fields. */
	private String name;
	private String type;
	private String operation;
	private String fieldSet;
	private String bytes;
	private String lenType;
	private String value;
	private String code;
	private String order;
	private String field;
	private String time;
	private String key;
	private String label;

	/**
	 * Parses a {@link JSONObject} that contains field information into a {@link BinaryField} instance.
	 *
	 * @param message {@link JSONObject} containing the serialized field information
	 * @return field information parsed from the JSONObject
	 * @throws JSONException if required metadata is missing or malformed
	 */
	public final BinaryField parseField(JSONObject message) throws JSONException {
		// A null descriptor yields a null field rather than an exception.
		if (message == null) {
			return null;
		}

		com.wellevel.mxp.module.comm.model.Attribute value = null;
		int startIdx = 0;
		ArrayList<BinaryField> subMsgs = null;
		String name = null;
		com.wellevel.mxp.module.comm.model.ExpressionPair range = null;
		Expression condition = null;
		Expression operation = null;
		Object lengthField = null;
		Object fallback = null;
		String key = null;

		// field Data informations
		if (message.has("data")) {
			JSONObject msgInfo = message.getJSONObject("data");

			if (msgInfo.has("reference")) {
				name = msgInfo.getString("reference");
			}
			if (msgInfo.has("length")) {
				lengthField = msgInfo.get("length");
			}
			if (msgInfo.has("splitter")) {
				value = SplitterParser.parseSplitter(msgInfo.getJSONObject("splitter"));
			}
			if (msgInfo.has("startIndex")) {
				startIdx = msgInfo.getInt("startIndex");
			}
			// Each sub-message is parsed by a recursive call, so the nesting depth of the JSON
			// sets the recursion depth. An empty array leaves subMsgs null, not an empty list.
			if (msgInfo.has("subMessage")) {
				JSONArray subMessages = msgInfo.getJSONArray("subMessage");
				int subMessageSize = subMessages.length();
				int k = 0;
				if (subMessageSize > 0) {
					subMsgs = new ArrayList<BinaryField>();
				}
				for (; k < subMessageSize; k++) {
					subMsgs.add(parseField(subMessages.getJSONObject(k)));
				}
			}
			if (msgInfo.has("repeat")) {
				fallback = msgInfo.get("repeat");
			}
		}

		// field type informations
		String type = "byteArray";
		String charset = "UTF-8";
		String byteOrder = "big";
		if (message.has("type")) {
			JSONObject msgInfo = message.getJSONObject("type");
			if (msgInfo.has("messageType")) {
				type = msgInfo.getString("messageType");
			}
			if (msgInfo.has("encoding")) {
				charset = msgInfo.getString("encoding");
			}
			if (msgInfo.has("endian")) {
				byteOrder = msgInfo.getString("endian");
			}
		}

		// field operation informations
		if (message.has("operation")) {
			JSONObject operationObj = message.getJSONObject("operation");
			if (operationObj != null) {
				if (operationObj.has("command")) {
					operation = ConditionEvaluator.parseExpression(operationObj.getJSONObject("command"));
				}
				if (operationObj.has("condition")) {
					condition = ConditionEvaluator.parseExpression(operationObj.getJSONObject("condition"));
				}
				// The pair is built whenever "operation" is present, even if both members are
				// null. Without "operation" the range stays null, and decodeField then returns
				// null for this field.
				range = new com.wellevel.mxp.module.comm.model.ExpressionPair.Builder().setFirst(operation).setSecond(condition).build();
			}
		}

		// field label informations
		if (message.has("key")) {
			key = message.getString("key");
		}
		// JSON keys map to builder slots as follows: "reference" to name, "length" to value,
		// "splitter" to attribute, "repeat" to fallback, "startIndex" to offset and "key" to
		// label.
		return new BinaryField.Builder().setName(name).setType(type).setValue(lengthField).setAttribute(value)
				.setCharset(charset).setByteOrder(byteOrder).setRange(range).setLabel(key).setFallback(fallback)
				.setChildren(subMsgs).setOffset(startIdx).build();
	}

	/**
	 * Remove all dataset information added by the ArrayList of BinaryField instances.
	 *
	 * @param fields ArrayList of field information that needs to be removed
	 */
	public static void clearCacheEntries(ArrayList<BinaryField> fields) {
		// Only the listed fields are visited; their children are not. A null list throws
		// NullPointerException.
		for (BinaryField field : fields) {
			String key = field.getLabel();
			if (key != null) {
				MessageDataSetHandler.getInstance().remove(key);
			}
		}
	}

	private static boolean fitsWithin(byte[] data, int start, int length) {
		// The bound is checked as length <= data.length - start rather than start + length <=
		// data.length, so a huge length cannot overflow into a negative sum. For example, start 10
		// with Integer.MAX_VALUE passes the naive sum but fails here.
		return data != null && start >= 0 && length >= 0 && start <= data.length && length <= data.length - start;
	}

	/**
	 * Extracts a field's bytes from the received data and registers them in the message data set.
	 *
	 * @param field          field information describing how to decode
	 * @param data           decoded byte array from the received packet
	 * @param dataStartPoint start point to decode the received byte array
	 * @return a point where the decoded block ends
	 * @throws DataFormatException if decoding fails due to an invalid data format
	 * @throws IOException         if reading from the byte array fails
	 */
	public final int extractField(BinaryField field, byte[] data, int dataStartPoint)
			throws DataFormatException, IOException {
		MessageDataSetHandler dataSetHandler = MessageDataSetHandler.getInstance();
		// A decoded length equal to this sentinel is also treated as a failure.
		final int RESULT_ERROR = -100000000;

		int option = field.getOffset();
		Object length = field.getValue();
		com.wellevel.mxp.module.comm.model.Attribute splitterInfo = field.getAttribute();
		String charset = field.getCharset();
		String byteOrder = field.getByteOrder();
		String type = field.getType();
		String key = field.getLabel();
		MessageValue messageValue = new MessageValue();
		messageValue.setCharset(charset);
		messageValue.setByteOrder(byteOrder);
		messageValue.setType(type);

		// Handle field that has splitter information or that doesn't need length declared
		if (splitterInfo != null) {
			MessageDataSetHandler handler = MessageDataSetHandler.getInstance();
			String startToken = splitterInfo.getName();
			String endToken = splitterInfo.getType();
			boolean shouldInclude = splitterInfo.getRequired();

			// Both markers are searched from dataStartPoint. The four outcomes (both found, start
			// only, end only, neither) are handled separately below.
			int tokenStart = SplitterParser.findMarker(startToken, data, dataStartPoint);
			int tokenEnd = SplitterParser.findMarker(endToken, data, dataStartPoint);
			if (tokenStart == -1 || tokenEnd == -1) {
				if (tokenStart != -1 && tokenEnd == -1) {
					if (length != null) {
						byte[] byteData;
						int resultLength;
						if (length instanceof Integer) {
							int intLength = (int) length;
							resultLength = intLength;
							// With the marker excluded, the field begins one byte after it, plus
							// the offset. For example, tokenStart 4, option 0 and length 3 copy
							// bytes 5 to 7 and return 8.
							if (!fitsWithin(data, tokenStart + (shouldInclude ? 0 : 1) + option, intLength)) {
								return RESULT_ERROR;
							}
							if (shouldInclude) {
								byteData = new byte[intLength];
								System.arraycopy(data, tokenStart + option, byteData, 0, intLength);
							} else {
								byteData = new byte[intLength];
								System.arraycopy(data, tokenStart + 1 + option, byteData, 0, intLength);
							}
							messageValue.setBytes(byteData);
							handler.put(key, messageValue);
						} else {
							// A String length is the key of a value decoded earlier, whose decoded
							// number gives the byte count. The length must be an Integer or a
							// String; if that key is missing, the call fails.
							MessageValue valueBefore = (MessageValue) handler.get((String) length);
							if (valueBefore != null) {
								resultLength = (int) MessageDataSetHandler.decode(valueBefore);
								if (resultLength != RESULT_ERROR
										&& fitsWithin(data, tokenStart + (shouldInclude ? 0 : 1) + option, resultLength)) {
									if (shouldInclude) {
										byteData = new byte[resultLength];
										System.arraycopy(data, tokenStart + option, byteData, 0, resultLength);
									} else {
										byteData = new byte[resultLength];
										System.arraycopy(data, tokenStart + 1 + option, byteData, 0, resultLength);
									}
									messageValue.setBytes(byteData);
									handler.put(key, messageValue);
								} else {
									return RESULT_ERROR;
								}
							} else {
								return RESULT_ERROR;
							}
						}
						return tokenStart + resultLength + 1;
					} else {
						return RESULT_ERROR;
					}
				} else if (tokenStart == -1 && tokenEnd != -1) {
					// Only the end marker was found, so the field runs from dataStartPoint +
					// option through the marker. For example, dataStartPoint 2, option 0 and
					// tokenEnd 6 give 5 bytes (2 to 6), or 4 bytes (2 to 5) when the marker is
					// excluded. The next start is 7.
					int nextStartPoint = tokenEnd + 1;
					int actualLength = nextStartPoint - option - dataStartPoint;
					byte[] byteData;
					if (shouldInclude) {
						byteData = new byte[actualLength];
						System.arraycopy(data, option + dataStartPoint, byteData, 0, actualLength);
					} else {
						byteData = new byte[actualLength - 1];
						System.arraycopy(data, option + dataStartPoint, byteData, 0, actualLength - 1);
					}
					messageValue.setBytes(byteData);
					handler.put(key, messageValue);
					return nextStartPoint;
				} else {
					// With neither marker found, the field is cut by length from the current
					// position, as in the non-splitter path.
					if (length != null) {
						byte[] byteData;
						int resultLength;
						if (length instanceof Integer) {
							int intLength = (int) length;
							resultLength = intLength;
							if (!fitsWithin(data, option + dataStartPoint, intLength)) {
								return RESULT_ERROR;
							}
							byteData = new byte[intLength];
							System.arraycopy(data, option + dataStartPoint, byteData, 0, resultLength);
							messageValue.setBytes(byteData);
							handler.put(key, messageValue);
						} else {
							MessageValue valueBefore = (MessageValue) handler.get((String) length);
							if (valueBefore != null) {
								resultLength = (int) MessageDataSetHandler.decode(valueBefore);
								if (resultLength != RESULT_ERROR && fitsWithin(data, option + dataStartPoint, resultLength)) {
									byteData = new byte[resultLength];
									System.arraycopy(data, option + dataStartPoint, byteData, 0, resultLength);
									messageValue.setBytes(byteData);
									handler.put(key, messageValue);
								} else {
									return RESULT_ERROR;
								}
							} else {
								return RESULT_ERROR;
							}
						}
						return dataStartPoint + option + resultLength;
					} else {
						return RESULT_ERROR;
					}
				}
			} else {
				int newPosition;
				// The span covers both markers inclusive, minus the offset. Excluding markers
				// removes one byte at each end. For example, tokenStart 3, tokenEnd 8 and option 0
				// give 6 bytes (3 to 8) or 4 bytes (4 to 7), and the next start is 9.
				int packetLength = tokenEnd - tokenStart + 1;
				packetLength = packetLength - option;
				byte[] packetBytes;
				if (shouldInclude) { // Include control characters
					packetBytes = new byte[packetLength];
					System.arraycopy(data, tokenStart + option, packetBytes, 0, packetLength);
				} else {
					packetLength = packetLength - 2;
					packetBytes = new byte[packetLength];
					System.arraycopy(data, tokenStart + 1 + option, packetBytes, 0, packetLength);
				}
				messageValue.setBytes(packetBytes);
				handler.put(key, messageValue);
				newPosition = tokenEnd + 1; // Next start position
				return newPosition;
			}
		} else {
			byte[] byteData;
			int resultStartPoint = dataStartPoint + option;
			if (length == null) {
				return RESULT_ERROR;
			} else if (length instanceof Integer) {
				int extractLength = (int) length;
				if (!fitsWithin(data, resultStartPoint, extractLength)) {
					return RESULT_ERROR;
				}
				byteData = new byte[extractLength];
				// From here on dataStartPoint holds the extracted length. For example, a start of
				// 10, option 2 and length 4 copy bytes 12 to 15 and return 16.
				dataStartPoint = extractLength;
				System.arraycopy(data, resultStartPoint, byteData, 0, dataStartPoint);
			} else if (length instanceof String) {
				MessageValue valueBefore = (MessageValue) dataSetHandler.get((String) length);
				if (valueBefore != null) {
					dataStartPoint = (int) MessageDataSetHandler.decode(valueBefore);
					if (dataStartPoint != RESULT_ERROR && fitsWithin(data, resultStartPoint, dataStartPoint)) {
						byteData = new byte[dataStartPoint];
						System.arraycopy(data, resultStartPoint, byteData, 0, dataStartPoint);
					} else {
						return RESULT_ERROR;
					}
				} else {
					return RESULT_ERROR;
				}
			} else {
				// A length that is neither Integer nor String ends in RESULT_ERROR below.
				byteData = null;
			}
			if (byteData != null) {
				messageValue.setBytes(byteData);
				dataSetHandler.put(key, messageValue);
				return resultStartPoint + dataStartPoint;
			} else {
				return RESULT_ERROR;
			}
		}
	}

	/**
	 * Decodes the data in binary input stream by the input target protocol information after calculating its location.
	 * The decoded data is registered to the message data set. If the referenced value is missing, the original binary
	 * is kept.
	 *
	 * @param field information that contains information about the input stream and how to decode
	 * @param data  data which needs to be decoded which is already extracted from received packet
	 * @return decoded byte array
	 * @throws DataFormatException if decoding fails due to an invalid data format
	 * @throws IOException         if error occurs while handling byte arrays
	 * @throws JSONException       if invalid JSONObject is parsed
	 */
	public final byte[] decodeField(BinaryField field, byte[] data) throws DataFormatException, IOException, JSONException {

		MessageDataSetHandler handler = MessageDataSetHandler.getInstance();
		String charset = field.getCharset();
		String byteOrder = field.getByteOrder();
		String key = field.getLabel();
		int length = 0;
		Object lengthCondition = field.getValue();
		byte[] decodedData;
		String type = field.getType();
		com.wellevel.mxp.module.comm.model.ExpressionPair range = field.getRange();
		String refKey = field.getName();
		int offset = field.getOffset();
		MessageValue messageValue = null;

		if (key != null) {
			messageValue = new MessageValue();
			messageValue.setByteOrder(byteOrder);
			messageValue.setCharset(charset);
			messageValue.setType(type);
		}
		// Without a range nothing is decoded, even when a key is set.
		if (range == null) {
			return null;
		}

		// Based on whether the reference key is null or not, we decide whether to get the information
		// from the message data set using the reference key or by parsing the input data.
		if (refKey != null) { // check from previously decoded packet
			MessageValue valueInDataSet = (MessageValue) handler.get(refKey);
			if (valueInDataSet != null) {
				byte[] valueToDecode = valueInDataSet.getBytes();
				length = valueToDecode.length;
				// Length rules: an Integer is taken literally, and "$" means everything after the
				// offset. Any other String is a key whose decoded value is either the length or,
				// one level further, another key holding it. For example, 10 stored bytes with
				// offset 2 and "$" give 8.
				if (lengthCondition != null) {
					if (lengthCondition instanceof Integer) {
						length = (int) lengthCondition;
					} else if (lengthCondition instanceof String) {
						String conditionKey = (String) lengthCondition;
						if (conditionKey.equals("$")) {
							length -= offset;
						} else {
							Object indexString = MessageDataSetHandler.decode((MessageValue) handler.get(conditionKey));
							if (indexString instanceof String) {
								length = (int) MessageDataSetHandler.decode((MessageValue) handler.get((String) indexString));
							} else if (indexString instanceof Integer) {
								length = (int) indexString;
							}
						}
					}
				}
				if (length > valueToDecode.length || !fitsWithin(valueToDecode, offset, length)) {
					return null;
				}

				decodedData = new byte[length];
				int lengthValidation = length;
				System.arraycopy(valueToDecode, offset, decodedData, 0, lengthValidation);

				// Apply the operation to the extracted bytes.
				decodedData = cipher.applyWithFallback(range, decodedData, decodedData);
				valueInDataSet.setBytes(decodedData);
				handler.put(refKey, valueInDataSet);

				if (key != null && messageValue != null) {
					messageValue.setBytes(decodedData);
					handler.put(key, messageValue);
				}
			} else {
				// With no stored value under refKey, the input is returned unchanged and
				// registered under key.
				if (key != null && messageValue != null) {
					messageValue.setBytes(data);
					handler.put(key, messageValue);
				}
				return data;
			}
		} else {
			int lengthValidation = 0;
			// Without a length condition the whole input is used, starting at the offset.
			length = data.length;
			if (lengthCondition != null) {
				if (lengthCondition instanceof Integer) {
					length = (int) lengthCondition;
				} else if (lengthCondition instanceof String) {
					String conditionKey = (String) lengthCondition;
					if (conditionKey.equals("$")) {
						length -= offset;
					} else {
						Object indexString = MessageDataSetHandler.decode((MessageValue) handler.get(conditionKey));
						if (indexString instanceof String) {
							indexString = MessageDataSetHandler.decode((MessageValue) handler.get((String) indexString));
							length = (int) indexString;
						} else if (indexString instanceof Integer) {
							length = (int) indexString;
						}
					}
				}
			}
			lengthValidation = length;
			if (!fitsWithin(data, offset, lengthValidation)) {
				return null;
			}
			decodedData = new byte[lengthValidation];
			System.arraycopy(data, offset, decodedData, 0, lengthValidation);
			byte[] originalOfDecoded = decodedData;
			decodedData = cipher.applyWithFallback(range, decodedData, data);
			// If the operation left the bytes unchanged, the whole input is returned. A null
			// result from the operation is returned as null.
			if (decodedData != null) {
				if (!Arrays.equals(originalOfDecoded, decodedData)) {
					Expression action = range.getFirst();
					// Under "fetch" only the operation result is returned, and it is registered
					// under key. Otherwise key is not registered in this branch.
					if (action != null && action.getOperator() != null && action.getOperator().equals("fetch")) {
						if (key != null && messageValue != null) {
							messageValue.setBytes(decodedData);
							handler.put(key, messageValue);
						}
					} else {
						// The first offset bytes of the input are kept ahead of the result. For
						// example, a 10-byte input with offset 2 and a 4-byte result returns 6
						// bytes: input[0..1] followed by the result.
						originalOfDecoded = new byte[decodedData.length + offset];
						System.arraycopy(data, 0, originalOfDecoded, 0, offset);
						System.arraycopy(decodedData, 0, originalOfDecoded, offset, decodedData.length);
						decodedData = originalOfDecoded;
					}
				} else {
					decodedData = data;
				}
			}
		}
		return decodedData;
	}
}

package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Check;
import com.wellevel.mxp.module.comm.model.Expression;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selects the appropriate message definition for incoming packets.
 */
public final class MessageSelectorDecoder {

	/** Condition parser used to select message formats. */
	private ConditionEvaluator conditionParser;
	/** Unused field codec reference. */
	private FieldCodec fieldCodec;
	/**
	 * The instance is created when the class loads.
	 */
	private static MessageSelectorDecoder INSTANCE = new MessageSelectorDecoder();

	/**
	 * Restricts instantiation to the singleton holder.
	 */
	private MessageSelectorDecoder() {
		conditionParser = ConditionEvaluator.getInstance();
		// Loads the field codec singleton without keeping a reference.
		FieldCodec.getInstance();
	}

	/**
	 * Returns the shared message-selector-entity handler instance.
	 *
	 * @return shared message-selector-entity handler instance
	 */
	public static MessageSelectorDecoder getInstance() {
		return INSTANCE;
	}

	/** Unused metadata fields. */
	private String name;
	private String version;
	private String tag;

	/**
	 * Parses a {@link JSONObject} that contains message selecting information into a {@link Check} instance.
	 *
	 * @param message {@link JSONObject} that contains message selecting information
	 * @return message selecting information for the system
	 * @throws JSONException if required metadata is missing or malformed
	 */
	public final Check parseSelector(JSONObject message) throws JSONException {
		// A null selector description yields null rather than an exception.
		if (message == null) {
			return null;
		}

		// Without "selectIndex" the first field list is used; without "condition" the expression
		// stays null, so decodeMessage returns null.
		int index = 0;
		Expression expression = null;

		// parse the condition
		if (message.has("condition")) {
			JSONObject subMsg = message.getJSONObject("condition");
			expression = ConditionEvaluator.parseExpression(subMsg);
		}

		// parse the index
		if (message.has("selectIndex")) {
			index = message.getInt("selectIndex");
		}

		return new Check.Builder().setExpression(expression).setIndex(index).build();
	}

	/**
	 * Check whether input packet is valid or not and if it is valid, process the data and transform it to
	 * {@link JSONObject}.
	 *
	 * @param selector   information used to choose proper {@link BinaryField} information
	 * @param fields     {@link BinaryField} information that can be used to decode the input packet
	 * @param dataSource data contained in the received packet
	 * @return A JSONObject that represents the received packet
	 * @throws JSONException       if invalid JSONObject is parsed
	 * @throws DataFormatException if decoding fails due to an invalid data format
	 * @throws IOException         if error occurs while handling byte arrays
	 */
	public final JSONObject decodeMessage(Check selector, ArrayList<ArrayList<BinaryField>> fields, byte[] dataSource)
			throws JSONException, DataFormatException, IOException {
		Expression expression = selector.getExpression();
		int selectIndex = selector.getIndex();

		if (expression == null) {
			return null;
		}
		boolean result = conditionParser.evaluate(expression, dataSource);
		if (result) {
			int startPoint = 0;
			// selectIndex must be a valid index into fields; otherwise ArrayList.get throws
			// IndexOutOfBoundsException.
			for (BinaryField field : fields.get(selectIndex)) {
				startPoint = decodeNode(field, startPoint, null, dataSource);
				// A failed field stops the remaining fields, but values already stored still go
				// into the result.
				if (startPoint == -1) {
					break;
				}
			}

			MessageDataSetHandler dataSet = MessageDataSetHandler.getInstance();
			HashMap<String, Object> dataMap = dataSet.getAll();
			Iterator<String> iterator = dataMap.keySet().iterator();
			JSONObject decodedMessage = new JSONObject();

			while (iterator.hasNext()) {
				String key = iterator.next();
				Object valueObject = dataMap.get(key);
				// Entries that are lists are not emitted directly; they are read only through the
				// parent value that records their keys.
				if (valueObject instanceof MessageValue) {
					MessageValue mValue = (MessageValue) valueObject;
					ArrayList<String> mValueKeys = mValue.getStrings();
					// A value with recorded sub-keys is a list parent. Each sub-key takes the
					// oldest remaining value stored under it, so the key order must match the
					// order in which the values were added.
					if (mValueKeys != null && mValueKeys.size() > 0) {
						JSONObject currentObject = null;
						JSONArray arrayObject = new JSONArray();
						for (int j = 0; j < mValueKeys.size(); j++) {
							String subKey = mValueKeys.get(j);
							MessageValue messageData = (MessageValue) ((ArrayList) dataSet.get(subKey)).remove(0);
							Object decryptedData = MessageDataSetHandler.decode(messageData);
							if (currentObject == null) {
								currentObject = new JSONObject();
								arrayObject.put(currentObject);
							} else if (currentObject.has(subKey)) {
								currentObject = new JSONObject();
								arrayObject.put(currentObject);
							}
							currentObject.put(subKey, decryptedData);
						}
						decodedMessage.put(key, arrayObject);
					} else {
						Object decryptedData = MessageDataSetHandler.decode(mValue);
						decodedMessage.put(key, decryptedData);
					}
				}
			}
			// The data set is cleared only when the selector matches; on a mismatch the stored
			// values remain.
			dataSet.clear();
			return decodedMessage;
		} else {
			return null;
		}
	}

	/**
	 * Recursively decodes a single field node and its children, updating the message data set with the results.
	 *
	 * @param field          field information describing how to decode
	 * @param startPoint     start point to decode the received byte array
	 * @param listKey        key for the parent list value, if decoding an array node
	 * @param dataForChild   decoded byte array from the packet, including data needed for child nodes
	 * @return if decoded, end position of decoded data, otherwise -1
	 * @throws DataFormatException if decoding fails due to an invalid data format
	 * @throws IOException         if reading from the byte array fails
	 * @throws JSONException       if invalid JSONObject is parsed
	 */
	private int decodeNode(BinaryField field, int startPoint, String listKey, byte[] dataForChild)
			throws DataFormatException, IOException, JSONException {
		// This separate reference lets the open-ended child loop end on an exception without
		// touching dataForChild.
		byte[] dataForSelf = dataForChild;
		MessageDataSetHandler dataSetHandler = MessageDataSetHandler.getInstance();
		String charset = field.getCharset();
		String byteOrder = field.getByteOrder();
		String key = field.getLabel();
		Object lengthCondition = field.getValue();
		String type = field.getType();
		com.wellevel.mxp.module.comm.model.ExpressionPair range = field.getRange();
		String refKey = field.getName();
		int offset = field.getOffset();
		ArrayList<BinaryField> subBinaryFieldsLists = field.getChildren();
		MessageValue messageValueCurrent = null;
		int endPoint;

		// If byte array inside this node need to be handled, this is only section that handles them.
		if (refKey != null) { // check the condition key by previously decoded packet
			// This branch slices the value stored under refKey, starting at startPoint + offset,
			// instead of the packet. That value must already be stored.
			byte[] byteToDecrypt = null;
			int length = -1;
			if (lengthCondition != null) {
				if (lengthCondition instanceof Integer) {
					length = (int) lengthCondition;
					byteToDecrypt = new byte[length];
				} else if (lengthCondition instanceof String) {
					String conditionKey = (String) lengthCondition;
					if (conditionKey != null) {
						if (conditionKey.equals("$")) {
							MessageValue messageValueCondition = (MessageValue) dataSetHandler.get(refKey);
							// "$" takes the rest of the stored value. For example, 12 bytes with
							// startPoint 4 and offset 1 give 7.
							length = (messageValueCondition.getBytes().length) - startPoint - offset;
							byteToDecrypt = new byte[length];
						}
					}
				}
			}
			// Any other String length leaves byteToDecrypt null, so the value is registered with
			// no bytes.
			byte[] bytesInfo = ((MessageValue) dataSetHandler.get(refKey)).getBytes();
			if (bytesInfo != null) {
				if (byteToDecrypt != null) {
					System.arraycopy(bytesInfo, startPoint + offset, byteToDecrypt, 0, length);
				}
				// Both type and key are needed to register; otherwise the node reports -1.
				// parseField always sets a type, so for parsed fields the key decides.
				if (type != null && key != null) { // register to MessageDataSetHandler
					messageValueCurrent = new MessageValue(byteToDecrypt, charset, byteOrder, type);
					// Inside a list, the parent's strings record the order of child keys, and each
					// key holds a list of values, one per repetition.
					if (listKey != null) { // In case of list, register the key in MessageDataSetHandler
						MessageValue listInfo = (MessageValue) dataSetHandler.get(listKey);
						ArrayList<String> listValue = listInfo.getStrings();
						listValue.add(key);
						listInfo.setStrings(listValue);
						if (dataSetHandler.get(key) == null) { // first value for list
							ArrayList<MessageValue> eachValue = new ArrayList<MessageValue>();
							eachValue.add(messageValueCurrent);
							dataSetHandler.putList(key, eachValue);
						} else { // not first elements
							@SuppressWarnings("unchecked")
							ArrayList<MessageValue> eachValue = (ArrayList<MessageValue>) dataSetHandler.get(key);
							eachValue.add(messageValueCurrent);
							dataSetHandler.putList(key, eachValue);
						}
					} else { // do not have any list value
						dataSetHandler.put(key, messageValueCurrent);
					}
					if (range != null && (range.getFirst() != null || range.getSecond() != null)) {
						// Setting the left operand changes the shared field definition, so it
						// stays set for every later packet.
						if (range.getFirst() != null && range.getFirst().getLeftOperand() == null) {
							range.getFirst().setLeftOperand(field);
						}
						messageValueCurrent.setBytes(OperationHandler.getInstance().applyOperation(range, messageValueCurrent.getBytes()));
					}
					// The end here is length + startPoint, with no offset added.
					endPoint = length + startPoint;
				} else {
					endPoint = -1;
				}
			} else {
				endPoint = -1;
			}
		} else { // check the condition by total input packet
			byte[] byteToDecrypt = null;
			int lengthI = -1;
			if (lengthCondition != null) {
				if (lengthCondition instanceof Integer) {
					lengthI = (int) lengthCondition;
					byteToDecrypt = new byte[lengthI];
				} else if (lengthCondition instanceof String) {
					String conditionKey = (String) lengthCondition;
					if (conditionKey != null) {
						if (conditionKey.equals("$")) {
							lengthI = dataForChild.length - startPoint - offset;
							byteToDecrypt = new byte[lengthI];
						}
					}
				}
			}
			byte[] bytesInfo = dataForChild;
			if (bytesInfo != null) {
				if (byteToDecrypt != null) {
					System.arraycopy(bytesInfo, startPoint + offset, byteToDecrypt, 0, lengthI);
				}
				if (type != null && key != null) { // register to the MessageDataSetHandler
					messageValueCurrent = new MessageValue(byteToDecrypt, charset, byteOrder, type);
					if (listKey != null) { // In case of list, register the key in MessageDataSetHandler
						MessageValue listInfo = (MessageValue) dataSetHandler.get(listKey);
						ArrayList<String> listValue = listInfo.getStrings();
						listValue.add(key);
						listInfo.setStrings(listValue);
						if (dataSetHandler.get(key) == null) { // first value for list
							ArrayList<MessageValue> eachValue = new ArrayList<MessageValue>();
							eachValue.add(messageValueCurrent);
							dataSetHandler.putList(key, eachValue);
						} else { // not first elements
							@SuppressWarnings("unchecked")
							ArrayList<MessageValue> eachValue = (ArrayList<MessageValue>) dataSetHandler.get(key);
							eachValue.add(messageValueCurrent);
							dataSetHandler.putList(key, eachValue);
						}
					} else { // do not have any list value
						dataSetHandler.put(key, messageValueCurrent);
					}
					if (range != null
							&& (range.getFirst() != null || range.getSecond() != null)) { // Operation for the data
						if (range.getFirst() != null && range.getFirst().getLeftOperand() == null) {
							range.getFirst().setLeftOperand(field);
						}
						if (range.getSecond() != null && range.getSecond().getLeftOperand() == null) {
							range.getSecond().setLeftOperand(field);
						}
						messageValueCurrent.setBytes(OperationHandler.getInstance().applyOperation(range, messageValueCurrent.getBytes()));
					}
					if (lengthI != -1) {
						// For example, startPoint 5, length 3 and offset 2 copy bytes 7 to 9 and
						// return 10. Without a length, only the offset is skipped.
						endPoint = startPoint + lengthI + offset;
					} else {
						endPoint = startPoint + offset;
					}
				} else {
					endPoint = -1;
				}
			} else {
				endPoint = -1;
			}
		}

		// recursively operate for children, starting from this node's start point
		if (subBinaryFieldsLists != null && subBinaryFieldsLists.size() > 0) {
			// Repeat count rules: an Integer is taken literally. A String other than "*" is a key
			// whose decoded value is an Integer or a numeric string; a non-numeric string throws
			// NumberFormatException. "*", "$" or no value leave -1, which selects the open-ended
			// loop.
			Object lengthObject = field.getFallback();
			int fieldRepetition = -1;
			if (lengthObject instanceof Integer) {
				fieldRepetition = (int) lengthObject;
			} else if (lengthObject instanceof String) {
				String lengthString = (String) lengthObject;
				if (!lengthString.equals("*")) {
					lengthObject = MessageDataSetHandler.decode((MessageValue) dataSetHandler.get(lengthString));
					if (lengthObject instanceof Integer) {
						fieldRepetition = (int) lengthObject;
					} else if (lengthObject instanceof String) {
						lengthString = (String) lengthObject;
						if (!lengthString.equals("$")) {
							fieldRepetition = Integer.parseInt(lengthString);
						}
					}
				}
			}
			// Children start from this node's start point, not its end, and are registered as list
			// members under this node's key.
			if (fieldRepetition > 0) {
				repeat:
				for (int i = 0; i < fieldRepetition; i++) {
					for (BinaryField data : subBinaryFieldsLists) {
						startPoint = decodeNode(data, startPoint, key, dataForChild);
						if (startPoint == -1) {
							// One failed child ends all remaining repetitions.
							break repeat;
						}
					}
				}
			} else {
				// Children repeat while startPoint is still inside the data. An
				// ArrayIndexOutOfBoundsException is reported and ends the loop by dropping
				// dataForSelf.
				while (dataForSelf != null && dataForSelf.length > startPoint) {
					for (BinaryField data : subBinaryFieldsLists) {
						try {
							startPoint = decodeNode(data, startPoint, key, dataForSelf);
						} catch (ArrayIndexOutOfBoundsException e) {
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log("MessageSelectorEntityHandler", e);
							dataForSelf = null;
							break;
						}
					}
				}
			}
		}
		// The caller resumes after this node's own bytes; where the children stopped does not
		// change the returned position.
		return endPoint;
	}
}

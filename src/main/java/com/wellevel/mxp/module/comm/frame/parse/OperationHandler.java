/*
 * Runs configured operations over the byte arrays of a fixed-format message. parse turns a JSON
 * object's "command" and "condition" entries into an ExpressionPair. applyOperation and
 * applyWithFallback test the condition half with ConditionEvaluator and, when it holds or is
 * absent, run the command half through evaluateStep. evaluateStep either inflates the bytes, keeps
 * or collects bytes under one shared save key, builds a plugin class by reflection, or resolves
 * two operands and hands them to calculate for arithmetic, bitwise or shift work. Operand values,
 * saved bytes and plugin extras all live in the MessageDataSetHandler singleton, so a "save" step
 * must run before a "fetch" step for the collected bytes to come back.
 */
package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.socket.Session;
import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Expression;
import com.wellevel.mxp.module.comm.model.ExpressionPair;
import com.wellevel.mxp.module.comm.packetspec.ByteUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 고정포멧에서 연산을 처리하는 핸들러
 */
public class OperationHandler {
	/**
	 * Tag used when plugin creation failures are logged in invokePlugin.
	 */
	private static final String TAG = "OperationEntityHandler";
	/**
	 * Created eagerly and shared by every caller through getInstance; the private constructor
	 * keeps it the only instance.
	 */
	private static OperationHandler instance = new OperationHandler();
	private String label, name, charset;
	/**
	 * Tests a pair's condition half against a byte array before its command half is allowed to
	 * run.
	 */
	private ConditionEvaluator conditionEvaluator;
	/**
	 * Read by the shift helpers: only while this is false do they reject a shift count outside
	 * 1..7 with an AssertionError.
	 */
	private static boolean checkRanges = true;

	private OperationHandler() {
		conditionEvaluator = ConditionEvaluator.getInstance();
	}

	public static OperationHandler getInstance() {
		return instance;
	}

	/**
	 * JSONObject 형태로 연산과 조건 expression 을 파싱하여 ExpressionPair 를 반환하는 메소드
	 * 
	 * @param JSONObject
	 *            json
	 * @return ExpressionPair
	 * @throws JSONException
	 */
	public final ExpressionPair parse(JSONObject json) throws JSONException {
		// A null json gives null. Otherwise a pair is always built, and each half stays null when
		// its key is missing; which halves are null then picks the branch taken in applyOperation
		// and applyWithFallback.
		ExpressionPair expressionPair = null;

		if (json == null)
			return expressionPair;

		Expression command = null;

		// The value must be a JSON object, because getJSONObject throws JSONException for any
		// other type.
		if (json.has("command")) {
			JSONObject znode = json.getJSONObject("command");
			command = ConditionEvaluator.parseExpression(znode);
		}

		Expression condition = null;

		if (json.has("condition")) {
			JSONObject condnode = json.getJSONObject("condition");
			condition = ConditionEvaluator.parseExpression(condnode);
		}

		expressionPair = new ExpressionPair.Builder().setFirst(command)
				.setSecond(condition).build();
		return expressionPair;
	}

	/**
	 * byte 배열과 ExpressionPair 를 파라미터로 주어 해당 연산을 거친 결과 값을 반환하는 메소드
	 * 
	 * @param expressionPair
	 *            의 parse(JSONObject) 를 참조
	 * @param byte[] bytes 결과를 반환하기 위한 전체 문자열의 바이트배열
	 * @return byte[] 연산 후 결과 값
	 * @throws DataFormatException
	 * @throws IOException
	 * @throws JSONException
	 */
	public final byte[] applyOperation(ExpressionPair expressionPair,
			byte[] bytes) throws DataFormatException, IOException,
			JSONException {
		// Four cases follow: both halves set, only a condition, only a command, or neither.
		Expression command = expressionPair.getFirst();
		Expression condition = expressionPair.getSecond();

		if (command != null && condition != null) {
			// When the condition is false the input bytes come back unchanged and the command is
			// not run.
			if (conditionEvaluator.evaluate(condition, bytes)) {
				Object value = evaluateStep(command, bytes);
				// The step's result is turned into bytes by its runtime type. A null or unlisted
				// type matches no branch and falls through to the final return of the input bytes.
				if (value instanceof byte[]) {
					byte[] bval = (byte[]) value;
					return bval;
				} else if (value instanceof Integer) {
					byte[] bval = ByteUtils.intToBytes((int) value);
					return bval;
				} else if (value instanceof Float) {
					byte[] bval = ByteUtils
							.intToBytes(Float.floatToIntBits((float) value));
					return bval;
				} else if (value instanceof String) {
					// Uses the platform default charset, not any field charset.
					byte[] bval = ((String) value).getBytes();
					return bval;
				} else if (value instanceof Long) {
					byte[] bval = ByteUtils.longToBytes((long) value);
					return bval;
				} else if (value instanceof Boolean) {
					// A Boolean is encoded as the int 1 or 0 through intToBytes.
					if ((boolean) value) {
						byte[] bval = ByteUtils.intToBytes(1);
						return bval;
					} else {
						byte[] bval = ByteUtils.intToBytes(0);
						return bval;
					}
				} else if (value instanceof Double) {
					// A Double is sent as its raw 64-bit IEEE pattern through longToBytes.
					byte[] bval = ByteUtils
							.longToBytes(Double.doubleToLongBits((double) value));
					return bval;
				}
			} else {
				return bytes;
			}
		} else if (command == null && condition != null) {
			return bytes;
		} else if (command != null && condition == null) {
			// With no condition the command always runs, and its result is converted by the same
			// type rules as above.
			Object value = evaluateStep(command, bytes);
			if (value instanceof byte[]) {
				byte[] bval = (byte[]) value;
				return bval;
			} else if (value instanceof Integer) {
				byte[] bval = ByteUtils.intToBytes((int) value);
				return bval;
			} else if (value instanceof Float) {
				byte[] bval = ByteUtils
						.intToBytes(Float.floatToIntBits((float) value));
				return bval;
			} else if (value instanceof String) {
				byte[] bval = ((String) value).getBytes();
				return bval;
			} else if (value instanceof Long) {
				byte[] bval = ByteUtils.longToBytes((long) value);
				return bval;
			} else if (value instanceof Boolean) {
				if ((boolean) value) {
					byte[] bval = ByteUtils.intToBytes(1);
					return bval;
				} else {
					byte[] bval = ByteUtils.intToBytes(0);
					return bval;
				}
			} else if (value instanceof Double) {
				byte[] bval = ByteUtils.longToBytes(Double
						.doubleToLongBits((double) value));
				return bval;
			}
		}

		// Reached when both halves are null, or when the step's result is null or of a type not
		// listed above.
		return bytes;
	}

	/**
	 * 조건을 defaultValue 로 평가하여 참이면 expression 에 연산을 적용하고, 연산 결과가 byte[] 가 아니면
	 * defaultValue 를 반환하는 메소드
	 */
	public final byte[] applyWithFallback(ExpressionPair expressionPair,
			byte[] expression, byte[] defaultValue) throws DataFormatException,
			IOException, JSONException {
		// Unlike applyOperation, the condition is tested against defaultValue while the command
		// works on expression, and only a byte[] result is kept.
		Expression command = expressionPair.getFirst();
		Expression condition = expressionPair.getSecond();

		if (command != null && condition != null) {
			// The condition sees defaultValue, not the bytes that the command will work on.
			if (conditionEvaluator.evaluate(condition, defaultValue)) {
				Object tmpValue;
				tmpValue = evaluateStep(command, expression);
				// Any non-byte[] result is replaced by defaultValue, for example a null from a
				// plugin that failed to load or an Integer from a plugin's getValue.
				if (tmpValue instanceof byte[]) {
					byte[] value = (byte[]) tmpValue;
					return value;

				} else {
					return defaultValue;
				}
			} else {
				// A false condition returns expression unchanged, not defaultValue.
				return expression;
			}
		} else if (command == null && condition != null) {
			return expression;
		} else if (command != null && condition == null) {
			// With no condition the command always runs on expression, and the same
			// byte[]-or-default rule applies.
			Object tmpValue;
			tmpValue = evaluateStep(command, expression);
			if (tmpValue instanceof byte[]) {
				byte[] value = (byte[]) tmpValue;
				return value;

			} else {
				return defaultValue;
			}
		}

		return expression;
	}

	/**
	 * Expression 의 operator 와 operands 를 받아 해당 연산이 수행된 값을 반환하는 메소드
	 * 
	 * @param Expression
	 *            expression
	 * @param byte[]
	 *            bytes
	 * @return Object
	 * @throws DataFormatException
	 * @throws IOException
	 * @throws JSONException
	 */
	private Object evaluateStep(Expression expression, byte[] bytes)
			throws DataFormatException, IOException, JSONException {
		// The operator string picks one of four special steps (unzip, save, fetch, plugin) or,
		// failing those, the calculate path further down.
		String operator = expression.getOperator();

		Object operand1 = expression.getLeftOperand();
		Object operand2 = expression.getRightOperand();

		String className = null;
		HashMap<String, Object> paramHashMap;

		MessageValue messageValue;

		// The shared store that holds saved bytes, named field values and plugin extras across
		// calls.
		MessageDataSetHandler messageDataSetHandler = MessageDataSetHandler
				.getInstance();

		// Inflates the whole input; operands are ignored. Empty input gives null.
		if (operator.equals("unzip")) {
			byte[] value = inflate(bytes);
			return value;

		} else if (operator.equals("save")) {

			// Appends the input to any bytes already stored under the save key. For example,
			// stored [A, B] plus input [C] becomes stored [A, B, C], and the first save simply
			// stores a copy reference of the input.
			messageValue = (MessageValue) messageDataSetHandler
					.get("mxpSocketSave");

			if (messageValue == null) {
				messageValue = new MessageValue();
				messageValue.setBytes(bytes);
				messageDataSetHandler.put("mxpSocketSave", messageValue);

			} else {
				byte[] tmpBytes = messageValue.getBytes();
				byte[] newBytes;

				newBytes = new byte[tmpBytes.length + bytes.length];
				System.arraycopy(tmpBytes, 0, newBytes, 0, tmpBytes.length);
				System.arraycopy(bytes, 0, newBytes, tmpBytes.length,
						bytes.length);

				messageValue.setBytes(newBytes);
				messageDataSetHandler.put("mxpSocketSave", messageValue);
			}

			// Save passes the input through unchanged, so the step's own output is not affected.
			return bytes;

		} else if (operator.equals("fetch")) {

			// Returns the saved bytes followed by the input, then clears the key. For example,
			// saved [A, B] and input [C] give [A, B, C].
			messageValue = (MessageValue) messageDataSetHandler
					.get("mxpSocketSave");

			if (messageValue == null) {

			} else {
				byte[] tmpBytes = messageValue.getBytes();
				byte[] newBytes;

				newBytes = new byte[tmpBytes.length + bytes.length];
				System.arraycopy(tmpBytes, 0, newBytes, 0, tmpBytes.length);
				System.arraycopy(bytes, 0, newBytes, tmpBytes.length,
						bytes.length);

				// Removing the key means a second fetch with no save in between returns only its
				// own input.
				messageDataSetHandler.remove("mxpSocketSave");

				return newBytes;
			}

			// With nothing saved, fetch passes the input through.
			return bytes;

		} else if (operator.equals("plugin")) {

			// Collects the plugin's inputs into a map: resolved operands under "leftOperand" and
			// "rightOperand", plus each extras entry under its own key.
			paramHashMap = new HashMap<String, Object>();
			className = expression.getClassName();

			if (className == null) {
				return null;
			}

			// With no left operand configured, the plugin gets the current input bytes.
			if (operand1 == null) {
				operand1 = bytes;
			}

			// A string is tried as a store key. A stored MessageValue is swapped for its bytes,
			// and anything else leaves the literal string as the operand.
			if (operand1 instanceof String) {
				String operand1_str = (String) operand1;

				Object recS = messageDataSetHandler.get(operand1_str);
				messageValue = recS instanceof MessageValue ? (MessageValue) recS
						: null;

				if (messageValue != null) {
					operand1 = messageValue.getBytes();
				} else {

				}

			} else if (operand1 instanceof BinaryField) {
				// A BinaryField is looked up by its label; a single MessageValue gives its bytes,
				// and a list gives its last element.
				BinaryField binaryField = (BinaryField) operand1;
				String operand1_fieldName = binaryField.getLabel();
				String operand1_charsetName = binaryField.getCharset();
				Object recV;

				recV = messageDataSetHandler.get(operand1_fieldName);

				if (recV == null) {

				} else if (recV instanceof MessageValue) {
					operand1 = ((MessageValue) recV).getBytes();
				} else if (recV instanceof ArrayList<?>) {
					Object obj;
					ArrayList<?> recA = (ArrayList) recV;

					// The last entry of the list is used, so the list must not be empty.
					obj = recA.get(recA.size() - 1);

					if (obj instanceof MessageValue) {
						operand1 = ((MessageValue) obj).getBytes();
					} else {
						operand1 = obj;
					}
				} else {

				}

			} else if (operand1 instanceof Integer) {

			} else {

			}

			// The right operand is looked up by key the same way, and a stored value replaces it
			// with its bytes.
			if (operand2 instanceof String) {
				String operand2_str = (String) operand2;

				messageValue = (MessageValue) messageDataSetHandler
						.get(operand2_str);

				if (messageValue != null) {
					operand2 = messageValue.getBytes();
				} else {

				}

			} else if (operand2 instanceof BinaryField) {
				// For a right BinaryField only a single stored MessageValue is resolved; a list or
				// a missing value leaves the BinaryField itself as the operand.
				BinaryField binaryField = (BinaryField) operand2;
				String operand2_fieldName = binaryField.getLabel();
				Object recV;

				recV = messageDataSetHandler.get(operand2_fieldName);

				if (recV == null) {

				} else if (recV instanceof MessageValue) {
					operand2 = ((MessageValue) recV).getBytes();
				} else {

				}

			} else if (operand2 instanceof Integer) {

			} else {

			}

			// A null operand is left out of the map rather than stored under its key.
			if (operand1 != null) {
				paramHashMap.put("leftOperand", operand1);
			}

			if (operand2 != null) {
				paramHashMap.put("rightOperand", operand2);
			}

			// Only a JSONObject of extras is read; each entry's key becomes a map key.
			Object extras = expression.getExtras();
			if (extras != null) {
				if (extras instanceof JSONObject) {
					JSONObject j_extras = (JSONObject) extras;
					Iterator<String> keys = j_extras.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();

						Object obj = j_extras.get(key);

						// A string extra is first tried as a store key; if no MessageValue is
						// stored there, the literal string is passed instead.
						if (obj instanceof String) {
							String tmpStr = (String) obj;
							Object recV = messageDataSetHandler.get(tmpStr);

							if (recV == null) {
								paramHashMap.put(key, tmpStr);

							} else if (recV instanceof MessageValue) {
								// A stored value is decoded and passed on as its String.valueOf
								// form, so a decoded 42 arrives as "42".
								String tmpStr2 = String.valueOf(MessageDataSetHandler
										.decode((MessageValue) recV));
								paramHashMap.put(key, tmpStr2);
							} else {
								paramHashMap.put(key, tmpStr);

							}

						} else {
							paramHashMap.put(key, obj);
						}
					}
				}
			}

			// The plugin's result is returned as is, so it may be any type or null.
			Object value = invokePlugin(paramHashMap, className);
			return value;
		}

		// Outside the special steps, a missing left operand becomes the input decoded with the
		// platform default charset. That string is then tried as a store key below.
		if (operand1 == null) {
			operand1 = new String(bytes);
		}

		String fieldName1 = null, fieldName2 = null;
		String charsetName = "UTF-8";

		if (operand1 == null) {
			return null;
		}

		// Every calculate operator needs a right operand, so a missing one gives null.
		if (operand2 == null) {
			return null;
		}

		if (operator == null) {
			return null;
		}

		// A string that names a stored value becomes that MessageValue. Otherwise it stays a
		// literal string, which only "+" can use.
		if (operand1 instanceof String) {
			String operand1_str = (String) operand1;

			messageValue = (MessageValue) messageDataSetHandler
					.get(operand1_str);

			if (messageValue == null) {

			} else {
				operand1 = messageValue;
			}

		} else if (operand1 instanceof BinaryField) {
			BinaryField binaryField = (BinaryField) operand1;
			fieldName1 = binaryField.getLabel();
			// Only the left operand's BinaryField sets the charset that concat uses; otherwise it
			// stays "UTF-8".
			charsetName = binaryField.getCharset();
			Object recV;

			recV = messageDataSetHandler.get(fieldName1);

			if (recV == null) {

			} else if (recV instanceof MessageValue) {
				operand1 = (MessageValue) recV;
			} else if (recV instanceof ArrayList<?>) {
				Object obj;
				ArrayList<?> recA = (ArrayList) recV;

				// A list of stored values is reduced to its last entry, which must exist.
				obj = recA.get(recA.size() - 1);

				operand1 = obj;
			} else {

			}

		} else if (operand1 instanceof Integer) {

		} else {
			// Only String, BinaryField and Integer left operands are accepted; any other type
			// gives null.
			return null;
		}

		if (operand2 instanceof String) {
			String operand2_str = (String) operand2;

			messageValue = (MessageValue) messageDataSetHandler
					.get(operand2_str);

			if (messageValue == null) {

			} else {
				operand2 = messageValue;
			}

		} else if (operand2 instanceof BinaryField) {
			// The right BinaryField is resolved the same way but never changes the charset.
			BinaryField binaryField = (BinaryField) operand2;
			fieldName2 = binaryField.getLabel();
			Object recV;

			recV = messageDataSetHandler.get(fieldName2);

			if (recV == null) {

			} else if (recV instanceof MessageValue) {
				operand2 = (MessageValue) recV;
			} else if (recV instanceof ArrayList<?>) {
				Object obj;
				ArrayList<?> recA = (ArrayList) recV;

				obj = recA.get(recA.size() - 1);

				operand2 = obj;
			} else {

			}

		} else if (operand2 instanceof Integer) {

		} else {
			// Only String, BinaryField and Integer right operands are accepted; any other type
			// gives null.
			return null;
		}

		// Operands here may be a MessageValue, a literal String, an Integer, a list entry or an
		// unresolved BinaryField; calculate returns null for combinations it cannot use.
		byte[] result = calculate(operator, operand1, operand2, charsetName);

		return result;

	}

	/**
	 * 연산을 수행하는 메소드
	 * 
	 * @param operator
	 *            연산 기호
	 * @param operand1
	 *            피연산자 1
	 * @param operand2
	 *            피연산자 2
	 * @param charsetName
	 * @return byte[] 연산 결과 값
	 * @throws UnsupportedEncodingException
	 */
	private byte[] calculate(String operator, Object operand1, Object operand2,
			String charsetName) throws UnsupportedEncodingException {
		MessageDataSetHandler messageDataSetHandler = MessageDataSetHandler
				.getInstance();

		// For "+", each MessageValue is decoded first. Two Integers are added, and two Strings are
		// joined and encoded in charsetName. For example, decoded 3 and 4 give intToBytes(7), and
		// "AB" with "CD" give the bytes of "ABCD". A mixed pair matches nothing and yields null.
		if (operator.equals("+")) {
			if (operand1 instanceof MessageValue) {
				operand1 = MessageDataSetHandler
						.decode((MessageValue) operand1);

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return addInts((int) operand1, (int) operand2);
					} else if (operand1 instanceof String
							&& operand2 instanceof String) {
						return concat((String) operand1, (String) operand2,
								charsetName);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return addInts((int) operand1, (int) operand2);
					} else if (operand1 instanceof String
							&& operand2 instanceof String) {
						return concat((String) operand1, (String) operand2,
								charsetName);
					}
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return addInts((int) operand1, (int) operand2);
					} else if (operand1 instanceof String
							&& operand2 instanceof String) {
						return concat((String) operand1, (String) operand2,
								charsetName);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return addInts((int) operand1, (int) operand2);
					} else if (operand1 instanceof String
							&& operand2 instanceof String) {
						return concat((String) operand1, (String) operand2,
								charsetName);
					}
				}
			}
		} else if (operator.equals("-")) {
			// "-", "*" and "/" follow the same decoding but accept only two Integers.
			if (operand1 instanceof MessageValue) {
				operand1 = MessageDataSetHandler
						.decode((MessageValue) operand1);

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return subtractInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return subtractInts((int) operand1, (int) operand2);
					}
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return subtractInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return subtractInts((int) operand1, (int) operand2);
					}
				}
			}
		} else if (operator.equals("*")) {
			if (operand1 instanceof MessageValue) {
				operand1 = MessageDataSetHandler
						.decode((MessageValue) operand1);

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return multiplyInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return multiplyInts((int) operand1, (int) operand2);
					}
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return multiplyInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return multiplyInts((int) operand1, (int) operand2);
					}
				}
			}
		} else if (operator.equals("/")) {
			// For "/", a zero divisor makes divideInts return null.
			if (operand1 instanceof MessageValue) {
				operand1 = MessageDataSetHandler
						.decode((MessageValue) operand1);

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return divideInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return divideInts((int) operand1, (int) operand2);
					}
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return divideInts((int) operand1, (int) operand2);
					}
				} else {
					if (operand1 instanceof Integer
							&& operand2 instanceof Integer) {
						return divideInts((int) operand1, (int) operand2);
					}
				}
			}
		} else if (operator.equals("&")) {
			// Bitwise "&" and "|" use the stored raw bytes without decoding. A literal String or
			// Integer is not a byte[], so toByteArray makes it null and the result is null.
			if (operand1 instanceof MessageValue) {
				operand1 = ((MessageValue) operand1).getBytes();

				if (operand2 instanceof MessageValue) {
					operand2 = ((MessageValue) operand2).getBytes();

					return andBytes(toByteArray(operand1), toByteArray(operand2));
				} else {
					return andBytes(toByteArray(operand1), toByteArray(operand2));
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = ((MessageValue) operand2).getBytes();

					return andBytes(toByteArray(operand1), toByteArray(operand2));
				} else {
					return andBytes(toByteArray(operand1), toByteArray(operand2));
				}
			}
		} else if (operator.equals("|")) {
			if (operand1 instanceof MessageValue) {
				operand1 = ((MessageValue) operand1).getBytes();

				if (operand2 instanceof MessageValue) {
					operand2 = ((MessageValue) operand2).getBytes();

					return orBytes(toByteArray(operand1), toByteArray(operand2));
				} else {
					return orBytes(toByteArray(operand1), toByteArray(operand2));
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = ((MessageValue) operand2).getBytes();

					return orBytes(toByteArray(operand1), toByteArray(operand2));
				} else {
					return orBytes(toByteArray(operand1), toByteArray(operand2));
				}
			}
		} else if (operator.equals("<<")) {
			// For shifts, the byte side must be stored raw bytes, while the count is decoded and
			// must come out as an Integer. A literal Integer count is also accepted.
			if (operand1 instanceof MessageValue) {
				operand1 = ((MessageValue) operand1).getBytes();

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					// Anything else, such as a literal string as the byte side, gives null.
					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftLeft((byte[]) operand1, (int) operand2);
				} else {
					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftLeft((byte[]) operand1, (int) operand2);
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftLeft((byte[]) operand1, (int) operand2);
				} else {
					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftLeft((byte[]) operand1, (int) operand2);
				}
			}
		} else if (operator.equals(">>")) {
			if (operand1 instanceof MessageValue) {
				operand1 = ((MessageValue) operand1).getBytes();

				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftRight((byte[]) operand1, (int) operand2);
				} else {
					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftRight((byte[]) operand1, (int) operand2);
				}
			} else {
				if (operand2 instanceof MessageValue) {
					operand2 = MessageDataSetHandler
							.decode((MessageValue) operand2);

					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftRight((byte[]) operand1, (int) operand2);
				} else {
					if (!(operand2 instanceof Integer) || !(operand1 instanceof byte[])) {
						return null;
					}
					return shiftRight((byte[]) operand1, (int) operand2);
				}
			}
		}

		// Reached for an unknown operator or when the "+" to "/" branches get operands of
		// unsupported types.
		return null;
	}

	/**
	 * Uses int arithmetic, so overflow wraps: Integer.MAX_VALUE + 1 gives the bytes of
	 * Integer.MIN_VALUE.
	 */
	private static byte[] addInts(int i1, int i2) {
		int result = i1 + i2;
		return ByteUtils.intToBytes(result);
	}

	/**
	 * Throws UnsupportedEncodingException if charsetName is not a known charset.
	 */
	private static byte[] concat(String i1, String i2, String charsetName)
			throws UnsupportedEncodingException {
		String result = i1 + i2;
		return result.getBytes(charsetName);
	}

	/**
	 * Returns null if either side is null. Otherwise the shorter array is zero-padded on the left
	 * so that both are right-aligned, and the result has the longer length.
	 */
	private static byte[] andBytes(byte[] b1, byte[] b2) {
		int length_b1, length_b2;
		int index = 0;

		if (b1 == null) {

		} else if (b2 == null) {

		} else {
			length_b1 = b1.length;
			length_b2 = b2.length;

			// Example: [0x0F, 0xF0] & [0x3C] pads the second array to [0x00, 0x3C] and gives
			// [0x00, 0x30].
			if (length_b1 > length_b2) {
				byte[] tmpBuf = new byte[length_b1];

				System.arraycopy(b2, 0, tmpBuf, index + (length_b1 - length_b2),
						length_b2);

				b2 = tmpBuf;
			} else if (length_b1 < length_b2) {
				byte[] tmpBuf = new byte[length_b2];

				System.arraycopy(b1, 0, tmpBuf, index + (length_b2 - length_b1),
						length_b1);

				b1 = tmpBuf;
			}

			// Bytes are sign-extended to int before the AND, but the cast back to byte keeps only
			// the low 8 bits, so the result is correct per byte.
			byte[] result = new byte[b1.length];
			for (int i = 0; i < result.length; ++i) {
				int i1 = b1[i];
				int i2 = b2[i];
				i1 &= i2;
				result[i] = (byte) i1;
			}

			return result;
		}

		return null;
	}

	/**
	 * Same null and padding rules as andBytes. Example: [0x0F, 0xF0] | [0x3C] gives [0x0F, 0xFC].
	 */
	private static byte[] orBytes(byte[] b1, byte[] b2) {
		int length_b1, length_b2;
		int index = 0;

		if (b1 == null) {

		} else if (b2 == null) {

		} else {
			length_b1 = b1.length;
			length_b2 = b2.length;

			if (length_b1 > length_b2) {
				byte[] tmpBuf = new byte[length_b1];

				System.arraycopy(b2, 0, tmpBuf, index + (length_b1 - length_b2),
						length_b2);

				b2 = tmpBuf;
			} else if (length_b1 < length_b2) {
				byte[] tmpBuf = new byte[length_b2];

				System.arraycopy(b1, 0, tmpBuf, index + (length_b2 - length_b1),
						length_b1);

				b1 = tmpBuf;
			}

			byte[] result = new byte[b1.length];
			for (int i = 0; i < result.length; ++i) {
				int i1 = b1[i];
				int i2 = b2[i];
				i1 |= i2;
				result[i] = (byte) i1;
			}

			return result;
		}

		return null;
	}

	/**
	 * Treats the array as one bit string, most significant byte first, and shifts it right by pos
	 * bits in place. It returns the same array, so the caller's array changes. The array must be
	 * non-empty because b[0] is read first.
	 */
	private static byte[] shiftRight(byte[] b, int pos) {
		if (checkRanges) {

		} else if (pos <= 0 || pos > 7) {
			throw new AssertionError();
		}

		// Each byte takes the low pos bits of the byte before it, moved up by 8 - pos into its top
		// bits.
		int shift_pos = 8 - pos;
		int curr_byte, prev_byte, double_byte;
		byte tmpByte;
		// 이동 전 이전 바이트의 원래 값
		byte prevOrigByte = b[0];

		// The previous byte's original value is needed because b[i - 1] has already been
		// overwritten. Example with pos 4: [0x12, 0x34] becomes [0x01, 0x23].
		for (int i = 0; i < b.length; i++) {
			tmpByte = b[i];
			// The first byte has no byte before it, so zeros fill its top bits.
			if (i == 0) {
				curr_byte = (int) tmpByte;
				curr_byte &= 0xFF;
				curr_byte >>= pos;

				b[i] = (byte) curr_byte;
			} else {
				prev_byte = (int) prevOrigByte;
				prev_byte &= 0xFF;

				curr_byte = (int) tmpByte;
				curr_byte &= 0xFF;

				curr_byte >>= pos;

				// Bits carried above bit 7 are cut off by the byte cast below.
				double_byte = (prev_byte << shift_pos);

				curr_byte |= double_byte;

				b[i] = (byte) curr_byte;
			}
			// Keep the unshifted value for the next byte's carry.
			prevOrigByte = tmpByte;

		}
		return b;
	}

	/**
	 * Shifts the whole array left by pos bits in place, least significant byte last, and returns
	 * the same array. Bits leaving the first byte are lost. Example with pos 4: [0x12, 0x34]
	 * becomes [0x23, 0x40].
	 */
	private static byte[] shiftLeft(byte[] b, int pos) {
		if (checkRanges) {

		} else if (pos <= 0 || pos > 7) {
			throw new AssertionError();
		}

		int shift_pos = 8 - pos;
		int curr_byte, next_byte, double_byte;
		byte tmpByte;
		// 이동 전 다음 바이트의 원래 값
		byte nextOrigByte = b[b.length - 1];

		// Walks from the last byte back to the first, so each byte can pull in the top bits of the
		// byte after it.
		for (int i = b.length - 1; i >= 0; i--) {
			tmpByte = b[i];
			// The last byte gets zeros in its low bits, and the byte cast drops its shifted-out
			// high bits.
			if (i == (b.length - 1)) {
				curr_byte = (int) tmpByte;
				curr_byte &= 0xFF;
				curr_byte <<= pos;

				b[i] = (byte) curr_byte;
			} else {
				next_byte = (int) nextOrigByte;
				next_byte &= 0xFF;

				curr_byte = (int) tmpByte;
				curr_byte &= 0xFF;

				curr_byte <<= pos;

				// The top pos bits of the next byte's original value fill this byte's low bits.
				double_byte = (next_byte >> shift_pos);

				curr_byte |= double_byte;

				b[i] = (byte) curr_byte;
			}
			// Keep the unshifted value for the carry into the byte before this one.
			nextOrigByte = tmpByte;

		}
		return b;
	}

	/**
	 * Wraps on overflow like addInts.
	 */
	private static byte[] subtractInts(int i1, int i2) {
		int result = i1 - i2;
		return ByteUtils.intToBytes(result);
	}

	/**
	 * Wraps on overflow: 65536 * 65536 gives the bytes of 0.
	 */
	private static byte[] multiplyInts(int i1, int i2) {
		int result = i1 * i2;
		return ByteUtils.intToBytes(result);
	}

	/**
	 * Integer division truncates toward zero, so -7 / 2 gives the bytes of -3.
	 */
	private static byte[] divideInts(int i1, int i2) {
		if (i2 == 0) {
			return null;
		}
		int result = i1 / i2;
		return ByteUtils.intToBytes(result);
	}

	/**
	 * Anything that is not already a byte[] maps to null, which the bitwise helpers turn into a
	 * null result.
	 */
	private static byte[] toByteArray(Object operand) {
		return operand instanceof byte[] ? (byte[]) operand : null;
	}

	private static byte[] inflate(byte[] bytes) throws DataFormatException,
			IOException {

		// Empty input is not inflated, and null is returned.
		if (bytes.length == 0) {

		} else {

			// A default Inflater expects zlib-wrapped data; malformed input makes inflate throw
			// DataFormatException to the caller.
			Inflater decompressor = new Inflater();
			decompressor.setInput(bytes);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];

			int check = 0;
			// Output is gathered 1024 bytes at a time until the stream reports it is finished.
			while (!decompressor.finished()) {
				int count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
				++check;
				// The loop is capped at 10000 passes, so input that never finishes, such as a
				// truncated stream where inflate keeps returning 0, cannot loop forever. This also
				// caps normal output near 10000 * 1024 = 10,240,000 bytes.
				if (check > 10000) {
					break;
				}
			}

			// Hitting the cap gives null instead of partial output.
			if (check > 10000) {

				return null;
			}
			bos.close();

			// Frees the Inflater's native resources once the stream has finished.
			decompressor.end();

			return bos.toByteArray();
		}

		return null;
	}

	/**
	 * Loads className, builds it with its public no-argument constructor, treats the object as a
	 * Session and returns its getValue(). Each reflective failure in the catch list is reported
	 * and logged, and null is returned.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object invokePlugin(HashMap paramHashMap, String className) {

		try {
			Class c = Class.forName(className);
			Class[] argTypes = new Class[] {};
			if (c == null) {

			} else {
				Constructor constructor;
				// The class must declare a public constructor that takes no arguments, or
				// NoSuchMethodException is caught below.
				constructor = c.getConstructor(argTypes);

				Object[] argument = new Object[] {};
				Object obj = (Object) constructor.newInstance(argument);
				// The plugin class must implement Session for this cast to succeed.
				Session session = (Session) obj;

				return session.getValue();
			}
		} catch (NoSuchMethodException e) {
			// The reflective failures in this catch list are handled the same way: report, log
			// under TAG, then fall through to return null.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		} catch (ClassNotFoundException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		} catch (IllegalArgumentException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		} catch (InstantiationException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		} catch (IllegalAccessException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		} catch (InvocationTargetException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
		}

		return null;
	}

}

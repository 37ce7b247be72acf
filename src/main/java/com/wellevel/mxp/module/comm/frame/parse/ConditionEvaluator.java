/*
 * Evaluates comparison expressions against binary message data and builds those expressions from
 * JSON. parseExpression turns a JSON object into an Expression, passing nested operand objects to
 * FieldCodec and gathering unrecognized keys as extras. evaluate resolves each operand to a String
 * or Integer, either by looking a name up in the shared MessageDataSetHandler and decoding it, or
 * by slicing bytes out of a message for a BinaryField, then applies the operator. A missing
 * operand or operator, a missing byte source, a non-Integer field length, mismatched operand types
 * or an unknown operator make the result false.
 */
package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.socket.data.MessageDataSetHandler;
import com.wellevel.mxp.module.comm.socket.data.MessageValue;
import com.wellevel.mxp.module.comm.model.BinaryField;
import com.wellevel.mxp.module.comm.model.Expression;

import java.io.IOException;
import java.util.Iterator;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionEvaluator {
    /**
     * Created when the class loads and returned by getInstance; the constructor is private, so no
     * other instance can be made.
     */
    private static ConditionEvaluator instance = new ConditionEvaluator();

    private String name;
    private String path;
    private String type;
    private String value;
    private String description;

    private static boolean stringEquals(String str, String str2) {
        return str.equals(str2);
    }

    private static boolean stringNotEquals(String str, String str2) {
        return !str.equals(str2);
    }

    /**
     * Uses String.compareTo, which compares character by character rather than numerically.
     */
    private static boolean stringGreater(String str, String str2) {
        return str.compareTo(str2) > 0;
    }

    private static boolean stringLess(String str, String str2) {
        return str.compareTo(str2) < 0;
    }

    private static boolean intEquals(int i, int i2) {
        return i == i2;
    }

    private static boolean intNotEquals(int i, int i2) {
        return i != i2;
    }

    private static boolean intGreater(int i, int i2) {
        return i > i2;
    }

    private static boolean intLess(int i, int i2) {
        return i < i2;
    }

    private static boolean intGreaterOrEqual(int i, int i2) {
        return i >= i2;
    }

    private static boolean intLessOrEqual(int i, int i2) {
        return i <= i2;
    }

    /**
     * evaluate and compareValues are instance methods but read no instance fields, so every caller
     * can share this one object.
     */
    public static ConditionEvaluator getInstance() {
        return instance;
    }

    private ConditionEvaluator() {
    }

    /**
     * Builds an Expression from a JSON object and returns null for null input. The keys operator,
     * leftOperand, rightOperand and class fill the matching parts of the Expression. Every other
     * key except android is copied into a new extras object, which stays null when there are none.
     */
    public static Expression parseExpression(JSONObject jSONObject) throws JSONException {
        Object obj;
        String str;
        FieldCodec fieldCodec = FieldCodec.getInstance();
        if (jSONObject == null) {
            return null;
        }
        // Any key besides the known ones is collected into the extras object.
        Iterator<String> keys = jSONObject.keys();
        JSONObject jSONObject2 = null;
        while (keys.hasNext()) {
            String next = keys.next();
            if (!next.equals("operator") && !next.equals("android") && !next.equals("class") && !next.equals("leftOperand") && !next.equals("rightOperand")) {
                if (jSONObject2 == null) {
                    jSONObject2 = new JSONObject();
                }
                jSONObject2.put(next, jSONObject.get(next));
            }
        }
        // A missing operator stays null, and evaluate then returns false.
        String str2 = jSONObject.has("operator") ? jSONObject.getString("operator") : null;
        // An operand given as a JSON object is handed to FieldCodec.parseField. Strings, numbers
        // and other values are stored as they are, and evaluate later accepts only a String or a
        // BinaryField.
        if (jSONObject.has("leftOperand")) {
            Object obj2 = jSONObject.get("leftOperand");
            if (obj2 instanceof JSONObject) {
                obj2 = fieldCodec.parseField((JSONObject) obj2);
            }
            obj = obj2;
        } else {
            obj = null;
        }
        Object obj3 = jSONObject.has("rightOperand") ? jSONObject.get("rightOperand") : null;
        if (obj3 instanceof JSONObject) {
            obj3 = fieldCodec.parseField((JSONObject) obj3);
        }
        // The class name comes from the android key inside a nested class object; getJSONObject
        // throws JSONException when class is not an object.
        if (jSONObject.has("class")) {
            JSONObject jSONObject3 = jSONObject.getJSONObject("class");
            str = jSONObject3.has("android") ? jSONObject3.getString("android") : null;
        } else {
            str = null;
        }
        return new Expression.Builder().setOperator(str2).setLeftOperand(obj).setRightOperand(obj3).setClassName(str).setExtras(jSONObject2).build();
    }

    /**
     * Resolves both operands of expression and compares them, using bArr as the default byte
     * source for BinaryField operands. A String operand names a stored message to decode, or stays
     * a literal when no message has that name. A BinaryField operand becomes the String decoded
     * from a slice of bytes. IOException can come from new String when a field's charset name is
     * unknown, because UnsupportedEncodingException is an IOException.
     */
    public final boolean evaluate(Expression expression, byte[] bArr) throws DataFormatException, IOException {
        byte[] bArr2;
        boolean z;
        String operator = expression.getOperator();
        Object leftOperand = expression.getLeftOperand();
        Object rightOperand = expression.getRightOperand();
        MessageDataSetHandler messageDataSetHandler = MessageDataSetHandler.getInstance();
        boolean z2 = false;
        // All three parts are required; a null in any of them gives false before any lookup is
        // made.
        if (leftOperand == null || rightOperand == null || operator == null) {
            return false;
        }
        // Example: a leftOperand of "temp" decodes the stored message named temp when one exists;
        // when none does, it stays the literal "temp".
        if (leftOperand instanceof String) {
            MessageValue messageValue = (MessageValue) messageDataSetHandler.get((String) leftOperand);
            if (messageValue != null) {
                leftOperand = MessageDataSetHandler.decode(messageValue);
            }
            bArr2 = bArr;
        } else if (leftOperand instanceof BinaryField) {
            bArr2 = bArr;
            BinaryField binaryField = (BinaryField) leftOperand;
            String name2 = binaryField.getName();
            int offset = binaryField.getOffset();
            if (name2 != null && messageDataSetHandler.get(name2) != null) {
                bArr2 = ((MessageValue) messageDataSetHandler.get(name2)).getBytes();
            }
            if (bArr2 == null) {
                return false;
            }
            // The field's value gives its byte length, either directly as an Integer or as the
            // name of a stored message whose decoded value is that length.
            Object value = binaryField.getValue();
            if (value instanceof String) {
                value = MessageDataSetHandler.decode((MessageValue) messageDataSetHandler.get((String) value));
            }
            if (value == null || !(value instanceof Integer)) {
                return false;
            }
            Integer num = (Integer) value;
            // Example: offset 4, value 3 copies bytes 4..6; if offset + length exceeds the source,
            // the condition is false.
            if (offset + num.intValue() > bArr2.length) {
                return false;
            }
            byte[] bArr3 = new byte[num.intValue()];
            System.arraycopy(bArr2, offset, bArr3, 0, num.intValue());
            // The field's charset name decides how the slice becomes text; BinaryField.Builder
            // sets UTF-8 as the default.
            leftOperand = new String(bArr3, binaryField.getCharset());
            // bArr2 now holds only the sliced bytes, so an unnamed right field slices from this
            // copy and not from bArr.
            bArr2 = bArr3;
        } else {
            return false;
        }
        if (rightOperand instanceof String) {
            MessageValue messageValue2 = (MessageValue) messageDataSetHandler.get((String) rightOperand);
            if (messageValue2 != null) {
                rightOperand = MessageDataSetHandler.decode(messageValue2);
            }
        } else if (rightOperand instanceof BinaryField) {
            // Unlike the left side, a named right field never falls back to bArr. An unnamed right
            // field reuses bArr2, which is bArr after a String left operand and the left field's
            // slice after a BinaryField left operand. Example: with a 4-byte left slice, an
            // unnamed right field at offset 0 with length 2 reads the first 2 bytes of that slice.
            BinaryField binaryField2 = (BinaryField) rightOperand;
            String name3 = binaryField2.getName();
            int offset2 = binaryField2.getOffset();
            // A name with no stored message makes the condition false.
            if (name3 != null) {
                MessageValue messageValue3 = (MessageValue) messageDataSetHandler.get(name3);
                bArr2 = messageValue3 != null ? messageValue3.getBytes() : null;
            }
            if (bArr2 == null) {
                return false;
            }
            Object value2 = binaryField2.getValue();
            if (value2 instanceof String) {
                value2 = MessageDataSetHandler.decode((MessageValue) messageDataSetHandler.get((String) value2));
            }
            if (value2 == null || !(value2 instanceof Integer)) {
                return false;
            }
            Integer num2 = (Integer) value2;
            byte[] bArr4 = new byte[num2.intValue()];
            System.arraycopy(bArr2, offset2, bArr4, 0, num2.intValue());
            // The right field becomes a String, so it can only match a String left operand.
            rightOperand = new String(bArr4, binaryField2.getCharset());
        } else {
            // Any other right operand, including a plain number kept from the JSON, gives false.
            return false;
        }
        // Each operator compares two Integers numerically or two Strings with equals or compareTo;
        // mixed types, such as a decoded Integer against a sliced String, give false.
        if (operator.equals("==")) {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intEquals(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else if (!(leftOperand instanceof String) || !(rightOperand instanceof String)) {
                return false;
            } else {
                z = stringEquals((String) leftOperand, (String) rightOperand);
            }
        } else if (operator.equals(">")) {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intGreater(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else if (!(leftOperand instanceof String) || !(rightOperand instanceof String)) {
                return false;
            } else {
                // Example: with left "10" and right "9", '1' sorts before '9', so the result here
                // is false, while 10 > 9 as two Integers is true.
                z = stringGreater((String) leftOperand, (String) rightOperand);
            }
        } else if (operator.equals("<")) {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intLess(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else if (!(leftOperand instanceof String) || !(rightOperand instanceof String)) {
                return false;
            } else {
                z = stringLess((String) leftOperand, (String) rightOperand);
            }
        } else if (operator.equals(">=")) {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intGreaterOrEqual(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else {
                return false;
            }
        } else if (operator.equals("<=")) {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intLessOrEqual(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else {
                return false;
            }
        } else if (!operator.equals("!=")) {
            return false;
        } else {
            if ((leftOperand instanceof Integer) && (rightOperand instanceof Integer)) {
                if (intNotEquals(((Integer) leftOperand).intValue(), ((Integer) rightOperand).intValue())) {
                    z2 = true;
                }
                z = z2;
            } else if (!(leftOperand instanceof String) || !(rightOperand instanceof String)) {
                return false;
            } else {
                z = stringNotEquals((String) leftOperand, (String) rightOperand);
            }
        }
        return z;
    }

    /**
     * Applies operator str to obj and obj2 by the same rules as the last stage of evaluate: two
     * Integers compare numerically, two Strings use equals or compareTo, >= and <= need Integers,
     * and anything else is false. str must not be null, because str.equals is called on it.
     */
    private boolean compareValues(String str, Object obj, Object obj2) {
        if (str.equals("==")) {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intEquals(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            if ((obj instanceof String) && (obj2 instanceof String)) {
                return stringEquals((String) obj, (String) obj2);
            }
            return false;
        } else if (str.equals(">")) {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intGreater(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            if ((obj instanceof String) && (obj2 instanceof String)) {
                return stringGreater((String) obj, (String) obj2);
            }
            return false;
        } else if (str.equals("<")) {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intLess(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            if ((obj instanceof String) && (obj2 instanceof String)) {
                return stringLess((String) obj, (String) obj2);
            }
            return false;
        } else if (str.equals(">=")) {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intGreaterOrEqual(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            return false;
        } else if (str.equals("<=")) {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intLessOrEqual(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            return false;
        } else if (!str.equals("!=")) {
            return false;
        } else {
            if ((obj instanceof Integer) && (obj2 instanceof Integer)) {
                return intNotEquals(((Integer) obj).intValue(), ((Integer) obj2).intValue());
            }
            if ((obj instanceof String) && (obj2 instanceof String)) {
                return stringNotEquals((String) obj, (String) obj2);
            }
            return false;
        }
    }
}

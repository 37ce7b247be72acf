/*
 * Turns a JSON object's optional "startIndex" and "length" entries into a Pair through fromJson,
 * keeping the raw values as read; a null object yields null.
 */
package com.wellevel.mxp.module.comm.frame.parse;

import com.wellevel.mxp.module.comm.model.Pair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Range(시작인덱스,길이)를 구성하기 위한 클래스. Range 필드를 Parse하여 {@link Pair} 클래스를 생성한다.
 */
public final class Range {
    private static Range instance = new Range();
    private String tag;
    private String value;

    private static Range getInstance() {
        return instance;
    }

    private Range() {
    }

    private static Pair fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }

        Object firstObject = null;
        if (json.has("startIndex")) {
            firstObject = json.get("startIndex");
        }

        Object secondObject = null;
        // A missing key leaves that side of the Pair null rather than failing, so a range may
        // carry only a start or only a length.
        if (json.has("length")) {
            secondObject = json.get("length");
        }

        return new Pair.Builder().setFirst(firstObject).setSecond(secondObject).build();
    }
}

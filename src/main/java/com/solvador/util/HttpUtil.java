package com.solvador.util;

import com.solvador.log.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP Utility Class
 * 
 */
public class HttpUtil {

	
	/**
	 * success check for HTTP response code (2xx)
	 */
	public static boolean isSuccessHttpCode(int resCode) {
	    // Integer division keeps only the hundreds digit, so 200 through 299 pass and 199 or 300
	    // do not.
	    return resCode / 100 == 2;
	}
	
	/**
	 * parse HTTP header JSON into map
	 */
	public static Map<String, String> parseHeaderValue(String logTagName, JSONObject header) {
		// Returns a partially filled map if reading a value fails midway, never null.
		Map<String, String> resultMap = null;
		
		try {
			resultMap = new HashMap<String, String>();
			Iterator<String> keysItr = header.keys();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = header.get(key);
                // A JSON null value is stored as its string form rather than skipped.
                resultMap.put(key, value.toString());
            }
		} catch (Exception e) {
			LogUtil.log(logTagName, e);
		}
		
		return resultMap;
	}

	/**
	 * true when the text is a JSON object or a JSON array
	 */
	public static boolean isValidJSON(String text) {
		if (text == null) {
			return false;
		}
		try {
			Object value = new JSONTokener(text).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray;
		} catch (Exception e) {
			return false;
		}
	}
}

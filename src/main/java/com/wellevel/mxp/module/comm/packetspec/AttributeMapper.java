/*
 * Builds, from a JSON spec, a table that maps each command string to the list of fields its
 * packets carry, and uses that table to turn a raw packet into hex strings in a JSONObject. load
 * walks the "spec" array and passes each entry's attributes to putAttributes, which stores one
 * RequestInfo per attribute under that command. decodeAll later reads the first three packet bytes
 * as the command and copies each listed byte range out.
 */
package com.wellevel.mxp.module.comm.packetspec;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wellevel.mxp.module.comm.callback.RequestInfo;

public final class AttributeMapper {
	/**
	 * Keyed by the command string; a later spec entry with the same command replaces the earlier
	 * list instead of merging with it.
	 */
	private HashMap<String, ArrayList<RequestInfo>> attributeMap = new HashMap<String, ArrayList<RequestInfo>>();
	
	private static String specKey = "spec";
	private static String commandKey = "command";
	private static String attributesKey = "attributes";
	private static String keyKey = "key";
	private static String lengthKey = "length";
	private static String indexKey = "index";
	
	/**
	 * 속성 정보를 스펙으로부터 적재한다.
	 * @param jsonData
	 * @throws JSONException
	 */
	public final void load(JSONObject jsonData) throws JSONException {
		JSONArray data = jsonData.getJSONArray(specKey);
		for (int i=0, len=data.length(); i<len; i++) {
			JSONObject spec = data.getJSONObject(i);
			String specId = spec.getString(commandKey);			// command 추출
			JSONArray attributes = spec.getJSONArray(attributesKey);
			
			putAttributes(specId, attributes);		// attributes 맵에 속성들 적재
		}
	}
	
	/**
	 * 속성을 적재한다.
	 * @param spec_id
	 * @param attributes
	 * @throws JSONException
	 */
	private void putAttributes(String spec_id, JSONArray attributes) throws JSONException {
		ArrayList<RequestInfo> fieldList = new ArrayList<RequestInfo>();
		for (int k=0, len=attributes.length(); k<len; k++) {
			JSONObject attr = attributes.getJSONObject(k);
			String name = attr.getString(keyKey);
			int len1 = attr.getInt(lengthKey);
			// The JSON "index" is the field's start byte in the packet and is passed as
			// RequestInfo's second argument, ahead of the length.
			int offset1 = attr.getInt(indexKey);
			fieldList.add(new RequestInfo(name, offset1, len1));
		}
		attributeMap.put(spec_id, fieldList);
		
	}
	
	/**
	 * 바이트 값에 대해 지정된 속성에 대한 decoding을 진행한다.
	 * @param packetBytes
	 * @param json
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	private void decodeAll(byte[] packetBytes, JSONObject json) throws UnsupportedEncodingException, JSONException {
		byte[] byteCommand = new byte[3];
		// A packet shorter than three bytes makes arraycopy throw, and the command text is decoded
		// with the platform default charset.
		System.arraycopy(packetBytes, 0, byteCommand, 0, 3);
		String cmd = new String(byteCommand);
		ArrayList<RequestInfo> fieldList = attributeMap.get(cmd);
		if (fieldList != null) {
			for (RequestInfo info : fieldList) {
				String key = info.getUrl();
				// The start index is read back through getRetryCount and the length through
				// getTimeout; a range past the packet's end makes arraycopy throw, leaving the
				// keys already put into json in place.
				int index = info.getRetryCount();
				int length = info.getTimeout();
				byte[] tempByte = new byte[length];
				System.arraycopy(packetBytes, index, tempByte, 0, length);
				json.put(key, ByteUtils.toHex(tempByte, null));
			}
		}
	}
}

package com.wellevel.mxp.module.security;

import com.wellevel.mxp.module.bytes.ByteCodec;

import org.json.JSONArray;

/**
 * Result of an MSecurity operation: the bytes of a single value or the list of values, the
 * encrypted key that goes with them, and whether the operation succeeded.
 */
public class MCryptoData {

	public byte[] data;
	public JSONArray datas;
	public String key;
	public boolean result;

	/** The bytes of the single value as hex text. */
	public String getStringData() {
		// Only `data` becomes hex; `datas`, `key` and `result` are not part of this text.
		return ByteCodec.toHex(data);
	}
}

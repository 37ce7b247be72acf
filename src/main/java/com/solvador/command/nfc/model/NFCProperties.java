/*
 * Wraps optional NFC settings parsed from JSON; getNfcvProperties returns null unless the source
 * object held an "nfcv" key, whose value must be an object or getJSONObject throws JSONException.
 */
package com.solvador.command.nfc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCProperties {

	private NFCVProperties nfcvProperties;
	
    private String name;
	public NFCProperties(JSONObject json) throws JSONException {
		
		nfcvProperties = null;
		
		if(json.has("nfcv")) {
			JSONObject nfcv = json.getJSONObject("nfcv");
			nfcvProperties = new NFCVProperties(nfcv);
		}
		
	}
	
	public final NFCVProperties getNfcvProperties() {
		return nfcvProperties;
	}

}

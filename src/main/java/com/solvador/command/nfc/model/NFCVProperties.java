/*
 * Holds the block number read from an "nfcv" JSON object, with -1 standing for an absent
 * "readBlockNumber" key.
 */
package com.solvador.command.nfc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NFCVProperties {
	
	private int readBlockNumber;
	private String label;
	
	public NFCVProperties(JSONObject nfcv) throws JSONException {
		// -1 stays when the key is missing; a value that is not a number makes getInt throw
		// JSONException.
		this.readBlockNumber = -1;
        
        if (nfcv.has("readBlockNumber")) {
                this.readBlockNumber = nfcv.getInt("readBlockNumber");
        }
	}

	public final int getReadBlockNumber() {
		return readBlockNumber;
	}

}

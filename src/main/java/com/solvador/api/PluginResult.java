/*
 * Lets plugins in this package build Cordova plugin results with a local Status enum. Each
 * constructor maps its status to Cordova's status by constant name and passes the message to the
 * matching superclass constructor.
 */
package com.solvador.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult extends org.apache.cordova.PluginResult  {

	/**
     * Status message used to signal the status back to Cordova
     */

	public enum Status {
        
		/**
		 * Names must match Cordova's Status constants exactly, because the constructors convert by
		 * name and valueOf throws IllegalArgumentException for a name Cordova lacks.
		 */
		NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR;
    }
    
    public PluginResult(Status status) {
		// Conversion by name: Status.JSON_EXCEPTION becomes the string "JSON_EXCEPTION", which
		// selects Cordova's constant of the same name.
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()));
	}
    
    public PluginResult(Status status, String message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    public PluginResult(Status status, JSONArray message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    public PluginResult(Status status, JSONObject message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    public PluginResult(Status status, int message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    public PluginResult(Status status, float message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    public PluginResult(Status status, boolean message) {
		super(org.apache.cordova.PluginResult.Status.valueOf(status.toString()), message);
	}
    
   
}

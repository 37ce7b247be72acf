/*
 * Holds two enums: an error code with message for a plugin whose status is disabled, and the
 * mapping from each plugin constant to the name used for it in configuration.
 */
package com.solvador.api;

public class MXPWrapperUtil {

	public enum Error {

		/**
		 * The trailing comma and semicolon end the constant list, which has a single entry.
		 */
		disable(-1000,"Plugin status is disable"),;

		private int code;
		private String message;
		Error(int code,String message){

			this.code = code;
			this.message = message;
		}

		public final  String getMessage() {return  message;}
		public final  int getCode() {return  code;}
	}

	public enum pluginAction {

		BAppComm("appCommunication"),
		BBarcode("barcode"),
		Camera("camera"),
		Capture("capture"),
		Contacts("contacts"),
		Geolocation("geolocation"),
		BLbs("lbs"),
		Logger("log"),
		Crypto("security"),
		Push("push"),
		Bnfc("nfc"),
		BLocalNotification("localNotification"),
		LockPlugin("lock"),
		SignaturePlugin("signature"),
		Notification("notification"),
		NetworkStatus("networkInfo"),
		Device("device"),
		Media("media"),
;

		private String confpluginName;
		pluginAction(String confpluginName){
			this.confpluginName = confpluginName;
		}

		/**
		 * Returns the string the constant was declared with; for example Crypto gives "security"
		 * and Logger gives "log".
		 */
		public final  String getPluginName() {return  confpluginName;}

	}
}

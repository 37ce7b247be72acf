/*
 * Enumerates client error kinds, each pairing a numeric code with a fixed human-readable message.
 * Codes are grouped by hundreds: 0 internal, 100 protocol, 200 file, 300 command, 400 connection,
 * 500 cancel.
 */
package com.solvador.r2client;

public enum R2ClientErrors{
	
	R2_INTERNAL_ERROR(0, "Internal Error"),
	R2_PROTOCOL_ERROR(100, "Realtime Reflection protocol format is not matched."),
	R2_FILE_REMOVE_ERROR(200, "File operation error has occured during file remove."),
	R2_FILE_WRITE_ERROR(201, "File operation error has occured during file write."),
	R2_COMMAND_ERROR(300, "Requested command is not supported."),
	R2_CONNECTION_ERROR(400, "Connection has disconnected while transfering file."),
	R2_CANCEL_ERROR(500, "User has canceled operation."),
	;
	
	private int code;
	private String message;
	 
	/**
	 * Each constant's code and message are fixed here and only read afterwards through the two
	 * getters.
	 */
	R2ClientErrors (int code, String message){
		this.code = code;
		this.message = message;		
	}
	
	public final int getCode(){
		return code;
	}
	
	public final String getMessage(){
		return message;
	}	

}

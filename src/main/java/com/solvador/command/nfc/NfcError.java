/*
 * Lists the NFC bridge's failures, each with a fixed numeric code and message; Bnfc.errorToJson
 * turns one into a JSON object with "code" and "message" keys for the JavaScript callback.
 */
package com.solvador.command.nfc;

public enum NfcError {
	NOT_SUPPORT(1, "NFC not support"),
	DISABLE(2, "NFC disabled"),
	UNKNOWN(3, "NFC unknown error"),
	JSONERROR(4, "JSON Exception"),
	IOERROR(5, "IO Exception"),
	MESSAGENOTFOUND(6, "Message not found"),
	ILLEGALSTATE(7, "Illegal State Exception start or stop NFC"),
	READERROR(8, "NFCV Tag Read Fail.");

	private int code;
	private String message;

	NfcError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}
}

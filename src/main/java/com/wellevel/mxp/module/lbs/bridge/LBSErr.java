package com.wellevel.mxp.module.lbs.bridge;

/**
 * The errors BLbs answers with, sent to the page as {code, message}.
 */
enum LBSErr {
	/**
	 * The page sees the code and message, so changing a code changes what it receives; the
	 * constant order does not.
	 */
	INVALID_PARAM(100, "Invalid parameter"),
	UNAVAILABLE_SERVICE(200, "Location service is not available"),
	UNKNOWN_POSIOTION(300, "Unknown position"),
	UNKNOWN_ADDRESS(400, "Unknown address"),
	NETWORK_FAIL(500, "Network failure");

	private final int code;
	private final String message;

	LBSErr(int code, String message) {
		this.code = code;
		this.message = message;
	}

	int getCode() {
		return code;
	}

	String getMessage() {
		return message;
	}
}

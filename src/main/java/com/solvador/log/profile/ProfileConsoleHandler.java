/*
 * Prints profile messages to logcat under the PROFILE tag when their level, as mapped by LogUtil,
 * is at or above the console level.
 */
package com.solvador.log.profile;

import android.util.Log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogConsoleHandler;
import com.solvador.log.LogUtil;

/**
 * Console Handler 구현.
 */
public class ProfileConsoleHandler extends LogConsoleHandler {
	private static final String TAG = "PROFILE";
	@Override
	public boolean onLogMessageWrite(String msg, String logType) {
		if (MxpBaseProperties.ConsoleLogLevel <= LogUtil.getLogLevel(logType)) {
			Log.println(Log.VERBOSE, TAG, msg);
		}
		// Returns true whether or not the message was printed.
		return true;
	}
}

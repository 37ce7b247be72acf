package com.solvador.report;

import android.content.Context;

import com.solvador.log.LogUtil;

public final class ReportLogger {

	private static ReportLogger instance = new ReportLogger();

	public static ReportLogger getInstance() {
		return instance;
	}
	
	private ReportLogger() {
		
	}
	
	/**
	 * Forwards a message only when reporting is enabled and the tag, read as a level, is at or
	 * above the server's minimum; e.g. minimum WARN passes "ERROR" but not "INFO".
	 */
	public static void log(Context context, String message, String tag) {
		StringBuffer buffer = new StringBuffer();
		
		// ignore log level 6, and the engine's own SYSTEM trace: the report request writes to it,
		// so reporting it would post another report for each report
		if (LogUtil.getLogLevel(tag) == 6 || "SYSTEM".equals(tag)) {
			return;
		}
	
		if (MXPReportHandler.reportAvailable) {
			// Tags that are not level names parse as SYSTEM, the highest ordinal, so they always
			// pass this check.
			if (MXPReportHandler.reportLogLevel.ordinal() <= MXPReportHandler.getInstance().parseLogLevel(tag).ordinal()) {
				message = buffer.append("<").append(tag).append("> ").append(message).toString();
				buffer.setLength(0);
				MXPReportHandler.getInstance().reportRuntimeMessage(context, message);
			}
		}
	}
}

/*
 * Appends a profile message plus a newline through the inherited lwrite when its level meets the
 * file level. A write error is reported, not thrown.
 */
package com.solvador.log.profile;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogFileHandler;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.IOException;

/**
 * File Handler 구현.
 */
public class ProfileLogFileHandler extends LogFileHandler {

	@Override
	public boolean onLogMessageWrite(String message, String logType) {
		if (MxpBaseProperties.FileLogLevel <= LogUtil.getLogLevel(logType)) {
			try {
				this.lwrite(message+"\n");
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		return true;
	}
}

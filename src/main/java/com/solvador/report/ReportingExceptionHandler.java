package com.solvador.report;

import android.app.Application;

import com.solvador.command.MxpBaseProperties;

public final class ReportingExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Application application;

	/**
	 * The application argument is not stored, so the application field stays null.
	 */
	public ReportingExceptionHandler(
			Thread.UncaughtExceptionHandler defaultHandler, Application application) {
		this.defaultHandler = defaultHandler;
		
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The exception is reported only when exception reporting is on; the default handler
		// always runs.
		if(MxpBaseProperties.exceptionReport){
			MXPReportHandler.getInstance().reportThrowable(e);
		}
		defaultHandler.uncaughtException(t, e);
		
	}
}

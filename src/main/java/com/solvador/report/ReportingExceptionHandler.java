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
		// The default handler runs only when exception reporting is on; otherwise the uncaught
		// exception is swallowed here.
		if(MxpBaseProperties.exceptionReport){
			MXPReportHandler.getInstance().reportThrowable(e);
			defaultHandler.uncaughtException(t, e);
		}
		
	}
}

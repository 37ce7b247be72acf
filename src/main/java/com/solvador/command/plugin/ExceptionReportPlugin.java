/*
 * Installs crash reporting and sends device information. At application creation, when
 * MxpBaseProperties.exceptionReport is set, a ReportingExceptionHandler becomes the process
 * default; it wraps whatever handler was the default before it. At activity creation, device info
 * goes out through MXPReportHandler.
 */
package com.solvador.command.plugin;

import android.app.Application;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.report.MXPReportHandler;
import com.solvador.report.ReportingExceptionHandler;

import java.lang.Thread.UncaughtExceptionHandler;

public final class ExceptionReportPlugin extends MXPAppContextPlugin {
	@Override
	public boolean onAppCreate(MXPBaseActivity callbackContext, Bundle savedInstanceState) {
		MXPReportHandler.getInstance().sendDeviceInfo(callbackContext);
		return true;
	}

	@Override
	public boolean onApplicationCreate(Application application){
		if(MxpBaseProperties.exceptionReport){
			UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

			// The instanceof check stops a repeated call from wrapping a ReportingExceptionHandler
			// inside another one.
			if(!(currentHandler instanceof ReportingExceptionHandler)){
				UncaughtExceptionHandler exceptionReportHandler = new ReportingExceptionHandler(currentHandler, application);
				Thread.setDefaultUncaughtExceptionHandler(exceptionReportHandler);
			}
		}

		return true;
	}
}

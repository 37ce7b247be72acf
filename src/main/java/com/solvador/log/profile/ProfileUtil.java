/*
 * Turns a JSON array text of eight strings into one MxpLogger profile record. It also sets a
 * JavaScript flag in the WebView when profiling is on.
 */
package com.solvador.log.profile;

import android.webkit.WebView;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import org.json.JSONArray;

public class ProfileUtil {

	public static void processProfile(String serviceName, String transKey){
		try {
			JSONArray jsonArray = new JSONArray(transKey);
			// Any parse error, or an array with fewer than eight entries, throws and is reported;
			// no record is made.
			MxpLogger.profile(jsonArray.getString(0), jsonArray.getString(1), jsonArray.getString(2), jsonArray.getString(3), jsonArray.getString(4), jsonArray.getString(5), jsonArray.getString(6), jsonArray.getString(7));
		}catch(Exception ex){
			MXPReportHandler.getInstance().reportThrowable(ex);
		}
	}

	public static final void useProfile(WebView myWebView) {
		if (MxpBaseProperties.ConsoleLogUse | MxpBaseProperties.FileLogUse | MxpBaseProperties.TransactionLogUse) {
			// The flag is set only when some log output is enabled and at least one configured
			// level equals MXPPROFILE (6).
			if (MxpBaseProperties.ConsoleLogLevel == MxpLogger.MXPPROFILE || MxpBaseProperties.FileLogLevel == MxpLogger.MXPPROFILE || MxpBaseProperties.TransactionLogLevel == MxpLogger.MXPPROFILE) {
				// The try/catch in the script keeps pages without an Mxp object from throwing.
				myWebView.loadUrl("javascript:try{Mxp.useProfile=true;}catch(e){}");
			}
		}
	}
}

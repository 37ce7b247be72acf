/*
 * A singleton that sends device details and report messages to a server as JSON POST requests to
 * URLs under MxpBaseProperties.destination. sendDeviceInfo posts to "/reportable.rest". Its
 * callback sets the static reportAvailable and reportLogLevel, which postReport and ReportLogger
 * read. Because postReport sends nothing while reportAvailable is false, every report made before
 * a successful device-info response is dropped. Runtime messages pass only when runtimeReport is
 * on, and exceptions only when exceptionReport is on.
 */
package com.solvador.report;

import android.content.Context;

import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.wellevel.mxp.module.comm.callback.RequestInfo.RequestListener;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.util.HttpUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class MXPReportHandler {
	
	private static MXPReportHandler instance = new MXPReportHandler();
	private String serverAddress;
	private String cachedText;
	
	/**
	 * Starts false and becomes true only when versionCheckCallback sees a 2xx response whose body
	 * is not "false"; a failed request sets it back to false.
	 */
	public static boolean reportAvailable = false;
	/**
	 * ReportLogger forwards a tagged message only when this level's ordinal is at most the tag's
	 * ordinal, so with WARN the tags WARN, ERROR, FATAL and SYSTEM pass and DEBUG and INFO are
	 * dropped.
	 */
	public static MXPReportLogLevel reportLogLevel = MXPReportLogLevel.SYSTEM;
	
	/**
	 * The empty string means not loaded yet, so getEngineVersion retries the resource on every
	 * call until it finds a "version" entry.
	 */
	private static String engineVersion = "";
	
	/**
	 * The declaration order is significant because ReportLogger compares ordinals; reordering or
	 * inserting constants changes which messages get posted.
	 */
	public enum MXPReportLogLevel {
		DEBUG,
		INFO,
		WARN,
		ERROR,
		FATAL,
		SYSTEM
	}

	/**
	 * Constant names are sent verbatim as JSON keys through name(), so renaming one changes the
	 * request body the server receives.
	 */
	enum reportableBodyKey {
		appName,
		appId,
		model,
		uniqueId,
		MXPVersion,
		version,
		alias
	}
	/**
	 * These are the keys of the device-info body plus the time the report was made and its text.
	 */
	enum reportBodyKey {
		appName,
		appId,
		model,
		uniqueId,
		MXPVersion,
		version,
		alias,
		occuredDateTime,
		message
	}
	
	/**
	 * Needs at least one of the two report flags and a destination that is not the empty string.
	 */
	private static boolean isReportEnabled() {
		return (MxpBaseProperties.runtimeReport || MxpBaseProperties.exceptionReport)
				&& !"".equals((MxpBaseProperties.destination));
	}
	
	public static MXPReportHandler getInstance(){
		return instance;
	}
	
	/**
	 * A failed load is printed and caught, and leaves the version empty, so the request bodies
	 * then carry "" for MXPVersion.
	 */
	private static String getEngineVersion() {
		if ("".equals(engineVersion)) {
			// load version properties
			Properties versionProp = new Properties();
			try {
				versionProp.load(MXPReportHandler.class.getResourceAsStream("/com/solvador/EngineVersion.properties"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (versionProp.containsKey("version")) {
				engineVersion = versionProp.getProperty("version");
			}
		}
		
		return engineVersion;
	}
	
	/**
	 * A 2xx body of "false" turns reporting off, and any other body is read as the level, e.g.
	 * "warn" gives WARN and unknown text gives SYSTEM. A non-2xx status turns reporting off and
	 * resets the level to SYSTEM, while a failed request keeps the last level.
	 */
	private RequestListener versionCheckCallback = new RequestListener() {

		@Override
		public void requestSuccessed(HashMap<?, ?> hashmap) {
			// Assumes the map always carries "status" and "response"; a missing key or non-numeric
			// status throws here.
			if (HttpUtil.isSuccessHttpCode(Integer.parseInt(hashmap.get("status").toString()))) {
				String result = hashmap.get("response").toString();
				if (result.equals("false")) {
					reportAvailable = false;
				} else {
					reportAvailable = true;
					reportLogLevel = parseLogLevel(result);
				}
			} else {
				reportAvailable = false;
				reportLogLevel = MXPReportLogLevel.SYSTEM;
			}
		}
		
		@Override
		public void requestSendDataSize(HashMap<?, ?> hashmap, int step,
				int totalSize, int currentSize) {
			
		}
		
		@Override
		public void requestReceiveDataSize(HashMap<?, ?> hashmap, int step,
				int totalSize, int currentSize) {
			
		}
		
		@Override
		public void requestFailed(HashMap<?, ?> hashmap) {
			reportAvailable = false;
		}
	};
	
	/**
	 * Report responses are ignored, so a failed report post leaves reportAvailable unchanged.
	 */
	private RequestListener noOpCallback = new RequestListener() {

		@Override
		public void requestSuccessed(HashMap<?, ?> hashmap) {
		}
		
		@Override
		public void requestSendDataSize(HashMap<?, ?> hashmap, int step,
				int totalSize, int currentSize) {
			
		}
		
		@Override
		public void requestReceiveDataSize(HashMap<?, ?> hashmap, int step,
				int totalSize, int currentSize) {
			
		}
		
		@Override
		public void requestFailed(HashMap<?, ?> hashmap) {
			
		}
	};
	
	private MXPReportHandler() {
		
	}
	
	/**
	 * This is the only call shown that can switch reportAvailable on, so it must run before any
	 * report can be posted; the request is asynchronous and returns at once.
	 */
	public void sendDeviceInfo(Context context) {
		try {
			if (isReportEnabled()) {
				// request device info
				MHttpManager reqReportable = new MHttpManager();
				reqReportable.setRequestMethod("POST");
				reqReportable.setRequestURL(MxpBaseProperties.destination +"/reportable.rest");
				reqReportable.setRequestHeader("Content-Type","application/json");
				reqReportable.setRequestHeader("Accept-Charset","utf-8");
				
				JSONObject jsonData = new JSONObject();
				jsonData.put(reportableBodyKey.appName.name(), DeviceUtil.getAppName(context)); // app Name
				jsonData.put(reportableBodyKey.appId.name(), context.getPackageName()); // app package name
				jsonData.put(reportableBodyKey.model.name(), DeviceUtil.getModel()); // android device model name 
				jsonData.put(reportableBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(context)); // android device unique id
				jsonData.put(reportableBodyKey.MXPVersion.name(), getEngineVersion()); // engine version
				jsonData.put(reportableBodyKey.version.name(), DeviceUtil.getOsVersion());
				jsonData.put(reportableBodyKey.alias.name(), DeviceUtil.getAppName(context)); // app alias Name
				reqReportable.setBodyData(jsonData.toString());
				
				
				// request data to server
				reqReportable.requestAsynchronous(versionCheckCallback);
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private static String currentTimestamp() {
		// A new formatter per call, at millisecond precision in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		
		return sdf.format(new Date(System.currentTimeMillis()));
	}
	
	private void reportExceptionMessage(Context context, String message) {
		StringBuffer buffer = new StringBuffer();
		
		if (MxpBaseProperties.exceptionReport) {
			buffer.append("[Exception] ").append(message);
			postReport(context, buffer.toString());
		}
	}
	
	/**
	 * Uses the application-wide context instead of a caller's, so it works where no Context is at
	 * hand, such as an uncaught-exception handler.
	 */
	public void reportThrowable(Throwable e) {
		StringBuffer buffer = new StringBuffer();
		
		if (MxpBaseProperties.exceptionReport) {
			String msg = stackTraceToString(e);
			buffer.append("[Exception] ").append(msg);
			postReport(MXPApplication.getContext(), buffer.toString());
		}
	}
	
	public void report(Throwable e) {
		reportThrowable(e);
	}
	
	/**
	 * The message is posted unchanged, without the "[Exception] " prefix that the exception paths
	 * add.
	 */
	public void reportRuntimeMessage(Context context, String message) {
		if (MxpBaseProperties.runtimeReport) {
			postReport(context, message);
		}
	}
	
	/**
	 * Prints the throwable and then each cause in turn into one string, walking getCause until it
	 * returns null.
	 */
	private static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Throwable tmp = e;
		while (tmp != null) {
			tmp.printStackTrace(pw);
			tmp = tmp.getCause();
		}
		String trace = sw.toString();
		pw.close();
		
		return trace;
	}
	
	/**
	 * A null context or reportAvailable being false returns silently. Only JSONException is
	 * caught, so other failures reach the caller. The body is pretty-printed with an indent of
	 * five spaces.
	 */
	private void postReport(Context context, String message) {
		if (context == null) 
			return;
		try {
			if (reportAvailable) {
				MHttpManager reqReport = new MHttpManager();
				reqReport.setRequestMethod("POST");
				reqReport.setRequestURL(MxpBaseProperties.destination + "/report.rest");
				reqReport.setRequestHeader("Content-Type","application/json");
				reqReport.setRequestHeader("Accept-Charset","utf-8");
				
				JSONObject jsonData = new JSONObject();
				jsonData.put(reportBodyKey.appName.name(), DeviceUtil.getAppName(context)); // app Name
				jsonData.put(reportBodyKey.appId.name(), context.getPackageName()); // app package name
				jsonData.put(reportBodyKey.model.name(), DeviceUtil.getModel()); // android device model name 
				jsonData.put(reportBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(context)); // android device unique id
				jsonData.put(reportBodyKey.MXPVersion.name(), getEngineVersion()); // engine version
				jsonData.put(reportBodyKey.version.name(), DeviceUtil.getOsVersion());
				jsonData.put(reportBodyKey.alias.name(), DeviceUtil.getAppName(context)); // app alias Name
				jsonData.put(reportBodyKey.message.name(), message);
				jsonData.put(reportBodyKey.occuredDateTime.name(), currentTimestamp());
				
				reqReport.setBodyData(jsonData.toString(5));
				
				
				// request data to server
				reqReport.requestAsynchronous(noOpCallback);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	// for debug dump used
	private static void dumpMap(HashMap<?, ?> map) {
		Iterator iter = map.keySet().iterator();
		
		while(iter.hasNext()) {
			String key = (String)iter.next();
			Object value = map.get(key);
			if (value != null) {
				LogUtil.log("reportTest", "key = " + key + ", value = " + value.toString());
			} else {
				LogUtil.log("reportTest", "key = " + key + ", value = null");
			}
		}
	}
	
	/**
	 * Matching is case-insensitive under Locale.ENGLISH, so "info" gives INFO on every device
	 * locale; text that names no level also gives SYSTEM, and a null argument throws.
	 */
	public static MXPReportLogLevel parseLogLevel(String level) {
		if ("DEBUG".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.DEBUG;
		}
		if ("INFO".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.INFO;
		}
		if ("WARN".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.WARN;
		}
		if ("ERROR".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.ERROR;
		}
		if ("FATAL".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.FATAL;
		}
		if ("SYSTEM".equals(level.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.SYSTEM;
		}
		return MXPReportLogLevel.SYSTEM;
	}
	
}

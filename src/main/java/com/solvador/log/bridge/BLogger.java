/*
 * Maps Cordova actions from JavaScript onto MxpLogger. It covers the log levels, listing, reading
 * and deleting log files in the plain and transaction log directories, starting and ending
 * transaction logs, and setting levels. File actions check the file name, first against the log
 * directory and then against the transaction directory. A path is accepted only if its canonical
 * form lies inside one of those directories.
 */
package com.solvador.log.bridge;

import com.solvador.command.MxpBaseProperties;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * JS -> Mxp Console.log 매핑
 */
public class BLogger extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// A missing or null first argument leaves the message empty instead of failing.
		String message = "";
		try {
			if(!args.isNull(0))
				message = args.getString(0);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
		}
		// The log and setLevel actions send no callback result.
		if (action.equals("logDebug")) {
			MxpLogger.getInstance().debug(message);
		} else if (action.equals("logINFO")) {
			MxpLogger.getInstance().info(message);
		} else if (action.equals("logFatal")) {
			MxpLogger.getInstance().fatal(message);
		} else if (action.equals("logWarn")) {
			MxpLogger.getInstance().warn(message);
		} else if (action.equals("logError")) {
			MxpLogger.getInstance().error(message);
		} else if(action.equals("removeLogFile")) {
			String logDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			String trDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();
			String fullPath = logDir + File.separator;
			try {
				fullPath += args.getString(0);
				// A file missing from the log directory falls back to the same name in the
				// transaction directory.
				if(!new File(fullPath).exists())
					fullPath = trDir + File.separator + args.getString(0);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
			// If no name was read, fullPath is just logDir plus a separator. That canonicalizes to
			// logDir itself, fails the check, and yields the error.
			boolean chk = isInsideDir(fullPath, logDir, trDir) && MxpLogger.getInstance().removeLogFile(fullPath);
			if(chk)
			{
				callbackContext.success("removeLogFile");
			}
			else
			{
				callbackContext.error("File is not found");
			}

		} else if(action.equals("readEntries")) {
			String fullPath = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			String trFullPath = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();

			JSONArray normal = MxpLogger.getInstance().getLogFileList(fullPath);
			JSONArray TrLogs = MxpLogger.getInstance().getLogFileList(trFullPath);
			if(normal != null) {
				try {
					// When both settings name the same directory, both lists hold the same files,
					// so only one is sent to avoid duplicates.
					if(MxpBaseProperties.LogFileSavePath.equals(MxpBaseProperties.LogTransactionSavePath))
					{
						callbackContext.success(normal);
					}
					else
					{
						callbackContext.success(concatArray(normal,TrLogs));
					}
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			} else {
				callbackContext.error("Entries are not found");
			}
		} else if(action.equals("readLogFile")) {
			String logDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			String trDir = cordova.getActivity().getApplicationContext().getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();
			String fullPath = logDir + File.separator;
			try {
				fullPath += args.getString(0);
				if(!new File(fullPath).exists())
					fullPath = trDir + File.separator + args.getString(0);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}

			// The file is read only after the path check; a name whose ".." climbs out of both
			// directories gets the error.
			String logData = isInsideDir(fullPath, logDir, trDir) ? MxpLogger.getInstance().readLogFile(fullPath) : null;
			if(logData != null) {
				callbackContext.success(logData);
			} else {
				callbackContext.error("File is not found");
			}
		} else if (action.equals("startLog")) {
			boolean chk = MxpLogger.getInstance().startTransactionLog();
			if (chk) {
				callbackContext.success("Start save transaction log message");
			} else {
				callbackContext.error("Did not call startLog");
			}

		} else if (action.equals("endLog")) {
			String str = MxpLogger.getInstance().endTransactionLog();
			// An empty string is how endTransactionLog signals that nothing was recorded.
			if (str.length() == 0) {
				callbackContext.error("Did not call startLog");
			} else {
				callbackContext.success(str);
			}
		} else if (action.equals("setLevel")) {
			try {
				// The level goes only to outputs that are enabled; a non-integer argument is
				// reported and changes nothing.
				int level = args.getInt(0);
				if(MxpBaseProperties.ConsoleLogUse)
					MxpBaseProperties.setConsoleLogLevel(level);
				if(MxpBaseProperties.FileLogUse)
					MxpBaseProperties.setFileLogLevel(level);
				if(MxpBaseProperties.TransactionLogUse)
					MxpBaseProperties.setTransactionLogLevel(level);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}

		// Always true, so Cordova never treats any action name as invalid.
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The separator is added to the base
	 * so that "/logs2/a.log" does not count as inside "/logs".
	 */
	private static boolean isInsideDir(String path, String... baseDirs) {
		try {
			String target = new File(path).getCanonicalPath();
			for (String baseDir : baseDirs) {
				String base = new File(baseDir).getCanonicalPath();
				if (target.startsWith(base + File.separator))
					return true;
			}
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies the entries of the first array, then those of the second, into a new array.
	 */
	private JSONArray concatArray(JSONArray what, JSONArray with) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < what.length(); i++) {
			result.put(what.get(i));
		}
		for (int i = 0; i < with.length(); i++) {
			result.put(with.get(i));
		}
		return result;
	}

}

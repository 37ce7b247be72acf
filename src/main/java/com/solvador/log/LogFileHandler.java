/*
 * Writes log messages to a file under the app's external files directory. onLogInit first prunes
 * .log files older than LogFileSavePeriod days from the LogFileSavePath folder. It then opens a
 * writer on today's file or on a timestamped file. onLogMessageWrite appends each message at or
 * above FileLogLevel, with a severity prefix and a newline. onLogClose flushes and closes the
 * writer, which all these methods share through outputStream.
 */
package com.solvador.log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.FileUtils;
import com.solvador.exception.AdaptationAllowedException;
import com.solvador.exception.InvalidModificationException;
import com.solvador.nativeapi.log.MXPLogPlugin;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class LogFileHandler extends MXPLogPlugin {

	private final String PROJECT_NAME = "LogFileHandler";
	/**
	 * Null until writeLogFileToSdcard succeeds; lwrite silently drops messages while it is null,
	 * for example before onLogInit.
	 */
	private BufferedWriter outputStream;
	private FileUtils fileUtils = new FileUtils();
	/**
	 * Reused for every message and cleared right after use, so no text carries over into the next
	 * line.
	 */
	private StringBuffer sb = new StringBuffer();
	
	
	public void lwrite(String msg) throws IOException {
		if(outputStream != null) {
			outputStream.write(msg);
			// Flushed on every write, so readLogFile reads this run's lines while the app runs.
			outputStream.flush();
		}
	}
	
	@Override
	public boolean onLogMessageWrite(String message, String severity) {
		int level = LogUtil.getLogLevel(severity);
		// PROFILE messages are not written to the log file
		if(level == 6)
			return true;

		// Unknown severity names map to level 1, so they pass only when FileLogLevel is 1.
		if(MxpBaseProperties.FileLogLevel <= LogUtil.getLogLevel(severity)) {
			sb.append("<").append(severity).append("> ").append(message).append("\n");
			message = sb.toString();
			sb.setLength(0);
			try {
				lwrite(message);
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}

		return true;
	}
	
	/**
	 * A directory with children is refused with an exception; otherwise the result is
	 * File.delete's, which is false for a missing file.
	 */
	public boolean remove(String filePath) throws AdaptationAllowedException, InvalidModificationException{
		LogUtil.log(PROJECT_NAME, "remove filePath = "+filePath);
		File targetFile = new File(filePath);
		/**
         * Check if the unwanted file is a directory contain some children or not.
         */

		if (targetFile.isDirectory() && targetFile.list().length > 0) {
			throw new InvalidModificationException(
					"You can't delete a directory that is not empty.");
		}

		return targetFile.delete();
	}
	
	/**
	 * Failures are reported and null is returned; the caller's loop then throws on it, and its
	 * outer catch reports that, so nothing is deleted.
	 */
	private JSONArray getLogFileList(String targetPath){
		JSONArray logFileJsonArray = null;
		try {
			logFileJsonArray = fileUtils.listDirectory(targetPath);
		} catch (FileNotFoundException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
		}
		return logFileJsonArray;
	}
	
	/**
	 * Computes a cutoff of timeStamp minus LogFileSavePeriod days and removes each .log file whose
	 * name starts with an earlier yyyyMMdd. With period 7, any file dated more than seven days
	 * before timeStamp goes.
	 */
	public boolean deletePreviousLogFile(String timeStamp) {
		boolean isDeleteFinish = false;
		String targetFolderPath = "";
		String readFileName = "";
		String targetFileFullPath = "";
		String dateString = "";
		
		Calendar logNowCal = null;
		Calendar logFileCal = null;
		
		JSONArray logFileJsonArray;
		try{
			targetFolderPath = getContext().getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			logFileJsonArray = getLogFileList(targetFolderPath);
		
			logNowCal = LogUtil.getCalendar(timeStamp);
			
			// -1 disables age-based pruning, but names too short to hold a date are still removed
			// below.
			if(MxpBaseProperties.LogFileSavePeriod != -1){
				logNowCal.add(Calendar.DATE, -MxpBaseProperties.LogFileSavePeriod);
			}
			
    		for(int i = 0 ; i < logFileJsonArray.length() ; i++){
    			readFileName = logFileJsonArray.getJSONObject(i).getString("name");
    			if(readFileName.endsWith(".log")){
    				// Keeps the name up to its first '.', so "yyyyMMddHHmmss.log" yields a
    				// 14-character stem.
    				readFileName = readFileName.substring(0, readFileName.indexOf('.'));
    				targetFileFullPath = logFileJsonArray.getJSONObject(i).getString("fullPath");
    				
    				// A stem under 8 characters cannot carry a yyyyMMdd prefix, so the file is
    				// removed regardless of the period.
    				if(readFileName.length() < 8){
    					isDeleteFinish = remove(targetFileFullPath);
    					continue;
					}
    				LogUtil.log(PROJECT_NAME, "readFileName = "+readFileName);
    				dateString = readFileName.substring(0, 8);  //cut yyyyMMdd to check readFileName start 8 Word. 
    				// A non-numeric prefix makes getCalendar throw; this catch reports it and
    				// moves on to the next file.
    				try{
    					logFileCal = LogUtil.getCalendar(dateString);
    					
    					if(MxpBaseProperties.LogFileSavePeriod != -1){
    						if(logFileCal.before(logNowCal)){
        						isDeleteFinish = remove(targetFileFullPath);
        					}
    					}
    					LogUtil.log(PROJECT_NAME, "isDeleteFinish = "+isDeleteFinish);
    				}catch(Exception e){
    					MXPReportHandler.getInstance().reportThrowable(e);
    					LogUtil.log(PROJECT_NAME, e);
    				}
    			}
    		}
    		//end of for
    		
		}catch(Exception e){
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
		// Reflects only the last remove call, not whether every old file was deleted.
		return isDeleteFinish;
	}
	
	@Override
	public boolean onLogInit() {
		deletePreviousLogFile(LogUtil.getDateStamp());
		writeLogFileToSdcard();
		return true;
	}
	
	/**
	 * With LogFileAppend, all runs on one day share "yyyyMMdd.log"; otherwise each init gets its
	 * own "yyyyMMddHHmmss.log".
	 */
	private String getFileName() {
		if(MxpBaseProperties.LogFileAppend) {
			return LogUtil.getDateStamp() + ".log";
		} else {
			return LogUtil.getTimeStamp() + ".log";
		}
	}
	
	private void writeLogFileToSdcard(){
		String targetFolderPath = "";
    	String fileName = "";
		File logFile;
		try{
			// getExternalFilesDir returns null when storage is unavailable; the resulting
			// exception is reported and outputStream stays null.
			targetFolderPath = getContext().getExternalFilesDir(MxpBaseProperties.LogFileSavePath).getAbsolutePath();
			fileName = getFileName();
			LogUtil.log(PROJECT_NAME, "log file path = " + targetFolderPath+File.separator+fileName);
			logFile = new File(targetFolderPath+File.separator+fileName);
			
			// The append flag matches the naming, so same-day restarts add to the day file instead
			// of truncating it.
			outputStream = new BufferedWriter(new FileWriter(logFile, MxpBaseProperties.LogFileAppend));
		}catch(Exception e){
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
	}

	@Override
	public boolean onLogClose() {
		try {
			if(outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(PROJECT_NAME, e);
		}
		return true;
	}

}

/*
 * Holds process-wide engine state in public static fields: flags, the engine instance, an activity
 * and a target WebView, set through synchronized setters. It also saves a timestamp in
 * updatetime.dat in the app's files directory. setUpdateTime() writes the current local time
 * there, getUpdateTime() reads it back and removeUpdateTimeFile() deletes it. getAppBuildTime()
 * formats the installed package file's modification time with the same pattern, so both values
 * take one 14-digit form.
 */
package com.solvador.r2client.engine;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.solvador.command.MXPBaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class R2DeviceEngineStatus {
	
	/**
	 * These fields are public, so code can read or write them directly, outside the lock the
	 * setters take.
	 */
	public static R2DeviceEngine r2ClientManager = null;
	// server status
	public static boolean serverRunFlag = false;
	public final static byte READY = 0x00;
	public final static byte BUSY = 0x10;
	public static boolean dimmingOn = false;
	public static boolean isBusy = false;
	public static boolean isExecutingUpdateResource = false;
	public static boolean isHybridlayoutSplitExist = false;
	public static boolean isHybridlayoutSplitShowing = true;
	public static boolean isDebuggable = false;
	public static MXPBaseActivity mxp = null;
	public static boolean isApplicationForeground = false;
	
	public static synchronized void setIsHybridlayoutSplitExist(boolean val){
		isHybridlayoutSplitExist = val;
	}
	
	public static synchronized void setIsHybridlayoutSplitShowing(boolean val){
		isHybridlayoutSplitShowing = val;
	}
	
	public static synchronized void setIsExecutingUpdateResource(boolean val){
		isExecutingUpdateResource = val;
	}
	
	public static synchronized void setIsBusy(boolean val){
		isBusy = val;
	}
	
	public static synchronized void setDimmingOn(boolean on){
		dimmingOn = on;
	}
	
	public static synchronized void setServerRunFlag(boolean flag){
		serverRunFlag = flag;
	}
	
	public static synchronized void setR2ClientManager(R2DeviceEngine manager){
		r2ClientManager =  manager;
	}
	
	public static synchronized R2DeviceEngine getR2ClientManager(){
		return r2ClientManager;
	}
	
	public static synchronized void setIsDebuggable(boolean val){
		isDebuggable = val;
	}
	
	public static synchronized void setTargetView(WebView val){
		targetView = val;
	}
	
	public static WebView targetView = null;
	
	public static String R2UpdateTime = null;
	
	/**
	 * Produces a 14-digit string ordered from year down to second, so comparing two such strings
	 * as text follows time order.
	 */
	public static final String UPDATE_TIME_TYPE = "yyyyMMddHHmmss";
	public static final String UPDATE_TIME_FILE_NAME = "updatetime.dat";
	
	/**
	 * Get Application Build Time (last modification time of the installed package file)
	 */
	public static String getAppBuildTime(MXPBaseActivity activity) {
	    // Any failure, such as the package not being found, returns null. If the package file
	    // cannot be read, lastModified() returns 0, which is formatted as the epoch instead of
	    // failing.
	    try {
	        PackageManager pm = activity.getPackageManager();
	        ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), 0);
	        long time = new File(ai.sourceDir).lastModified();
	        // DateFormat.format(Object) accepts the long millisecond value as a Number.
	        return new SimpleDateFormat(UPDATE_TIME_TYPE).format(time);
	    } catch (Exception e) {}
	        return null;
	}
	
	public static void setUpdateTime(MXPBaseActivity activity)
	{
		File file = new File(activity.getFilesDir() + ("/" + UPDATE_TIME_FILE_NAME));
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 		
		FileOutputStream fos = null;
		try {
			// Opening without append truncates the file, so a successful write leaves only the
			// latest timestamp.
			fos = new FileOutputStream(file);
			SimpleDateFormat ft = new SimpleDateFormat(UPDATE_TIME_TYPE);
			Date date = new Date();
			// The formatted value is all ASCII digits, so the platform's default charset does not
			// change the bytes written.
			fos.write(ft.format(date).getBytes());
			fos.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try{
				if(fos!=null) fos.close();
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Joins the file's lines with the line breaks dropped. Returns null if the file is missing or
	 * cannot be read. An empty file gives an empty string, not null.
	 */
	public static String getUpdateTime(MXPBaseActivity activity)
	{
		File file = new File(activity.getFilesDir() + ("/" + UPDATE_TIME_FILE_NAME));
		if(file.exists()) {
			FileInputStream in = null;
			BufferedReader br = null;
			try {
				in = new FileInputStream(file);
				br = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer();
				String str = br.readLine();
				while (str != null) {
					sb.append(str);
					str = br.readLine();
				}
				in.close();
				return sb.toString();
			} catch (FileNotFoundException fnfe) {
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	public static void removeUpdateTimeFile(MXPBaseActivity activity)
	{
		File file = new File(activity.getFilesDir() + ("/" + UPDATE_TIME_FILE_NAME));
		// Only a regular file is deleted, so a directory with this name is left alone. The result
		// of delete() is not checked.
		if(file.exists() && file.isFile()) {
			file.delete();
		}
	}
}

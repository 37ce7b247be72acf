/*
 * Static helpers shared by the log handlers. It sets the WebView's JavaScript console to the
 * lowest level any enabled sink needs, and creates nested directories. It formats the current date
 * as yyyyMMdd or yyyyMMddHHmmss and parses the 8-character form back into a Calendar. It also tags
 * messages before passing them to MxpLogger.system, and maps severity names to the numbers that
 * the handlers compare against their thresholds.
 */
package com.solvador.log;

import android.webkit.WebView;

import com.solvador.command.MxpBaseProperties;
import com.solvador.exception.MXPCreCommonException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogUtil {
    /**
     * Starts at 1 and lowers only when an enabled sink has a level at or below the current value.
     * With console on at 3 and file on at 2 the result is 2. With console off and file at 3 it
     * stays 1.
     */
    public static void setLogProperties(WebView view) {
        int logLevel = 1;

        if(MxpBaseProperties.ConsoleLogUse) {
            logLevel = MxpBaseProperties.ConsoleLogLevel;
        }

        if(MxpBaseProperties.FileLogUse) {
            if(logLevel >= MxpBaseProperties.FileLogLevel) {
                logLevel = MxpBaseProperties.FileLogLevel;
            }
        }

        if(MxpBaseProperties.TransactionLogUse) {
            if(logLevel >= MxpBaseProperties.TransactionLogLevel) {
                logLevel = MxpBaseProperties.TransactionLogLevel;
            }
        }

        // The try/catch keeps a page that lacks console.setUse or console.setLevel from raising a
        // script error.
        String jsString = "javascript:try{console.setUse(true);console.setLevel(" + logLevel + ");}catch(e){}";
        view.loadUrl(jsString);
    }

    /**
     * Creates each segment in turn: pPath "/a" with "b/c" creates /a/b, then /a/b/c, and returns
     * "/a/b/c". Existing segments are skipped, and the first failed mkdir throws, leaving earlier
     * ones in place.
     */
    public static String makeDir(String pPath, String dirName) throws MXPCreCommonException {
        String targetPath = pPath;
        String[] dirNames = dirName.split("/");
        for(int i=0; i< dirNames.length; i++) {
            targetPath = targetPath + "/" + dirNames[i];
            File dirFile = new File(targetPath);
            if(!dirFile.exists()) {
                if(!dirFile.mkdir()) {
                    throw new MXPCreCommonException("Fail to make dir[" + dirFile.getAbsolutePath() + "]");
                }
            }
        }
        return targetPath;
    }

    /**
     * A new formatter per call, in the default time zone; its first 8 characters equal
     * getDateStamp's output.
     */
    public static String getTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDate = sdf.format(new Date());
        return currentDate;
    }

    public static String getDateStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String currentDate = sdf.format(new Date());
        return currentDate;
    }

    /**
     * The day is everything from index 6, so callers pass exactly 8 characters. Non-digits throw
     * NumberFormatException, and the time of day stays at the moment of the call.
     */
    public static Calendar getCalendar(String timeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(timeStamp.substring(0,4)),                  //year
                Integer.parseInt(timeStamp.substring(4,6))-1,             //month
                Integer.parseInt(timeStamp.substring(6)));                  //day
        return cal;
    }

    public static void log(String prjName, String msg) {
        MxpLogger.system("[" + prjName + "] : "  + msg);
    }

    public static void log(String prjName, Throwable e) {
        StringWriter errStringWriter = new StringWriter();
        // The full stack trace text becomes the message body.
        e.printStackTrace(new PrintWriter(errStringWriter));
        LogUtil.log(prjName, errStringWriter.toString());
    }

    public static void log(String prjName, JSONArray jsonArray) {
        LogUtil.log(prjName, jsonArray.toString());
    }

    public static void log(String prjName, JSONObject obj) {
        LogUtil.log(prjName, obj.toString());
    }

    // Maps a level name to its number: DEBUG 1 .. FATAL 5, PROFILE 6; unknown names count as DEBUG
    public static int getLogLevel(String logLevelName) {
        // Matching is case-sensitive, so "warn" or null falls back to 1.
        int logLevel = 1;
        if("DEBUG".equals(logLevelName)) {
            logLevel = 1;
        } else if ("INFO".equals(logLevelName)) {
            logLevel = 2;
        } else if ("WARN".equals(logLevelName)) {
            logLevel = 3;
        } else if ("ERROR".equals(logLevelName)) {
            logLevel = 4;
        } else if ("FATAL".equals(logLevelName)) {
            logLevel = 5;
        } else if ("PROFILE".equals(logLevelName)) {
            logLevel = 6;
        }
        return logLevel;
    }
}

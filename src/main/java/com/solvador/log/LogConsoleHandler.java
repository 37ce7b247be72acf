/*
 * Sends each message at or above MxpBaseProperties.ConsoleLogLevel to logcat under tag "MXP",
 * prefixed "<SEVERITY> ". PROFILE messages are skipped.
 */
package com.solvador.log;

import android.util.Log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.nativeapi.log.MXPLogPlugin;

public class LogConsoleHandler extends MXPLogPlugin {
    private StringBuffer sb = new StringBuffer();

    @Override
    public boolean onLogMessageWrite(String message, String severity) {
        int level = LogUtil.getLogLevel(severity);
        // PROFILE messages are not written to the console
        if(level == 6) {
            return true;
        }

        // With ConsoleLogLevel 3, WARN, ERROR and FATAL pass while DEBUG and INFO are dropped;
        // every one is printed at VERBOSE priority.
        if(MxpBaseProperties.ConsoleLogLevel <= LogUtil.getLogLevel(severity)) {
            sb.append("<").append(severity).append("> ").append(message);
            message = sb.toString();
            sb.setLength(0);
            android.util.Log.println(Log.VERBOSE, "MXP", message);
        }

        return true;
    }
}

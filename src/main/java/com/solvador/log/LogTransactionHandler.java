/*
 * Records log messages for one transaction between startTransactionLog and endTransactionLog, and
 * only when MxpBaseProperties.TransactionLogUse is set. Messages at or above TransactionLogLevel
 * are buffered in transactionLog with a severity prefix. When the buffer passes 1024 characters it
 * is written to the open file and cleared. onLogInit only prunes old files from the
 * LogTransactionSavePath folder. A file is opened at each start, and endTransactionLog writes the
 * remaining buffer plus an end-time line, then closes the file.
 */
package com.solvador.log;

import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.FileUtils;
import com.solvador.exception.AdaptationAllowedException;
import com.solvador.exception.InvalidModificationException;
import com.solvador.nativeapi.log.MXPLogPlugin;
import com.solvador.nativeapi.log.MXPLogTransactionIF;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class LogTransactionHandler  extends MXPLogPlugin implements MXPLogTransactionIF {
    private final String PROJECT_NAME = "LogTransactionHandler";
    /**
     * Gates onLogMessageWrite: set by startTransactionLog, cleared by endTransactionLog, so
     * messages outside a transaction are dropped.
     */
    private boolean started = false;
    /**
     * Opened anew at each start and closed only in endTransactionLog.
     */
    private BufferedWriter outputStream;
    private FileUtils fileUtils = new FileUtils();
    /**
     * Holds the start line and the messages since the last flush; getTrasactionLog therefore
     * returns only this unflushed tail.
     */
    private StringBuffer transactionLog = new StringBuffer();

    @Override
    public boolean onLogMessageWrite(String message, String severity) {
        int level = LogUtil.getLogLevel(severity);
        // PROFILE messages are not written to the transaction log
        if(level == 6)
            return true;

        if(MxpBaseProperties.TransactionLogLevel <= LogUtil.getLogLevel(severity) && started) {
            message = "<" + severity + "> " + message;
            transactionLog.append(message).append("\n");
            // Checked after appending, so each written chunk exceeds 1024 characters: a buffer of
            // 1000 plus a 60-character line writes 1060. The buffer is cleared even if the write
            // failed.
            if(transactionLog.length() > 1024) {
                try {
                    lwrite(transactionLog.toString());
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    e.printStackTrace();
                }
                transactionLog.setLength(0);
            }
        }

        return true;
    }

    /**
     * No file is opened here; that waits for startTransactionLog.
     */
    @Override
    public boolean onLogInit() {
        deletePreviousLogFile(LogUtil.getDateStamp());
        return true;
    }

    /**
     * Returns true without touching outputStream, so the call in startTransactionLog leaves the
     * previous writer as it is.
     */
    @Override
    public boolean onLogClose() {
        return true;
    }

    private void writeLogFileToSdcard() {
        File logFile;
        try {
            // A null external directory makes this throw; the error is reported and outputStream
            // is not reassigned.
            String targetFolderPath = getContext().getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();
            String fileName = getFileName();
            logFile = new File(targetFolderPath+File.separator+fileName);
            LogUtil.log(PROJECT_NAME, "Transaction log file path = " + logFile.getAbsolutePath());
            // The append flag and the file name both follow LogTransactionAppend, so a
            // date-named file shared by several transactions is appended to.
            outputStream = new BufferedWriter(new FileWriter(logFile, MxpBaseProperties.LogTransactionAppend));
        } catch(Exception e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
    }

    /**
     * The "_Transaction.log" name still ends in ".log" and starts with yyyyMMdd, so
     * deletePreviousLogFile prunes it by date.
     */
    private String getFileName() {
        if(MxpBaseProperties.LogTransactionAppend) {
            return LogUtil.getDateStamp() + "_Transaction.log";
        } else {
            return LogUtil.getTimeStamp() + "_Transaction.log";
        }
    }

    public void lwrite(String msg) throws IOException {
        if(outputStream != null) {
            outputStream.write(msg);
            outputStream.flush();
        }
    }

    /**
     * Returns false when no transaction is open. The buffer is not cleared here, so
     * getTrasactionLog still returns the final tail until the next start.
     */
    @Override
    public boolean endTransactionLog() {
        boolean rlt = false;
        if(started) {
            // Starts with a newline and ends without one, so the last message line stays separate.
            String transologMessage = "\n Transaction log end time : " + LogUtil.getTimeStamp();
            transactionLog.append(transologMessage);

            transologMessage = transactionLog.toString();

            // TransactionLogUse is checked again, so if it is turned off mid-transaction the
            // remainder is not written and the writer stays open.
            if(MxpBaseProperties.TransactionLogUse) {
                try {
                    lwrite(transologMessage);
                } catch (IOException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                }
                try {
                    if(outputStream != null)
                        outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            rlt = true;
            started = false;
        }
        return rlt;
    }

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
     * Uses the same pruning rule as LogFileHandler, but with LogTransactionSavePath and
     * LogTransactionSavePeriod. Per-file parse errors are only reported, and the return value
     * reflects only the last remove call.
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
            targetFolderPath = getContext().getExternalFilesDir(MxpBaseProperties.LogTransactionSavePath).getAbsolutePath();
            logFileJsonArray = getLogFileList(targetFolderPath);

            logNowCal = LogUtil.getCalendar(timeStamp);

            // -1 turns off date-based removal, yet stems under 8 characters are still removed
            // below.
            if(MxpBaseProperties.LogTransactionSavePeriod != -1){
                logNowCal.add(Calendar.DATE, -MxpBaseProperties.LogTransactionSavePeriod);
            }

            for(int i = 0 ; i < logFileJsonArray.length() ; i++){
                readFileName = logFileJsonArray.getJSONObject(i).getString("name");
                if(readFileName.endsWith(".log")){
                    readFileName = readFileName.substring(0, readFileName.indexOf('.'));
                    targetFileFullPath = logFileJsonArray.getJSONObject(i).getString("fullPath");

                    // A stem such as "abc" cannot hold a yyyyMMdd date, so the file is deleted
                    // whatever the period.
                    if(readFileName.length() < 8){
                        isDeleteFinish = remove(targetFileFullPath);
                        continue;
                    }
                    LogUtil.log(PROJECT_NAME, "readFileName = "+readFileName);
                    dateString = readFileName.substring(0, 8);  //cut yyyyMMdd to check readFileName start 8 Word.

                    try{
                        logFileCal = LogUtil.getCalendar(dateString);
                        if (MxpBaseProperties.LogTransactionSavePeriod != -1) {
                            if(logFileCal.before(logNowCal)){
                                isDeleteFinish = remove(targetFileFullPath);
                            }
                        }
                        LogUtil.log(PROJECT_NAME, "isDeleteFinish = "+isDeleteFinish);
                    }catch(Exception e){
                        MXPReportHandler.getInstance().reportThrowable(e);
                    }
                }
            }
            //end of for

        }catch(Exception e){
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
        return isDeleteFinish;
    }

    /**
     * Non-empty directories are refused with an exception; otherwise File.delete's result is
     * returned, false for a missing path.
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
     * Returns TransactionLogUse. A second start without an end discards unflushed messages and
     * reassigns outputStream to a new file.
     */
    @Override
    public boolean startTransactionLog() {
        LogUtil.log(PROJECT_NAME, "TEST : use transaction log ? "+MxpBaseProperties.TransactionLogUse);
        boolean rlt = MxpBaseProperties.TransactionLogUse;
        if(MxpBaseProperties.TransactionLogUse) {
            started = true;
            transactionLog.setLength(0);
            // The start line goes into the buffer and reaches the file only at the first flush or
            // at the end.
            String transologMessage = "Transaction log start time : " + LogUtil.getTimeStamp();
            transactionLog.append(transologMessage).append("\n");
            onLogClose();
            writeLogFileToSdcard();
        }
        return rlt;
    }

    @Override
    public String getTrasactionLog() {
        return transactionLog.toString();
    }
}

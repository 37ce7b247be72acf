/*
 * Routes app log messages through one shared instance: debug, info, warn, error, fatal and profile
 * messages go into a queue of at most 100 entries. A daemon thread drains the queue and hands each
 * message to the native plugin handler and to ReportLogger in the order received. init must run
 * before any of this; until then those calls drop their messages. system() skips the queue and
 * writes at once, and the remaining methods list, read and delete log files or start and end a
 * transaction log through the plugin handler.
 */
package com.solvador.log;

import android.content.Context;
import android.util.Log;

import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.file.FileUtils;
import com.solvador.report.MXPReportHandler;
import com.solvador.report.ReportLogger;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * MXP System Logger의 구현체
 */
public class MxpLogger  {
	public static final String TAG = "MXP";

	/**
	 * Level codes: system() compares the console level against MXPSYSTEM (0), and ProfileUtil
	 * compares the configured levels against MXPPROFILE (6).
	 */
	public static final int MXPSYSTEM = 0;
	public static final int MXPDEBUG = 1;
	public static final int MXPINFO = 2;
	public static final int MXPWARN = 3;
	public static final int MXPERROR = 4;
	public static final int MXPFATAL = 5;
	public static final int MXPPROFILE = 6;

	private final String PROJECT_NAME = "MxpLogger";

	private static MxpLogger logger = new MxpLogger();
	/**
	 * Static so that the static system() can use it; it stays null until init runs.
	 */
	private static Context ctx;
	private boolean isInit;
	private BlockingQueue<MessageVo> queue;
	private LogConsumerThread logConsumerThread;

	public static synchronized MxpLogger getInstance() {
		return logger;
	}

	private MxpLogger() {
		isInit = false;
		logConsumerThread = null;
	}

	/**
	 * 로그 큐와 로그 소비 스레드를 생성하고 로그 핸들러를 초기화
	 */
	public void init(Context ctx) {
		// Repeat calls are ignored, so a second init keeps the first context, queue and thread.
		if (!isInit) {
			MxpLogger.ctx = ctx;
			// Capacity 100 bounds how many messages can wait for the consumer thread.
			queue = new ArrayBlockingQueue<MessageVo>(100);
			logConsumerThread = new LogConsumerThread("MXPLogConsumerThread");
			// Daemon, so this thread alone never keeps the process alive.
			logConsumerThread.setDaemon(true);
			logConsumerThread.start();
			initLogHandler();
			// Set last: level calls made before this point are still dropped.
			isInit = true;
		}
	}

	/**
	 * close() runs while isInit is still true; clearing the flag first would skip onLogClose.
	 */
	public void onDestroy() {
		logConsumerThread.setStop();
		close();
		isInit = false;
	}

	public void initLogHandler()
	{
		MXPApplication.getNativePluginHandler(ctx).onLogInit();
	}

	/**
	 * Log System Message
	 */
	public static void system(String log) {
		// Goes to ReportLogger even before init; logcat output happens only when the console level
		// is exactly MXPSYSTEM.
		ReportLogger.getInstance().log(ctx, log, "SYSTEM");
		if (MxpBaseProperties.ConsoleLogLevel == MxpLogger.MXPSYSTEM) {
			Log.println(Log.VERBOSE, TAG, "[SYSTEM] " + log);
		}
	}

	/**
	 * Log DEBUG Message
	 */
	public void debug(String log) {
		// Before init the queue is null, so this check is what lets early calls be dropped
		// quietly.
		if (isInit) {
			put(log, "DEBUG");
		}
	}

	/**
	 * Log INFO Message
	 */
	public void info(String log) {
		if (isInit) {
			put(log, "INFO");
		}
	}

	/**
	 * Log WARN Message
	 */
	public void warn(String log) {
		if (isInit) {
			put(log, "WARN");
		}
	}

	/**
	 * Log ERROR Message
	 */
	public void error(String log) {
		if (isInit) {
			put(log, "ERROR");
		}
	}

	/**
	 * Log FATAL Message
	 */
	public void fatal(String log) {
		if (isInit) {
			put(log, "FATAL");
		}
	}

	private void put(String message, String logType) {
		// offer does not block: when 100 messages are already waiting it returns false and this
		// message is lost.
		queue.offer(new MessageVo(message, logType));
	}

	/**
	 * Runs on the consumer thread only, so each handler sees messages in queue order.
	 */
	private void log(String msg, String logType) {
		MXPApplication.getNativePluginHandler(ctx).onLogMessageWrite(msg, logType);
		ReportLogger.getInstance().log(ctx, msg, logType);
	}

	/**
	 * Log stream To File close
	 */
	public void close() {
		if (isInit) {
			MXPApplication.getNativePluginHandler(ctx).onLogClose();
		}
	}

	/**
	 * Log 활성화 Public Method
	 */
	public synchronized boolean startTransactionLog()
	{
		return MXPApplication.getNativePluginHandler(ctx).startTransactionLog();
	}

	/**
	 * Log 비활성화 and log 리턴 Public Method
	 */
	public synchronized String endTransactionLog()
	{
		// An empty string means ending failed; BLogger reports that as startLog not having been
		// called.
		boolean chk = MXPApplication.getNativePluginHandler(ctx).endTransactionLog();
		if(chk)
		{
			return MXPApplication.getNativePluginHandler(ctx).getTrasactionLog();
		}
		else
		{
			return "";
		}

	}

	/**
	 * 로그 Files 파일 목록 얻기. Public Method
	 * @return org.json.JSONArray
	 */
	public JSONArray getLogFileList(String path)
	{
		// Keeps only names ending in ".log". An entry without a name is reported and skipped, and
		// a failure to list the directory returns null.
		JSONArray result = new JSONArray();
		JSONArray lists = null;
		try {
			lists = new FileUtils().getFileList(path);
			for(int i=0;i<lists.length();i++)
			{
				try {
					String name = lists.getJSONObject(i).getString("name");
					if(name.endsWith(".log"))
						result.put(name);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
			return result;
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 로그 하나 Files 파라미터로 받기. Public Method
	 * @param fileName
	 * @return 파일 내용, 실패 시 null
	 */
	public String readLogFile(String fileName)
	{
		try {
			return new FileUtils().readFile(fileName, "UTF-8");
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 로그파일 삭제하기. Public Method
	 * @param fileName
	 * @return 삭제 성공 여부
	 */
	public boolean removeLogFile(String fileName)
	{
		try {
			// File.delete returns false for a missing file, so this also covers "not found".
			return new File(fileName).delete();
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 성능측정 로그 기록하기. Public Method
	 */
	public static void profile(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8)
	{
		getInstance().putProfile(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
	}
	/**
	 * 성능측정 로그 기록하기. Public Method
	 */
	public static void profile(String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, CordovaArgs args) {
	}
	/**
	 * Fields are reordered for output. For example,
	 * ("T1","120","android","2","card","5000","3","main") becomes
	 * 'card','T1','2','120','android','5000','3','main'.
	 */
	private void putProfile(String transactionId, String msec, String os, String qty, String payMethod, String payAmount, String step, String page)
	{
		// No payment method, or no init yet, means no profile record.
		if(payMethod==null || !isInit) return;
		put(String.format("'%s','%s','%s','%s','%s','%s','%s','%s'",payMethod, transactionId, qty, msec, os, payAmount, step, page), "PROFILE");
	}

	/**
	 * Uses the outer queue and log(), so it needs init to have created the queue first.
	 */
	class LogConsumerThread extends Thread
	{
		private boolean running = true;
		public LogConsumerThread(String name)
		{
			super(name);
		}
		public synchronized void setStop()
		{
			running = false;
			// The interrupt wakes a blocked take(); with running false the loop then exits.
			this.interrupt();
		}
		@Override
		public void run()
		{
			while (running)
			{
				try {
					// Blocks until a message arrives.
					MessageVo vo = queue.take();
					log(vo.message, vo.level);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop continues unless setStop cleared
					// running.
					LogUtil.log(PROJECT_NAME, e);
				}
			}
		}

	}
	static class MessageVo
	{
		public String message;
		public String level;
		public MessageVo(String message, String level)
		{
			this.message = message;
			this.level = level;
		}
	}
}

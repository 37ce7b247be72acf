/*
 * Provides JSON lookups that return null and report failures instead of throwing, a helper that
 * briefly wakes the screen, and a small value object of schedule bytes. The value object takes
 * hour, minute and second from a byte array, and exposes weekday, month, flags and year through
 * setters and toByteArray.
 */
package com.solvador.command.localnotification;

import android.content.Context;
import android.os.PowerManager;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationUtil {
	private static final String TAG = "LocalNotificationUtil";

	private static int MODE_ONCE = 0b00000001;
	private static int MODE_DAILY = 0b00000010;
	private static int MODE_WEEKLY = 0b00000011;
	private static int MODE_MONTHLY = 0b00000100;
	private static int MODE_YEARLY = 0b00000101;
	private static int MODE_CUSTOM = 0b00000110;

	private byte hour;
	private byte minute;
	private byte second;

	private byte weekday = 0x00;
	private byte month = 0x00;
	private byte flags = 0x00;
	private byte year = 0x00;
	
	private static int MAX_COUNT = 100;
	private static int counter;
	
	/**
	 * Returns null when obj is null, when the key is missing, or when the value's text is "null",
	 * which is how a JSON null reads through getString. A missing key is also reported and logged.
	 */
	public static String getJsonString(JSONObject obj, String key) {
		String value = null;

		if (obj != null) {
			try {
				value = obj.getString(key);
				
				if("null".equals(value)) {
					value = null;
					LogUtil.log(TAG, key + " is string called 'null'");
				} 
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, "Could not get = " + e.getMessage());
			}
		}
		
		return value;
	}

	/**
	 * Returns null when obj is null or when the key is missing or does not hold an object, and
	 * reports and logs the exception.
	 */
	public static JSONObject getJsonObject(JSONObject obj, String key) {
		JSONObject value = null;
		
		if (obj != null) {
			try {
				value = obj.getJSONObject(key);
				
				if("null".equals(value.toString())) {
					value = null;
					LogUtil.log(TAG, key + " is string called 'null'");
				} 
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, e);
			}
		}
		
		return value;
	}

	public static void acquireWakeLock(Context context, String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is acquired with a 10000 ms timeout and no reference is kept, so only that
		// timeout releases it; ON_AFTER_RELEASE keeps the screen on a little longer afterwards.
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
										    "DMS:" + tag);
		wakelock.acquire(10000);
	}
	
	public LocalNotificationUtil() {
		
	}
	
	/**
	 * A null array, or one shorter than three bytes, throws, and the catch then zeroes hour,
	 * minute and second, so a two-byte array yields 0:0:0 rather than a partial time.
	 */
	public LocalNotificationUtil(byte[] reserved) {
		try {
			hour = reserved[0];
			minute = reserved[1];
			second = reserved[2];
			
			setYear(second);
		} catch(Exception e) {
			reset();
		}
	}

	/**
	 * Clears only the time fields; weekday, month, flags and year keep their values.
	 */
	private void reset() {
		hour = 0;
		minute = 0;
		second = 0;
	}
	
	public byte getHour() {
		return hour;
	}

	public void setHour(byte hour) {
		this.hour = hour;
	}

	public byte getMinute() {
		return minute;
	}

	public void setMinute(byte minute) {
		this.minute = minute;
	}

	public byte getSecond() {
		return second;
	}

	public void setSecond(byte second) {
		this.second = second;
	}
	
	public byte getWeekday() {
		return weekday;
	}

	public void setWeekday(byte weekday) {
		this.weekday = weekday;
	}

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = (byte) 0xC0;  // always 0xC0; the argument is ignored
	}

	public byte getYear() {
		return year;
	}

	public void setYear(byte year) {
		this.year = year;
	}

	/**
	 * Emits only weekday, month, flags and year, in that order; the time fields are not included.
	 */
	public byte[] toByteArray() {
		byte[] reserved = {
				weekday,
				month,
				flags,
				year
		};

		return reserved;
	} 
}

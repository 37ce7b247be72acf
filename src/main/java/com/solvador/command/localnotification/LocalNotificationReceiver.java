/*
 * Handles each fired local-notification alarm. A repeating alarm is rescheduled one interval after
 * the current time, using the same intent and request code. A one-shot alarm has its stored entry
 * deleted from LocalNotificationPrefs. In both cases the intent is then passed to the native
 * plugin handler.
 */
package com.solvador.command.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solvador.MXPApplication;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {
	private LocalNotificationPrefs store;

	@Override public void onReceive(Context context, Intent intent) {
		this.store = LocalNotificationPrefs.getInstance(context);
		int intervalType = intent.getIntExtra(utilKey.intervalType.name(), 0);
		int alarmId = intent.getIntExtra(utilKey.alarmId.name(), 0);
		String id = intent.getStringExtra("id");
		Calendar calendar = Calendar.getInstance();

		// The interval is measured from when the broadcast arrives, not from the original due
		// time; for example, type 4 received at time T is rescheduled for T plus seven days.
		// Calendar's lenient set rolls any overflow into the next field. A type outside these
		// cases leaves the calendar at the current time.
		switch (intervalType) {
			case 0 : break; // remove it on finish of onReceive
			case 1 : calendar.set(Calendar.MINUTE, 1 + calendar.get(Calendar.MINUTE)); break; //minute
			case 2 : calendar.set(Calendar.HOUR, 1 + calendar.get(Calendar.HOUR)); break; //hour
			case 3 : calendar.set(Calendar.DATE, 1 + calendar.get(Calendar.DATE)); break; //day
			case 4 : calendar.set(Calendar.DATE, 7 + calendar.get(Calendar.DATE)); break; //week
			case 5 : calendar.set(Calendar.MONTH, 1 + calendar.get(Calendar.MONTH)); break; //month
			case 6 : calendar.set(Calendar.YEAR, 1 + calendar.get(Calendar.YEAR)); break; //year
			case 100 : calendar.set(Calendar.SECOND, 10 + calendar.get(Calendar.SECOND)); break; //10 second
		}

		if(intervalType!=0){
			long startTime = calendar.getTimeInMillis();

			scheduleAlarm(context, intent, alarmId, startTime);
		} else {
			// Only one-shot alarms drop their stored entry; repeating ones stay in the store.
			if(id!=null){
				this.store.remove(id);
				intent.removeExtra("id");
			}
		}

		MXPApplication.getNativePluginHandler(context).onLocalNotificationReceive(context, intent);
	}


	private static void scheduleAlarm(Context context, Intent intent, int alarmId, long date) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		intent.putExtras(intent.getExtras());
		// Using alarmId as the request code together with FLAG_UPDATE_CURRENT replaces a pending
		// alarm that has the same id instead of adding a second one. FLAG_MUTABLE is added from
		// Android 12 because mutability must be declared there. RTC does not wake a sleeping
		// device.
		alarmManager.set(AlarmManager.RTC, date, PendingIntent.getBroadcast(context, (int) alarmId, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
						: PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private enum utilKey {
		intervalType,
		alarmId
	}
}

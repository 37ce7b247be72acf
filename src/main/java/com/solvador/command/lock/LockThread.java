/*
 * Checks on a background thread whether the app should lock and, if so, marks it locked and opens
 * the lock screen activity. Locking needs lock mode on, no lock screen already shown, and a
 * positive timeout, all read from the shared preferences that LockPlugin writes.
 */
package com.solvador.command.lock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

public class LockThread {
	private final String PROJECT_NAME = "LockThread";
	MxpActivity mxp;
	private SharedPreferences pref;

	public LockThread(MxpActivity mxp) {
		this.mxp = mxp;
		this.pref = PreferenceManager.getDefaultSharedPreferences(mxp);
	}

	public void startLockScreenThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.log(PROJECT_NAME, "Lock Thread call");
				LogUtil.log(PROJECT_NAME, "mxp_lock_mode = " + pref.getBoolean("mxp_lock_mode", false));
				LogUtil.log(PROJECT_NAME, "LockHandler.isLock = " + LockAppPlugin.isLocked);
				LogUtil.log(PROJECT_NAME, "timeout  = " + pref.getInt("mxp_lock_timeout", 0));
				// A timeout of 0, the default when none is set, never triggers the lock here.
				if (pref.getBoolean("mxp_lock_mode", false) && !LockAppPlugin.isLocked
						&& pref.getInt("mxp_lock_timeout", 0) > 0) {
					String lockScreenClassName = pref.getString("mxp_lock_screen_class_name", "");
					// falls back to LockManager when no class is configured or it cannot be loaded
					Class lockClass = LockManager.class;

					if (!"".equals(lockScreenClassName)) {
						try {
							lockClass = Class.forName(lockScreenClassName);
						} catch (ClassNotFoundException e) {
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(PROJECT_NAME, "class cast exception : " + e.getMessage());
						}
					}

					Intent intent = new Intent(mxp, lockClass);
					intent.putExtra("type", 0);
					// Set before the launch so that LockPlugin refuses showLockScreen and
					// setPasscode with code 400, and so that a later run of this check does
					// nothing while the screen is up.
					LockAppPlugin.setLocked(true);
					// Uses the same request code as LockPlugin's showLockScreen, but the result is
					// delivered to mxp.
					mxp.startActivityForResult(intent, 909191);
				}
			}
		}).start();
	}
}

/*
 * Keeps the full-screen and status-bar-hidden choices in static fields shared by every instance,
 * and applies them to one activity's window. It also reads the night-mode bits of that activity's
 * configuration. The setters only record a value, so applyWindowFlags has to be called afterwards
 * for a change to reach the window.
 */
package com.solvador.command.layout;

import android.app.Activity;
import android.content.res.Configuration;

public final class FullScreenManager {
	private static boolean fullScreen;
	private static boolean statusBarHidden;
	Activity activity;
	public FullScreenManager(final Activity activity) {
		this.activity = activity;
	}
	public static synchronized void setFullScreen(boolean fullScreen) {
		FullScreenManager.fullScreen = fullScreen;
	}
	public static synchronized void setStatusBarHidden(boolean statusBarHidden) {
		FullScreenManager.statusBarHidden = statusBarHidden;
	}

	public final String getDarkModeStatus(){

		String status = "UNDEFINED";
		// Masking keeps only the night-mode bits; any value that no case matches leaves
		// "UNDEFINED".
		int currentNightMode = activity.getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK;
		switch (currentNightMode) {
			case Configuration.UI_MODE_NIGHT_NO:
				// Night mode is not active, we're using the light theme
				status = "LIGHT";
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				// Night mode is active, we're using dark theme
				status = "DARK";
				break;
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				break;
		}

		return status;
	}

	public final void applyWindowFlags() {
		// With no activity, nothing is queued and the flags stay recorded but unapplied.
		if (activity == null) {
			return;
		}
		final FullScreenManager manager = this;
		// runOnUiThread runs the block at once when called on the UI thread and posts it
		// otherwise, so the window may change after this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// The three outcomes are: full screen with the bar hidden adds 1024 and 512 and
				// clears 2048; full screen with the bar shown adds 256, 512 and 2048 and clears
				// 1024; not full screen adds 2048 and clears 1024 and 512. Any other window flags
				// are left as they were.
				if (fullScreen) {
					if (statusBarHidden) {
						manager.activity.getWindow().addFlags(1024);
						manager.activity.getWindow().addFlags(512);
						manager.activity.getWindow().clearFlags(2048);
					} else {
						manager.activity.getWindow().addFlags(256);
						manager.activity.getWindow().addFlags(512);
						manager.activity.getWindow().addFlags(2048);
						manager.activity.getWindow().clearFlags(1024);
					}
				} else {
					manager.activity.getWindow().addFlags(2048);
					manager.activity.getWindow().clearFlags(1024);
					manager.activity.getWindow().clearFlags(512);
				}

			}
		});
	}



}

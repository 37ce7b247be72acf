/*
 * When screen capture is disabled in MxpBaseProperties, marks the activity's window secure, which
 * blocks screenshots and screen recording.
 */
package com.solvador.util;

import android.app.Activity;
import android.view.WindowManager;

import com.solvador.command.MxpBaseProperties;

public class ScreenCaptureUtil {
	
	public static void setScreenCapturable(Activity activity) {
		if (!MxpBaseProperties.enableScreenCapture) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}

/*
 * Turns a file name into a drawable resource id of the app's package, ignoring its extension, and
 * turns color text into a packed color int.
 */
package com.solvador.util;

import android.content.Context;
import android.graphics.Color;

public final class DrawableColorUtil {

	public static int getDrawableResourceId(String fileName, Context context) {
		String fileNameWithoutXtn = null;
		int indexOfLastDot = fileName.lastIndexOf('.');

		if (indexOfLastDot != -1) {
			fileNameWithoutXtn = fileName.substring(0, indexOfLastDot);
		} else {
			fileNameWithoutXtn = fileName;
		}

		int drawableId = context.getResources().getIdentifier(fileNameWithoutXtn, "drawable", context.getPackageName());

		return drawableId;
	}

	public static int parseColor(String colorString) {
		// A missing "#" is added, so "FF0000" parses like "#FF0000"; Color.parseColor throws
		// IllegalArgumentException on text it cannot read.
		if (!colorString.startsWith("#")) {
			colorString = "#" + colorString;
		}

		return Color.parseColor(colorString);
	}

}

/*
 * Two static helpers. One compares the free bytes on the device's data partition with a required
 * byte count and returns false on any error. The other maps a file name to a drawable resource id
 * in the app's own package.
 */
package com.solvador.r2client.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public final class StorageDrawableUtil {
	
	public static boolean hasEnoughStorage(long requiredSize, boolean useCache) {
		try {
			StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
			// compare free bytes on the data partition with the required size
			if (((long)statFs.getAvailableBlocks() * (long)statFs.getBlockSize()) > requiredSize) {	
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static int getDrawableId(String fileName,Context context){		
		String fileNameWithoutXtn = null;
		// Only the text after the last dot is dropped, so "icon.big.png" looks up "icon.big" and a
		// name without a dot is used as is; getIdentifier returns 0 when no drawable matches.
		int indexOfLastDot = fileName.lastIndexOf('.');
		
		if (indexOfLastDot != -1) {
			fileNameWithoutXtn = fileName.substring(0, indexOfLastDot);
		} else {
			fileNameWithoutXtn = fileName;
		}
		
		int drawableId = context.getResources().getIdentifier(fileNameWithoutXtn, "drawable", context.getPackageName());
		
		
		return drawableId;
	}

}

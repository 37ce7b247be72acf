/*
 * Resolves text against the app's string resources using the context that MXPApplication supplies
 * when the eager singleton is built. resolveString handles "$name" references, while lookupString
 * and formatString use the key directly. Each falls back to the text it was given when no resource
 * matches.
 */
package com.solvador.util;

import android.content.Context;
import android.content.res.Resources;

import com.solvador.MXPApplication;
import com.solvador.report.MXPReportHandler;

public final class StringResolver {

	private static StringResolver instance = new StringResolver();
	private Context context = null;
	private StringResolver() {
		context = MXPApplication.getContext();
	}
	
	public static StringResolver getInstance() {
		return instance;
	}
	
	public final String resolveString(String value) {
		// For example, "$title" returns the string resource "title", while "title" and a
		// "$missing" with no matching resource come back unchanged.
		if (!value.startsWith("$")) {
			return value;
		}
		int stringId = getStringResourceId(value.substring(1));
		if (stringId == 0) {
			return value;
		}
		return getStringOrDefault(stringId, value);
	}
	
	public final String lookupString(String key) {
		int stringId = getStringResourceId(key);
		if (stringId == 0) {
			return key;
		}
		return getStringOrDefault(stringId, key);
	}
	
	public final String formatString(String format, Object ... args) {
		int stringId = getStringResourceId(format);
		if (stringId == 0) {
			// When no resource matches, the key itself is returned and the arguments are not
			// applied.
			return format;
		}
		
		String formatResource = getStringOrDefault(stringId, format);
		return String.format(formatResource, args);

	}
	
	private int getResourceId(String resourceId, String definedType) {
		return context.getResources().getIdentifier(resourceId, definedType, context.getPackageName());
	}
	
	/**
	 * A resource id that exists but cannot be read is reported, and the fallback text is returned
	 * instead.
	 */
	private String getStringOrDefault(int resourceId, String defaultValue) {
		try {
			return context.getResources().getString(resourceId);
		} catch (Resources.NotFoundException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
		}
		
		return defaultValue;
	}
	
	private int getStringResourceId(String key) {
		return getResourceId(key, "string");
	}

}

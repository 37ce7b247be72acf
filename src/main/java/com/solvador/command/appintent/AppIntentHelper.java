/*
 * Helpers for exchanging Android intents with other apps from a web view. handleIntentData
 * forwards the launch intent's extras and query parameters to the page as an 'appintent' message
 * event. It then clears the intent's data, so a later call returns false until a new data URI
 * arrives. buildViewIntent, isIntentResolvable and launchApp turn a scheme or URL into an
 * ACTION_VIEW intent, check that some activity can handle it, add string extras and flags named
 * after Intent constants, and start it. Instances only hold a web view configuration, a web view,
 * an icon and a callback context through getters and setters.
 */
package com.solvador.command.appintent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvador.command.MXPWebView;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.util.StringResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class AppIntentHelper {

	private static final String TAG = "MAppIntent";
	/**
	 * Passed to startActivityForResult, so the launched app's result comes back to the activity
	 * under this request code.
	 */
	private static int REQUEST_CODE = 88990011;

	private WebviewConfig multiWebHolder;
	private MXPWebView webView;

	public AppIntentHelper() {
	}

	public AppIntentHelper(WebviewConfig multiWebHolder, MXPWebView webView) {
		this.multiWebHolder = multiWebHolder;
		this.webView = webView;
	}

	/**
	 * Returns false without touching the page when the activity has no intent or the intent
	 * carries no data URI.
	 */
	public static final boolean handleIntentData(Activity activity, WebView webView) {
		Intent intent = activity.getIntent();
		if (intent == null) {
			return false;
		}

		Uri data = intent.getData();
		if (data == null) {
			return false;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			// 먼저 intent에서 파라미터 추출
			Bundle extras = intent.getExtras();
			// Only String extras are copied; extras of other types are skipped.
			if (extras != null) {
				Set<String> extraKeys = extras.keySet();
				for (String key : extraKeys) {
					if (extras.get(key) instanceof String) {
						jsonObject.put(key, extras.getString(key));
					}
				}
			}

			// Query parameters are written after the extras, so a query key replaces an extra of
			// the same name, e.g. extra id=1 and ?id=2 give id "2".
			HashMap<String, String> queryParams = parseQueryParams(data);
			for (String key : queryParams.keySet()) {
				jsonObject.put(key, queryParams.get(key));
			}

		} catch (Exception e) {
			// A failure partway through still sends whatever was collected before it.
			LogUtil.log(TAG, e);
		}
		// extract query param and call using the fireMessageEvent
		webView.loadUrl("javascript:Mxp.fireMessageEvent('appintent', " + jsonObject.toString().replace("%", "%25") + ", false);");

		// finally clear it
		intent.setData(null);
		// The cleared intent is set back on the activity, so later calls see no data and return
		// false.
		activity.setIntent(intent);
		return true;
	}

	public static Intent buildViewIntent(String url) throws MXPCreCommonException {
		if (url == null || url.length() == 0) {
			throw new MXPCreCommonException(StringResolver.getInstance().lookupString("mxp_appintent_msg_invalidscheme"));
		}

		String appurl = url;
		if (url.indexOf("://") == -1) {
			appurl = appurl + "://";
		}
		Intent intent = new Intent();
		intent.setData(Uri.parse(appurl));
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	public static void launchApp(final Activity activity, String url, HashMap<String, String> data, ArrayList<String> extras, boolean useStartActivityForResult) throws Exception {

		Intent intent = buildViewIntent(url);

		// Resolution is checked before extras and flags are added, and a missing handler throws
		// with the URL in a localized message.
		boolean resolvable = isIntentResolvable(activity, intent);

		if (!resolvable) {
			throw new MXPCreCommonException(StringResolver.getInstance().formatString("mxp_appintent_msg_notfound", url));
		}

		for (String key : data.keySet()) {
			intent.putExtra(key, data.get(key));
		}

		// Each flag name is turned into its value; an unknown name yields 0, which adds no flag.
		for (String flagstr : extras) {
			int flag = getIntentFlag(flagstr);
			intent.addFlags(flag);
		}

		if (useStartActivityForResult) {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Scans Intent's declared fields for a static one named exactly flagstr, e.g.
	 * "FLAG_ACTIVITY_NEW_TASK", and returns its int value. Fields that cannot be read as int are
	 * skipped, and no match returns 0.
	 */
	private static int getIntentFlag(String flagstr) {
		int flag = 0;

		Field[] fields = Intent.class.getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers()) && field.getName().equals(flagstr)) {
				try {
					flag = field.getInt(null);
					break;
				} catch (Throwable e) {
					continue;
				}
			}
		}
		return flag;
	}

	public static boolean isIntentResolvable(final Activity activity, Intent intent) {

		PackageManager packageManager = activity.getPackageManager();
		// The intent counts as resolvable when at least one activity matches it.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		boolean resolvable = activities.size() != 0;
		return resolvable;
	}

	/**
	 * Splits the still-encoded query on & and then decodes each name and value, so encoded & or =
	 * characters inside them survive. Pieces without = or with an empty name are dropped, e.g.
	 * "a=1&b&=2" gives only a=1, and a later duplicate name replaces an earlier one.
	 */
	private static HashMap<String, String> parseQueryParams(Uri uri) {
		String query = uri.getEncodedQuery();
		HashMap<String, String> params = new HashMap<String, String>();
		if (query == null) {
			return params;
		}
		String[] queries = query.split("&"); // separate all the parameters in the query string

		for (String paramString : queries) {
			int eq = paramString.indexOf("=");

			if (eq > 0) {
				try {
					String key = Uri.decode(paramString.substring(0, eq));
					String value = Uri.decode(paramString.substring(eq + 1));
					params.put(key, value);
				} catch (Exception e) {
					LogUtil.log(TAG, e);
				}
			}
		}
		return params;
	}

	public WebviewConfig getMultiWebHolder() {
		return multiWebHolder;
	}

	public MXPWebView getWebView() {
		return webView;
	}

	// 앱의 아이콘을 저장함.
	private Drawable icon;
	private CallbackContext callbackContext = null;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	public CallbackContext getCallbackContext() {
		return this.callbackContext;
	}

}

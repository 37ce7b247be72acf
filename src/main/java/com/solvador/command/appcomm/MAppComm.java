/*
 * Singleton that stores string key-value pairs as user data on Android accounts, one account per
 * id, all with the account type declared in the app's "authenticator" XML resource. Each public
 * read or write first checks its arguments. ensureAccountType then parses that resource once,
 * caches the result in fields shared by all calls, and throws INVALID_USE when no type was found.
 * getUserData and storeUserData create the account on first use through
 * AccountManager.addAccountExplicitly and then read or write its user data. Clearing a key works
 * by writing a null value.
 */
package com.solvador.command.appcomm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MAppComm {

	private static final String TAG = "MAppCommunication";

	private static final MAppComm INSTANCE = new MAppComm();
	private boolean accountTypeFound = false;
	private String accountType = "";

	/**
	 * Set to true after the first attempt even if it failed, so a failed parse is not retried and
	 * later calls keep throwing INVALID_USE.
	 */
	private boolean authenticatorParsed = false;

	private MAppComm() {
	}

	static public final MAppComm getInstance() {
		return INSTANCE;
	}

	/**
	 * Performs the same one-time parse as ensureAccountType but never throws; it only fills the
	 * cached fields.
	 */
	private void loadAuthenticatorConfig(Context context) {
		if (!authenticatorParsed) {
			try {
				ServiceInfo applicationInfo = null;
				try {
					applicationInfo = context.getPackageManager().getServiceInfo(new ComponentName(context, MXPAuthenticationService.class), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e2) {
					LogUtil.log(TAG, e2);
				}

				if (applicationInfo != null) {
					if (applicationInfo.enabled) {
						int authen_resid = context.getResources().getIdentifier("authenticator", "xml", context.getPackageName());
						XmlResourceParser xmlParser = context.getResources().getXml(authen_resid);
						int eventCode = -1;
						while (eventCode != XmlPullParser.END_DOCUMENT) {
							if (eventCode == XmlPullParser.START_TAG) {
								String tag = xmlParser.getName();
								if (tag.equals("account-authenticator")) {
									this.accountType = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
									if (this.accountType != null && this.accountType.length() > 0) {
										this.accountTypeFound = true;
									}
									break;
								}
							}
							eventCode = xmlParser.next();
						}
					}
				}
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, "Error to parse authenticator.xml");
				LogUtil.log(TAG, e);
			}
			authenticatorParsed = true;
		}
	}

	/**
	 * Parses once, then throws on every call for which accountTypeFound is false.
	 */
	private void ensureAccountType(Context context) throws AppCommException {
		if (!authenticatorParsed) {
			try {
				ServiceInfo applicationInfo = null;
				try {
					// The lookup checks that MXPAuthenticationService is declared; if it is not
					// found, the exception is logged, parsing is skipped and accountTypeFound
					// stays false.
					applicationInfo = context.getPackageManager().getServiceInfo(new ComponentName(context, MXPAuthenticationService.class), PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e2) {
					LogUtil.log(TAG, e2);
				}

				if (applicationInfo != null) {
					if (applicationInfo.enabled) {
						int authen_resid = context.getResources().getIdentifier("authenticator", "xml", context.getPackageName());
						XmlResourceParser xmlParser = context.getResources().getXml(authen_resid);
						// Starting at -1 makes the first pass skip the tag check and just advance
						// the parser with next().
						int eventCode = -1;
						while (eventCode != XmlPullParser.END_DOCUMENT) {
							if (eventCode == XmlPullParser.START_TAG) {
								String tag = xmlParser.getName();
								// Only the first account-authenticator element counts; the loop
								// breaks after it even when its android:accountType is missing or
								// empty.
								if (tag.equals("account-authenticator")) {
									this.accountType = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
									if (this.accountType != null && this.accountType.length() > 0) {
										this.accountTypeFound = true;
									}
									break;
								}
							}
							eventCode = xmlParser.next();
						}
					}
				}
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log(TAG, "Error to parse authenticator.xml");
				LogUtil.log(TAG, e);
			}
			authenticatorParsed = true;
		}
		// For example, accountType="" in the XML leaves the flag false, so this throws on every
		// call.
		if (!this.accountTypeFound) {
			throw new AppCommException(AppCommException.APPCOME_INVALID_USE, "");
		}
	}

	private static void checkNotEmpty(String value) throws AppCommException {
		if (value == null || value.length() == 0) {
			throw new AppCommException(AppCommException.APPCOME_INVALID_PARAM, "");
		}

	}

	private void validateMap(HashMap<String, String> map, boolean strict) throws AppCommException {
		for (String key : map.keySet()) {
			String value = map.get(key);
			validateKeyValue(key, value, strict);
		}
	}

	/**
	 * Keys must be non-empty; a null value is rejected only when strict is true, which lets
	 * clearKeys pass null values through.
	 */
	private static void validateKeyValue(String key, String value, boolean strict) throws AppCommException {
		if (key == null || key.length() == 0) {
			throw new AppCommException(AppCommException.APPCOME_INVALID_PARAM, "");
		}
		if (strict && value == null) {
			throw new AppCommException(AppCommException.APPCOME_INVALID_PARAM, "");
		}
	}

	/**
	 * AccountManager returns null for a key that is not set, so a missing key becomes INVALID_KEY,
	 * with the key as the message.
	 */
	public String get(Context context, String id, String key) throws AppCommException {
		String value = getUserData(context, id, key);
		if (value == null) {
			throw new AppCommException(AppCommException.APPCOME_INVALID_KEY, key);
		}
		return value;
	}

	public final void setAll(Context context, String id, HashMap<String, String> params) throws AppCommException {
		storeUserData(context, id, params, true);
	}

	/**
	 * A null value fails the strict check in storeUserData.
	 */
	public void set(Context context, String id, String key, String value) throws AppCommException {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		setAll(context, id, params);
	}

	/**
	 * Every key is checked before anything is written, so the first missing key throws and no
	 * listed key is cleared.
	 */
	public final void clearKeys(Context context, String id, ArrayList<String> keys) throws AppCommException {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String key : keys) {
			if (!exists(context, id, key)) {
				throw new AppCommException(AppCommException.APPCOME_INVALID_KEY, "key[" + key + "] is not exist.");
			}
			params.put(key, null);
		}

		storeUserData(context, id, params, false);
	}

	public final void clearKey(Context context, String id, String key) throws AppCommException {
		ArrayList<String> alist = new ArrayList<String>();
		alist.add(key);
		clearKeys(context, id, alist);
	}

	public final boolean exists(Context context, String id, String key) throws AppCommException {
		String result = getUserData(context, id, key);
		if (result == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Matches both name and type against each account AccountManager returns to this app.
	 */
	private static boolean accountExists(Context context, Account account) {
		AccountManager mgr = AccountManager.get(context);
		Account[] accounts = mgr.getAccounts();
		for (Account a : accounts) {
			if (a.name.equals(account.name) && a.type.equals(account.type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Even a read creates the account, with no user data, when it does not yet exist, so exists
	 * and get can add an account.
	 */
	private String getUserData(Context context, String id, String key) throws AppCommException {

		checkNotEmpty(id);
		validateKeyValue(key, null, false);

		ensureAccountType(context);

		AccountManager mgr = AccountManager.get(context);
		// The id is the account name; every account uses the single parsed type.
		Account account = new Account(id, this.accountType);
		if (!accountExists(context, account)) {
			boolean result = mgr.addAccountExplicitly(account, this.accountType, null);
			if (!result)
				throw new AppCommException(AppCommException.APPCOME_UNKOWN_ERROR, id);
		}

		try {
			return mgr.getUserData(account, key);

		} catch (SecurityException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			throw new AppCommException(AppCommException.APPCOME_SECURITY_ERROR, e.getMessage() + ", [android:accountType = " + id + "]");
		}
	}

	/**
	 * A new account gets all params as initial user data in one addAccountExplicitly call. An
	 * existing account gets each pair through setUserData, where a null value clears that key.
	 */
	private void storeUserData(Context context, String id, HashMap<String, String> params, boolean strict) throws AppCommException {

		checkNotEmpty(id);
		validateMap(params, strict);

		ensureAccountType(context);

		AccountManager mgr = AccountManager.get(context);
		Account account = new Account(id, this.accountType);

		if (!accountExists(context, account)) {
			Bundle userdata = new Bundle();
			for (String key : params.keySet()) {
				String value = params.get(key);
				userdata.putString(key, value);
			}
			boolean result = mgr.addAccountExplicitly(account, this.accountType, userdata);
			if (!result)
				throw new AppCommException(AppCommException.APPCOME_UNKOWN_ERROR, id);
		} else {
			for (String key : params.keySet()) {
				String value = params.get(key);
				mgr.setUserData(account, key, value);

			}
		}
	}
}

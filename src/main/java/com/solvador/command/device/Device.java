/*
 * Cordova plugin that answers JavaScript calls with JSON about the device and app, clears the
 * WebView cache, and reports a SHA-256 hash of the app's signing certificate. `execute` routes
 * each action string. `buildDeviceInfo`, `buildTelephonyInfo` and `buildPlatformInfo` assemble the
 * reply from `DeviceUtil` values and `MxpBaseProperties` flags. When a phone permission is needed,
 * `requestPhonePermission` registers this plugin with the activity and leaves the callback open.
 * `onRequestPermissionsResult` later answers it under the same request code. `initialize` must run
 * first, because every builder dereferences `activity`.
 */
package com.solvador.command.device;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginPermission;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends CordovaPlugin {

	private String pendingAction;
	private CallbackContext callbackContext;

	/**
	 * Host activity, null until `initialize` runs; the builders, cache clearing and the permission
	 * request all go through it.
	 */
	protected MxpActivity activity = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the Cordova host to be an `MxpActivity`; any other activity throws
		// `ClassCastException` here.
		this.activity = (MxpActivity) cordova.getActivity();
		super.initialize(cordova, webView);
	}

	private void clearWebCache() {
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				activity.getAppView().clearCache(true);
			}
		});
	}

	private static boolean isDeviceInfoAction(String action) {
		if(action.equals("getDeviceInfo")) return true;

		return false;
	}

	/**
	 * Stores action, args and callback on the activity so the permission result can be routed back
	 * to this plugin, then asks for the permissions under code 119901, which
	 * `onRequestPermissionsResult` matches. Returning true marks the action handled while the
	 * callback stays pending.
	 */
	private boolean requestPhonePermission(PluginPermission pluginPermission, String action, JSONArray args, CallbackContext callbackContext) {
		activity.setRequestPermissionsResult(this, action, args, callbackContext);
		activity.requestPermissions(pluginPermission.getPermissions(), 119901);
		return true;
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		LogUtil.log("Device", "execute call, action : " + action + ", data : " + args.toString());

		try {
			// Here `Telephony` is added exactly when `telephonyEnable` is true, with no permission
			// check in either branch.
			if (action.equals("getDeviceInfo")) {
				if (!MxpBaseProperties.telephonyEnable) {
					JSONObject r = buildDeviceInfo();
					if (MxpBaseProperties.telephonyEnable)
						r.put("Telephony", buildTelephonyInfo());
					callbackContext.success(r);
				} else {
					JSONObject r = buildDeviceInfo();
					r.put("Telephony", buildTelephonyInfo());
					callbackContext.success(r);
				}

				return true;
			}
			else if (action.equals("clearWebCache")) {
				// The WebView may only be touched on the UI thread; success is sent right away,
				// before the posted clear has necessarily run.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						activity.getAppView().clearCache(true);
					}
				});
				callbackContext.success();
				return true;
			}
			else if (action.equals("getDeviceInfoWithPermission")) {
				// Only a runtime-permission target with telephony enabled can prompt. With the
				// permission held, "always" still re-requests and anything else returns full info.
				// Without it, "none" returns info lacking `Telephony` and any other value prompts.
				// For example, enabled, not granted and "none" gives JSON with no `Telephony` key.
				if(MxpBaseProperties.telephonyEnable && PermissionChecker.getInstance().isRuntimePermissionTarget(activity)) {
					if(PermissionChecker.getInstance().hasPluginPermission(activity, PluginPermission.PHONE)) {
						if(MxpBaseProperties.telephonyRequestUserPermission.equals("always")) {
							return requestPhonePermission(PluginPermission.PHONE, action, args, callbackContext);
						} else {
							JSONObject r = buildDeviceInfo();
							r.put("Telephony", buildTelephonyInfo());
							callbackContext.success(r);
							return true;
						}
					} else {
						if(MxpBaseProperties.telephonyRequestUserPermission.equals("none")) {
							JSONObject r = buildDeviceInfo();
							callbackContext.success(r);
							return true;
						} else {
							return requestPhonePermission(PluginPermission.PHONE, action, args, callbackContext);
						}
					}
				} else {
					JSONObject r = buildDeviceInfo();
					if(MxpBaseProperties.telephonyEnable)
						r.put("Telephony", buildTelephonyInfo());
					callbackContext.success(r);
					return true;
				}
			}
			else if (action.equals("getPackageCertHash")) {
				// A null hash falls through to `return false`.
				String hash = getPackageCertHash();
				JSONObject r = new JSONObject();
				if (hash != null) {
					r.put("hash", hash);
					callbackContext.success(r);
					return true;
				}
			}

			// Unknown actions, and a failed hash, return false so Cordova treats the action as not
			// handled.
			return false;
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("Device", e);
			callbackContext.error(e.getMessage());
			return true;
		}
	}

	/**
	 * `uuid` and `uniqueId` both carry the Android ID. Putting null into an org.json object
	 * removes the key, so `alias`, and both hack fields when root checking is off, are absent from
	 * the output.
	 */
	private JSONObject buildDeviceInfo() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("uuid", DeviceUtil.getAndroidId(activity));
		obj.put("model", DeviceUtil.getModel());
		obj.put("manufacturer", DeviceUtil.getManufacturer());
		obj.put("alias", null);
		obj.put("uniqueId", DeviceUtil.getUniqueId(activity));

		if (MxpBaseProperties.enableRooting) {
			RootChecker rootChecker = new RootChecker(cordova.getContext());
			boolean isRooted = rootChecker.isRooted();
			obj.put("isHack", isRooted);
			if (isRooted) {
				obj.put("isHackReason", rootChecker.getRootReason());
			} else {
				// The string resource must exist under this name in the app package; otherwise
				// `getIdentifier` yields 0 and `getString` throws.
				int resId = activity.getResources().getIdentifier("mxp_rootchecker_not_rooted", "string", activity.getPackageName());
				obj.put("isHackReason", activity.getString(resId));
			}
		} else {
			obj.put("isHack", null);
			obj.put("isHackReason", null);
		}

		obj.put("appName", DeviceUtil.getAppName(activity));
		obj.put("appVersion", DeviceUtil.getAppVersion());
		obj.put("patchVersion", getPatchVersion());
		obj.put("Platform", buildPlatformInfo());
		return obj;
	}

	private static String getPatchVersion() {
		String ret = PrefManager.getInstance(MXPApplication.getContext()).getString2(PrefManager.PatchKey.currentPatchVersion.name());
		// Reports "0" whenever resource patching is off, even if a patch version is stored.
		if(ret == null || !MxpBaseProperties.useResourcePatch) ret = "0";
		return ret;
	}

	private JSONObject buildTelephonyInfo() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("deviceId", DeviceUtil.getDeviceId(activity));
		obj.put("phoneNumber", DeviceUtil.getPhoneNumber(activity));
		obj.put("countryCode", DeviceUtil.getCountryCode(activity));
		obj.put("networkCode", DeviceUtil.getNetworkCode(activity));

		return obj;
	}

	private static JSONObject buildPlatformInfo() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("version", DeviceUtil.getOsVersion());
		obj.put("name", DeviceUtil.getPlatformName());
		obj.put("type", DeviceUtil.getDeviceType());

		return obj;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
										   String action, JSONArray args, CallbackContext callbackContext) {
		// Only this plugin's own request code builds a reply; `super` is still called for every
		// code.
		if(requestCode == 119901) {
			// granted only when there is at least one result and every result is granted
			boolean isTelephonyPermissionGranted = false;
			if(grantResults.length > 0) {
				isTelephonyPermissionGranted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						isTelephonyPermissionGranted = false;
						break;
					}
				}
			}

			// A denial still answers with success, just without the `Telephony` key.
			if (isTelephonyPermissionGranted) {
				try {
					JSONObject r = buildDeviceInfo();
					JSONObject t = buildTelephonyInfo();
					r.put("Telephony", t);
					callbackContext.success(r);
				} catch (JSONException e) {
					LogUtil.log("Device", e);
				}
			} else {
				try {
					JSONObject r = buildDeviceInfo();
					callbackContext.success(r);
				} catch (JSONException e) {
					LogUtil.log("Device", e);
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
	}

	private String getPackageCertHash() {
		String certHashString = null;
		try {
			Signature sig = null;
			// Below API 28 the legacy signatures field is read; from API 28 the signing info is
			// used. Both take only the first signer.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
				sig = info.signatures[0];
			} else {
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				sig = info.signingInfo.getApkContentsSigners()[0];
			}
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Despite its name, this holds the 32-byte SHA-256 digest of the certificate bytes,
			// giving 64 hex characters.
			byte[] publicKey = md.digest(sig.toByteArray());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < publicKey.length; i++) {
				// Masking with 0xFF turns a negative byte into 0..255, e.g. -1 → "ff". A single
				// digit is zero-padded, e.g. 10 → "a" → "0a".
				String appendString = Integer.toHexString(0xFF & publicKey[i]);
				if (appendString.length() < 2)
					hexString.append("0");
				hexString.append(appendString);
			}
			certHashString = new String(hexString);
			return certHashString;
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached when the package lookup or the digest algorithm fails.
		return null;
	}
}

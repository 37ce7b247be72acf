/*
 * Bridges JavaScript calls from a Cordova web view to an LbsManager, which does the location work:
 * finding the device position, turning coordinates into an address and back, and measuring
 * distances. execute dispatches on the action name, reads its arguments from the JSON array, and
 * answers through the given callback, either with a payload or with an error object holding a code
 * and message from LBSErr. The manager is built once in initialize from the hosting MxpActivity,
 * and every later call shares it, so initialize must run before execute. When no usable location
 * provider exists, a dialog on the UI thread offers the system location settings.
 */
package com.wellevel.mxp.module.lbs.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.wellevel.mxp.module.lbs.LbsManager;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.StringResolver;

import java.io.IOException;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLbs extends CordovaPlugin {

	private static final String TAG = "BLbs";
	/**
	 * Stays null until initialize runs; an execute before that would throw a NullPointerException
	 * inside the outer try and be answered as INVALID_PARAM.
	 */
	private LbsManager lbsManager = null;
	protected MxpActivity activity = null;

	private CallbackContext callbackContext;
	private PluginResult pluginResult;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast throws ClassCastException if the host activity is not an MxpActivity; later
		// dialogs and the settings intent depend on this exact instance.
		activity = (MxpActivity) cordova.getActivity();
		// Keeps an existing manager if initialize is called again, so listener state held by the
		// manager is not replaced.
		if (lbsManager == null) {
			lbsManager = new LbsManager(activity);
		}
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, final JSONArray data, final CallbackContext callback) {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + data.toString());
		PluginResult pluginResult = null;
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";

		try {
			if (action.equals("getCurrentLocation")) {
				// Out-of-range indexes fall back to 2, so 5 or -1 both become 2.
				int method = data.getInt(0);
				if (method < 0 || method > 2)
					method = 2;
				String provider = lbsManager.getProvider(method);
				// If the manager has no provider for the requested method, the provider for method
				// 2 is tried before giving up.
				if(provider == null)
					provider = lbsManager.getProvider(2);
				// Only these three provider names count as usable; null or any other name leads to
				// the settings dialog branch.
				if(provider != null && ("gps".equals(provider) || "network".equals(provider) || "fused".equals(provider)) ) {
					requestLocation(method);
					// The request and the read are separated by a fixed 100 ms sleep that blocks
					// whichever thread Cordova runs execute on; an interrupt lands in the outer
					// catch as INVALID_PARAM.
					Thread.sleep(100);
					Location location = lbsManager.getLastLocation();
					if(location != null ) {
						JSONObject locationObject = new JSONObject();
						locationObject.put("latitude", location.getLatitude());
						locationObject.put("longitude", location.getLongitude());
						locationObject.put("altitude", location.getAltitude());
						locationObject.put("accuracy", location.getAccuracy());
						callback.success(locationObject);
					} else {
						// Method 3 can never come from JavaScript, since indexes above 2 are
						// clamped, so this retry is the only place it is requested.
						requestLocation(3);

						Thread.sleep(100);
						location = lbsManager.getLastLocation();
						if(  location != null ) {
							JSONObject locationObject = new JSONObject();
							locationObject.put("latitude", location.getLatitude());
							locationObject.put("longitude", location.getLongitude());
							locationObject.put("altitude", location.getAltitude());
							locationObject.put("accuracy", location.getAccuracy());
							callback.success(locationObject);
						} else {
							// Last resort after two fresh requests gave nothing: the manager's
							// last known location.
							location = lbsManager.getLastKnownLocation();
							if(  location != null ) {
								JSONObject locationObject = new JSONObject();
								locationObject.put("latitude", location.getLatitude());
								locationObject.put("longitude", location.getLongitude());
								locationObject.put("altitude", location.getAltitude());
								locationObject.put("accuracy", location.getAccuracy());
								callback.success(locationObject);
							}
							JSONObject errorObject = new JSONObject();
							try {
								errorObject.put("code", LBSErr.UNAVAILABLE_SERVICE.getCode());
								errorObject.put("message", LBSErr.UNAVAILABLE_SERVICE.getMessage());
							} catch (JSONException e1) {
								MXPReportHandler.getInstance().reportThrowable(e1);
								LogUtil.log(TAG, e1);
							}
							callback.error(errorObject);
						}
					}
				} else {
					// Tells the web view's location script to stop any watch before the user is
					// asked to change settings.
					activity.sendJavascript("navigator.mlbs.clearWatch()");
					// Dialogs must be built on the UI thread, so execute returns true right away
					// and the callback is answered later, when a button is pressed.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							String appName = (String) activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());

							// The message is the app label in quotes followed by a localized
							// string looked up by key, so it reads naturally only if that resource
							// text continues the sentence.
							dialog.setMessage("\"" + appName + "\" " + StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_msg"));
							// Dismissing the dialog by back press or outside touch calls neither
							// button listener below.
							dialog.setCancelable(true);
							String mokLabel = StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_ok");
							String cancelLabel = StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_cancel");
							dialog.setPositiveButton(mokLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// Opening settings reports the service as unavailable for this
									// call, as the cancel button does.
									activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 200);
									JSONObject errorObject = new JSONObject();
									try {
										errorObject.put("code", LBSErr.UNAVAILABLE_SERVICE.getCode());
										errorObject.put("message", LBSErr.UNAVAILABLE_SERVICE.getMessage());
									} catch (JSONException e) {
										MXPReportHandler.getInstance().reportThrowable(e);
										LogUtil.log(TAG, e);
									}
									callback.error(errorObject);
								}
							});

							// Declining answers with the same UNAVAILABLE_SERVICE error the
							// settings button gives, so script sees one outcome either way.
							dialog.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									JSONObject errorObject = new JSONObject();
									try {
										errorObject.put("code", LBSErr.UNAVAILABLE_SERVICE.getCode());
										errorObject.put("message", LBSErr.UNAVAILABLE_SERVICE.getMessage());
									} catch (JSONException e) {
										MXPReportHandler.getInstance().reportThrowable(e);
										LogUtil.log(TAG, e);
									}
									callback.error(errorObject);
								}
							});
							dialog.create().show();
						}
					});
					return true;
				}
			} else if (action.equals("retriveAddress")) {
				try {
					// Expects the first argument to be an object with numeric latitude and
					// longitude; a missing field throws JSONException, which only the outer catch
					// handles.
					JSONObject parameter = data.getJSONObject(0);
					double latitude = parameter.getDouble("latitude");
					double longitude = parameter.getDouble("longitude");
					Map<String, Object> addressMap = getAddress(latitude, longitude);
					JSONObject json = new JSONObject();
					// An empty result map means the manager found no address, reported as
					// UNKNOWN_POSIOTION.
					if(addressMap.size() != 0) {
						for(Object key : addressMap.keySet()) {
							// Every value is sent as its toString text, so numeric fields reach
							// JavaScript as strings.
							String value = addressMap.get(key).toString();
							json.put((String) key, value);
						}
						LogUtil.log(TAG, json);
						pluginResult = new PluginResult(status, json);
						callback.sendPluginResult(pluginResult);
						return true;
					} else {
						JSONObject errorObject = new JSONObject();
						try {
							errorObject.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
							errorObject.put("message", LBSErr.UNKNOWN_POSIOTION.getMessage());
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(TAG, e);
						}
						callback.error(errorObject);
					}
				} catch (IOException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log(TAG, e);
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("code", LBSErr.NETWORK_FAIL.getCode());
						errorObject.put("message", LBSErr.NETWORK_FAIL.getMessage());
					} catch (JSONException e2) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log(TAG, e2);
					}
					callback.error(errorObject);
				} catch (IllegalArgumentException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log(TAG, e);
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
						errorObject.put("message", LBSErr.UNKNOWN_POSIOTION.getMessage());
					} catch (JSONException e1) {
						MXPReportHandler.getInstance().reportThrowable(e1);
						LogUtil.log(TAG, e1);
					}
					callback.error(errorObject);
				}
			}
			else if (action.equals("retriveCoordinate")) {
				try {
					String address = data.getString(0);
					// A map with no entries means the address could not be resolved, answered with
					// UNKNOWN_ADDRESS below.
					Map<String, Object> coordinateMap = getCoordinate(address);
					JSONObject json = new JSONObject();
					if(coordinateMap.size() != 0) {
						for(Object key : coordinateMap.keySet()) {
							String value = coordinateMap.get(key).toString();
							json.put((String) key, value);
						}
						LogUtil.log(TAG, json);
						pluginResult = new PluginResult(status, json);
						callback.sendPluginResult(pluginResult);
						return true;
					} else {
						JSONObject errorObject = new JSONObject();
						try {
							errorObject.put("code", LBSErr.UNKNOWN_ADDRESS.getCode());
							errorObject.put("message", LBSErr.UNKNOWN_ADDRESS.getMessage());
						} catch (JSONException e) {
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(TAG, e);
						}
						callback.error(errorObject);
					}
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log(TAG, e);
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("code", LBSErr.NETWORK_FAIL.getCode());
						errorObject.put("message", LBSErr.NETWORK_FAIL.getMessage());
					} catch (JSONException e2) {
						MXPReportHandler.getInstance().reportThrowable(e2);
						LogUtil.log(TAG, e2);
					}
					callback.error(errorObject);
				}
			} else if (action.equals("calculateDistance")) {
				// All four fields are required; a missing one throws JSONException to the outer
				// catch.
				JSONObject parameter = data.getJSONObject(0);
				double latitude1 = parameter.getDouble("latitude1");
				double longitude1 = parameter.getDouble("longitude1");
				double latitude2 = parameter.getDouble("latitude2");
				double longitude2 = parameter.getDouble("longitude2");

				// Uses the static form of the calculation, so no device location or provider is
				// needed for this action.
				double distance = calculateDistance(latitude1, longitude1, latitude2, longitude2);
				// The text form of the distance is what the common result path below sends.
				result = String.valueOf(distance);

				// A distance of exactly zero is answered with an UNKNOWN_POSIOTION error.
				if(distance == 0 ) {
					JSONObject errorObject = new JSONObject();
					try {
						errorObject.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
						errorObject.put("message", LBSErr.UNKNOWN_POSIOTION.getMessage());
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log(TAG, e);
					}
					callback.error(errorObject);
				}
			} else if (action.equals("distanceFrom")) {
				// Starts from method 0 and falls back to method 2, the same fallback
				// getCurrentLocation uses.
				int method = 0;
				String provider = lbsManager.getProvider(method);
				if (provider == null)
					provider = lbsManager.getProvider(2);
				if (provider != null && ("gps".equals(provider) || "network".equals(provider) || "fused".equals(provider))) {
					// Arguments are read only after a usable provider is found, so when the dialog
					// is shown instead, missing fields raise no error.
					JSONObject parameter = data.getJSONObject(0);
					double latitude = parameter.getDouble("latitude");
					double longitude = parameter.getDouble("longitude");

					// Measures from the device position held by the manager, unlike
					// calculateDistance, which needs both points.
					double distance = distanceFrom(latitude, longitude);
					result = String.valueOf(distance);

					if (distance == 0) {
						JSONObject errorObject = new JSONObject();
						try {
							errorObject.put("code", LBSErr.UNKNOWN_POSIOTION.getCode());
							errorObject.put("message", LBSErr.UNKNOWN_POSIOTION.getMessage());
						} catch (JSONException e1) {
							MXPReportHandler.getInstance().reportThrowable(e1);
							LogUtil.log(TAG, e1);
						}
						callback.error(errorObject);
					}
					pluginResult = new PluginResult(status, result);
					callback.sendPluginResult(pluginResult);
					return true;
				} else {
					// Same settings dialog as in getCurrentLocation, but without first telling the
					// web view to clear its watch.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
							String appName = (String) activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());

							dialog.setMessage("\"" + appName + "\" " + StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_msg"));
							dialog.setCancelable(true);
							String mokLabel = StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_ok");
							String cancelLabel = StringResolver.getInstance().lookupString("mxp_lbs_msg_setting_dialog_cancel");
							dialog.setPositiveButton(mokLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 200);
									JSONObject errorObject = new JSONObject();
									try {
										errorObject.put("code", LBSErr.UNAVAILABLE_SERVICE.getCode());
										errorObject.put("message", LBSErr.UNAVAILABLE_SERVICE.getMessage());
									} catch (JSONException e) {
										MXPReportHandler.getInstance().reportThrowable(e);
										LogUtil.log(TAG, e);
									}
									callback.error(errorObject);
								}
							});

							dialog.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									JSONObject errorObject = new JSONObject();
									try {
										errorObject.put("code", LBSErr.UNAVAILABLE_SERVICE.getCode());
										errorObject.put("message", LBSErr.UNAVAILABLE_SERVICE.getMessage());
									} catch (JSONException e) {
										MXPReportHandler.getInstance().reportThrowable(e);
										LogUtil.log(TAG, e);
									}
									callback.error(errorObject);
								}
							});
							dialog.create().show();
						}
					});
					return true;
				}
			}
			// Actions whose branch did not return earlier, including any unknown action name,
			// reach here and get an OK result carrying result, which stays empty unless
			// calculateDistance set it.
			LogUtil.log(TAG, result);
			pluginResult = new PluginResult(status, result);
			callback.sendPluginResult(pluginResult);
			return true;
		} 
		catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			JSONObject errorObject = new JSONObject();
			try {
				errorObject.put("code", LBSErr.INVALID_PARAM.getCode());
				errorObject.put("message", LBSErr.INVALID_PARAM.getMessage());
			} catch (JSONException e2) {
				MXPReportHandler.getInstance().reportThrowable(e2);
				LogUtil.log(TAG, e2);
			}
			callback.error(errorObject);
			return false;
		}
	}

	/**
	 * Clears the keep-callback flag before sending, marking this as the last result for the
	 * callback.
	 */
	private static void sendFinalResult(PluginResult result, CallbackContext callback) {
		result.setKeepCallback(false);
		callback.sendPluginResult(result);
	}

	/**
	 * Same as sendFinalResult, taking the callback under a different parameter name.
	 */
	private static void sendFinalResultCopy(PluginResult result, CallbackContext callback2) {
		result.setKeepCallback(false);
		callback2.sendPluginResult(result);
	}

	/**
	 * Any IOException from the manager propagates to the retriveAddress handler, which maps it to
	 * NETWORK_FAIL.
	 */
	private Map<String, Object> getAddress(double latitude, double longitude) throws IOException {
		return lbsManager.getAddress(latitude, longitude);
	}

	private Map<String, Object> getCoordinate(String address) throws IOException {
		return lbsManager.getCoordinate(address);
	}

	private double calculateDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
		return LbsManager.calculateDistance(latitude1, longitude1, latitude2, longitude2);
	}

	/**
	 * Depends on the manager instance's state, so it needs initialize to have run first.
	 */
	private double distanceFrom(double latitude, double longitude) {
		return lbsManager.distanceFrom(latitude, longitude);
	}

	/**
	 * Accepts 0 to 2 from execute's clamped argument, plus 3 from the retry path.
	 */
	private void requestLocation(int method) {
		lbsManager.requestLocation(method);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Detaches the manager's listener before the base class tears the plugin down.
		lbsManager.setListener(null);
		super.onDestroy();
	}

}

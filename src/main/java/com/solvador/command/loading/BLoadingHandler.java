/*
 * Lets JavaScript set and read loading-indicator settings that are stored in static fields of
 * MxpBaseProperties. setProperties copies the non-empty entries of its first argument into string
 * fields, then validates each field and pushes the valid ones into MxpBaseProperties.
 * getProperties builds a JSON object from those stored values. Every other action fails with code
 * 1. The string fields outlive a call, so a value given once is validated and applied again by
 * later setProperties calls that omit it.
 */
package com.solvador.command.loading;

import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.webdialog.WebDialogKeys;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.DrawableColorUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLoadingHandler extends CordovaPlugin {

	private String loadingImages = "";
	private String animationInterval = "";
	private String loadingText = "";
	private String loadingVisible = "";
	private String loadingOpacity = "";
	private String enableKeyHandler = "";
	private MxpActivity mxpActivity = null;
	private String placeholderText;
	private CallbackContext callbackContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		mxpActivity = (MxpActivity) cordova.getActivity();
		new MXPLoadingPlugins();
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) {
		LogUtil.log("BLoadingHandler", "execute call, action : " + action +
				", data : " + data.toString());

		try {
			if (action.equals("setProperties")) {

				// An empty argument array skips every setter but still reports success.
				if (data.length() > 0) {
					applyProperties(data.getJSONObject(0));

					if (!loadingImages.isEmpty()) {
						// Each name is trimmed and must resolve to a drawable id. The first that
						// does not resolve clears the field and fails with code 3, and the
						// settings after images are not applied in that call. For example, ["a","
						// b"] is stored as "a, b", with its spacing kept.
						String[] img = loadingImages.split(",");
						for (String imgs : img) {
							final int drawableResourceId = DrawableColorUtil.getDrawableResourceId(imgs.trim(), mxpActivity);
							if ((drawableResourceId == -1) || (drawableResourceId == 0)) {
								loadingImages = "";
								JSONObject result = new JSONObject();
								result.put("code", 3);
								result.put("message", "Not Exist Files");
								callbackContext.error(result);
								return true;
							}
						}
						// The full comma-joined list is stored once every image has resolved.
						MxpBaseProperties.setLoadingImages(loadingImages);
					}
					if (!animationInterval.isEmpty()) {
						// The pattern allows only digits, so "500" is applied, while "-5" or "1.5"
						// is ignored without an error.
						Pattern pattern = Pattern.compile("[0-9]*");
						if (pattern.matcher(animationInterval).matches()) {
							MxpBaseProperties.setLoadingAnimationInterval(Integer.parseInt(animationInterval));
						}
					}

					if (!loadingText.isEmpty()) {
						MxpBaseProperties.setLoadingText(loadingText);
						LoadingState.markShown(true);
					}
					if (!loadingVisible.isEmpty()) {
						// The value is compared after trimming and ignoring case, so " True "
						// turns visibility on; anything other than true or false is ignored
						// silently.
						loadingVisible = loadingVisible.trim();
						if (loadingVisible.toUpperCase(Locale.ENGLISH).equals("TRUE")) {
							MxpBaseProperties.setLoadingVisible(true);
						} else if (loadingVisible.toUpperCase(Locale.ENGLISH).equals("FALSE")) {
							MxpBaseProperties.setLoadingVisible(false);
						}
					}
					if (!loadingOpacity.isEmpty()) {
						// The pattern accepts "0.5", ".5" and "1" but not "1." or "-0.5", and
						// non-matching text is ignored. A match outside the range 0 to 1, such as
						// "1.5", clears the field and fails with code 2 before enableKeyHandler is
						// applied.
						Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+"); // included float
						if (pattern.matcher(loadingOpacity).matches()) {
							float loadingOpacityValue = Float.parseFloat(loadingOpacity);
							if (loadingOpacityValue < 0 || loadingOpacityValue >1) {
								loadingOpacity = "";
								JSONObject result = new JSONObject();
								result.put("code", 2);
								result.put("message", "Invalid paramter");
								callbackContext.error(result);
								return true;
							}
							MxpBaseProperties.setLoadingOpacity(loadingOpacityValue);
						}
					}
					if (!enableKeyHandler.isEmpty()) {
						enableKeyHandler = enableKeyHandler.trim();
						if (enableKeyHandler.toUpperCase(Locale.ENGLISH).equals("TRUE")) {
							MxpBaseProperties.setLoadingEnableKeyHandler(true);
						} else if (enableKeyHandler.toUpperCase(Locale.ENGLISH).equals("FALSE")) {
							MxpBaseProperties.setLoadingEnableKeyHandler(false);
						}
					}
				}
				// Success is reported even when some values were ignored as malformed.
				callbackContext.success();
				return true;

			} else if (action.equals("getProperties")) {
				//get Loading Properties
				JSONObject result = new JSONObject();
				result.put(WebDialogKeys.imagesKey, MxpBaseProperties.loadingImages);
				result.put(WebDialogKeys.animationIntervalKey, MxpBaseProperties.loadingAnimationInterval);
				result.put(WebDialogKeys.textKey, MxpBaseProperties.loadingText);
				result.put(WebDialogKeys.visibleKey, MxpBaseProperties.loadingVisible);
				// -1.0f means no opacity is set, and then the key is omitted. "#.#" keeps at most
				// one decimal, using English symbols and half-even rounding, so 1.0 gives "1" and
				// 0.25 gives "0.2".
				if(MxpBaseProperties.loadingOpacity != -1.0f) {
					DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
					String loadingOpacity = df.format(MxpBaseProperties.loadingOpacity);
					result.put(WebDialogKeys.opacityKey, loadingOpacity);
				}
				result.put(WebDialogKeys.enableKeyHandlerKey, MxpBaseProperties.loadingEnableKeyHandler);
				callbackContext.success(result);
				return true;
			} else {
				JSONObject result = new JSONObject();
				result.put("code", 1);
				result.put("message", "Unknown error");
				callbackContext.error(result);
				return true;
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("BLoadingHandler", e);
			// Unlike the other failures, this error is a plain string rather than a JSON object
			// with a code.
			callbackContext.error("2 : Invalid paramter");
		}
		return true;
	}

	private void applyProperties(JSONObject prop) throws JSONException {
		// The images value must be a JSON array or getJSONArray throws. Entries are joined with
		// commas and the trailing comma is removed, so ["a","b"] becomes "a,b". An empty array
		// passes the check as "[]" but leaves the field empty.
		if (hasNonEmptyValue(prop, WebDialogKeys.imagesKey)) {
			loadingImages = "";
			JSONArray jsonArray = prop.getJSONArray(WebDialogKeys.imagesKey);
			for (int i = 0; i < jsonArray.length(); i++){
				loadingImages += (jsonArray.getString(i) + ",");
			}
			if (loadingImages.endsWith(",")) {
				loadingImages = loadingImages.substring(0, loadingImages.length() - 1);
			}
		}
		if (hasNonEmptyValue(prop, WebDialogKeys.animationIntervalKey)) {
			// getString turns numbers and booleans into text, so 500 and "500" behave the same.
			animationInterval = prop.getString(WebDialogKeys.animationIntervalKey);
		}
		if (hasNonEmptyValue(prop, WebDialogKeys.textKey)) {
			loadingText = prop.getString(WebDialogKeys.textKey);
		}
		if (hasNonEmptyValue(prop, WebDialogKeys.visibleKey)) {
			loadingVisible = prop.getString(WebDialogKeys.visibleKey);
		}
		if (hasNonEmptyValue(prop, WebDialogKeys.opacityKey)) {
			loadingOpacity = prop.getString(WebDialogKeys.opacityKey);
		}
		if (hasNonEmptyValue(prop, WebDialogKeys.enableKeyHandlerKey)) {
			enableKeyHandler = prop.getString(WebDialogKeys.enableKeyHandlerKey);
		}
	}

	private static boolean hasNonEmptyValue(JSONObject object, String key) throws JSONException {
		// A key holding JSON null reads as "null" through getString, so it counts as absent just
		// like the literal string "null"; an absent key keeps the field's earlier value.
		return object.has(key) && !"null".equals(object.getString(key)) && !"".equals(object.getString(key));
	}
}

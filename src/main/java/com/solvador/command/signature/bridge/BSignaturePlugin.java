/*
 * Opens a signature capture screen from JavaScript and returns its outcome to the caller. execute
 * reads optional penColor, penSize, title, quality and format values from the first argument
 * object and validates them. If they pass, it starts SignatureManager with them as intent extras;
 * a failed check is answered at once with a {code, message} error built from SignErr. The callback
 * is kept in a field so that onActivityResult, reached later through the shared request code, can
 * send the saved file's path or a cancel or unknown error.
 */
package com.solvador.command.signature.bridge;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.solvador.api.MxpActivity;
import com.solvador.command.signature.SignatureManager;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSignaturePlugin extends CordovaPlugin {

    /**
     * Replaced on every execute call and read only in onActivityResult, so a screen result always
     * goes to the callback of the latest execute call.
     */
    private CallbackContext callbackContext = null;

    /**
     * Host activity, set in initialize. It is the package context for the explicit intent and is
     * used to look up the default title resource.
     */
    protected MxpActivity activity = null;

    private int lastErrorCode;

    private String pendingTitle;

    private int formatCache, penSizeCache, qualityCache, penColorCache;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws ClassCastException if the hosting activity is not an MxpActivity, so the
        // plugin only works inside that activity type.
        activity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log("BSignaturePlugin", "execute call, action : " + action + ", data : " + data.toString());
        // Must be stored before the screen is launched, because onActivityResult has no other
        // route back to this call. The early error replies below use the parameter directly
        // instead.
        this.callbackContext = callbackContext;

        try {
            if("showSignaturePad".equals(action)) {

                Intent intent = new Intent();
                // Explicit intent: the component is named by class inside this app's package, so
                // no intent filter is involved in resolving it.
                intent.setClassName(this.activity, SignatureManager.class.getName());

                // penColor is a signed decimal ARGB int. For example "-16777216" is Color.BLACK
                // (0xFF000000) and "-65536" is opaque red, while "#FF0000" fails parseInt and
                // yields INVALID_PEN_COLOR. An empty string keeps black.
                int penColor = Color.BLACK;
                try {
                    String penColorStr = data.getJSONObject(0).getString("penColor");
                    if(!"".equals(penColorStr)) penColor = Integer.parseInt(penColorStr);
                } catch (JSONException je) {
                    // Reached when there is no first argument object or no penColor key, so an
                    // absent value keeps black; only a present but unparsable value is an error.
                    penColor = Color.BLACK;
                } catch (NumberFormatException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", SignErr.INVALID_PEN_COLOR.getCode());
                    jsonObject.put("message", SignErr.INVALID_PEN_COLOR.getMessage());
                    callbackContext.error(jsonObject);
                    return true;
                }

                // Defaults to 8, and a missing key or an empty string keeps that default. No range
                // check is applied, so "0" or a negative number is passed on unchanged.
                int penSize = 8;
                try {
                    String penSizeStr = data.getJSONObject(0).getString("penSize");
                    if(!"".equals(penSizeStr)) penSize = Integer.parseInt(penSizeStr);
                } catch (JSONException je) {
                } catch (NumberFormatException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", SignErr.INVALID_PEN_SIZE.getCode());
                    jsonObject.put("message", SignErr.INVALID_PEN_SIZE.getMessage());
                    callbackContext.error(jsonObject);
                    return true;
                }

                // The default is resolved first, even when a title is supplied. getIdentifier
                // returns 0 when no string resource has this name, and getString(0) then throws
                // Resources.NotFoundException, which the outer catch turns into UNKNOWN.
                String title = activity.getResources().getString(
                        activity.getResources().getIdentifier("mxp_signature_title", "string", activity.getPackageName()));
                try {
                    title = data.getJSONObject(0).getString("title");
                    // A caller title that is an empty string is replaced by the same resource
                    // string.
                    if("".equals(title)) {
                        title = activity.getResources().getString(
                                activity.getResources().getIdentifier("mxp_signature_title", "string", activity.getPackageName()));
                    }
                } catch (JSONException je) {
                }

                // Accepted range is 1 to 100 inclusive: "100" passes, while "0" and "101" are
                // rejected with INVALID_QUALITY. A non-numeric string reaches the
                // NumberFormatException branch and gets the same code.
                int quality = 100;
                try {
                    String qualityStr = data.getJSONObject(0).getString("quality");
                    if(!"".equals(qualityStr)) {
                        quality = Integer.parseInt(qualityStr);
                        if(!(quality > 0 && quality <= 100)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", SignErr.INVALID_QUALITY.getCode());
                            jsonObject.put("message", SignErr.INVALID_QUALITY.getMessage());
                            callbackContext.error(jsonObject);
                            return true;
                        }
                    }
                } catch (JSONException je) {
                } catch (NumberFormatException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", SignErr.INVALID_QUALITY.getCode());
                    jsonObject.put("message", SignErr.INVALID_QUALITY.getMessage());
                    callbackContext.error(jsonObject);
                    return true;
                }

                // Only 0 or 1 is accepted, with 0 as the default; "2" or "-1" gives
                // INVALID_FORMAT, as does a non-numeric string.
                int format = 0;
                try {
                    String formatStr = data.getJSONObject(0).getString("format");
                    if(!"".equals(formatStr)) {
                        format = Integer.parseInt(formatStr);
                        if(!(format >= 0 && format <= 1)) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("code", SignErr.INVALID_FORMAT.getCode());
                            jsonObject.put("message", SignErr.INVALID_FORMAT.getMessage());
                            callbackContext.error(jsonObject);
                            return true;
                        }
                    }
                } catch (JSONException je) {
                } catch (NumberFormatException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", SignErr.INVALID_FORMAT.getCode());
                    jsonObject.put("message", SignErr.INVALID_FORMAT.getMessage());
                    callbackContext.error(jsonObject);
                    return true;
                }

                // All five values, defaults included, are sent once every check above has passed.
                intent.putExtra("penColor", penColor);
                intent.putExtra("penSize", penSize);
                intent.putExtra("title", title);
                intent.putExtra("quality", quality);
                intent.putExtra("format", format);

                // The request code must match the check in onActivityResult, and passing this
                // plugin makes Cordova route the result back to it. Returning true marks the
                // action handled although the reply comes later.
                cordova.startActivityForResult(this, intent, 83777);
                return true;
            }

        } catch(Exception e) {
            // Catches anything not handled above, such as the title resource lookup failing or a
            // JSONObject.put throwing, and answers with UNKNOWN.
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BSignaturePlugin", e);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", SignErr.UNKNOWN.getCode());
                jsonObject.put("message", SignErr.UNKNOWN.getMessage());
                callbackContext.error(jsonObject);
                return true;
            } catch (Exception ee) {}
        }

        // Reached for any action other than showSignaturePad. CordovaPlugin's default returns
        // false, which Cordova reports as an invalid action.
        return super.execute(action, data, callbackContext);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are not handled here and are only passed on to the
        // superclass.
        if(requestCode == 83777) {
            if(resultCode == Activity.RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    // On success the JS side receives only the saved file's path; a null intent or
                    // missing extras is logged and no callback is sent.
                    callbackContext.success(extras.getString("fileUri"));
                } catch(Exception e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                }
            } else if(resultCode == Activity.RESULT_CANCELED) {
                // Only RESULT_OK and RESULT_CANCELED are answered; any other result code sends no
                // reply to JavaScript.
                try {
                    // A cancel carrying the isExistLayout extra is reported as UNKNOWN rather than
                    // USER_CANCEL. A plain cancel, including one with a null intent, is
                    // USER_CANCEL.
                    if(data != null && data.hasExtra("isExistLayout")) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", SignErr.UNKNOWN.getCode());
                        jsonObject.put("message", SignErr.UNKNOWN.getMessage());
                        callbackContext.error(jsonObject);
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("code", SignErr.USER_CANCEL.getCode());
                        jsonObject.put("message", SignErr.USER_CANCEL.getMessage());
                        callbackContext.error(jsonObject);
                    }
                } catch(Exception e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                    LogUtil.log("BSignaturePlugin", e);
                }
            }
        }
        // Runs for every request code, after this plugin's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Error kinds sent to JavaScript: the number goes in the code field and the text in message.
     * The codes run from 1 to 6 in declaration order.
     */
    public enum SignErr {
        INVALID_PEN_COLOR(1, "Invalid PenColor"),
        INVALID_PEN_SIZE(2, "Invalid PenSize"),
        INVALID_QUALITY(3, "Invalid Quality"),
        INVALID_FORMAT(4, "Invalid Format"),
        USER_CANCEL(5, "User Cancel"),
        UNKNOWN(6, "Unknown Error");

        private int code;
        private String message;

        SignErr(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }
    }
}

/*
 * Cordova plugin that takes the actions scan, encode, runScanner, remoteEncode and
 * deleteBarcodeFiles from the web layer. Scan and encode actions start in-app activities, using
 * the numeric type as the request code. onActivityResult uses that code to decide whether to read
 * ENCODE_RESULT or SCAN_RESULT. remoteEncode goes through MBarcode.requestBarcode with this plugin
 * as its RequestListener, and requestSuccessed replies with the saved file's path. The
 * CallbackContext from the latest execute call is kept in a field and used for every later
 * asynchronous reply, so a new call made before an earlier one finishes redirects the earlier
 * reply.
 */
package com.wellevel.mxp.module.barcode.bridge;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.wellevel.mxp.module.barcode.MBarcode;
import com.wellevel.mxp.module.barcode.bridge.model.ContentProperty;
import com.wellevel.mxp.module.barcode.bridge.model.MessageProperty;
import com.wellevel.mxp.module.barcode.bridge.model.ScanProperty;
import com.wellevel.mxp.module.comm.callback.RequestInfo.RequestListener;
import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.api.PluginResult.Status;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBarcode extends CordovaPlugin implements RequestListener {
    /**
     * These values also serve as activity request codes: 1 and 2 are scans, and 3 and 4 are
     * encodes, which lets onActivityResult tell the two kinds apart.
     */
    private static final int TYPE_ONE_D = 1;
    private static final int TYPE_QR = 2;
    private static final int TYPE_ENCODE_CODE128 = 3;
    private static final int TYPE_ENCODE_TEXT = 4;
    private MBarcode barcode;
    private CallbackContext callbackContext;
    /**
     * barcodePath and fileName are set by remoteEncode and read back in requestSuccessed to build
     * the reply path.
     */
    private String barcodePath = null;
    private String fileName = null;
    private String pendingAction;
    private String pendingValue;
    private String extraOne;
    private String extraTwo;
    private String extraThree;
    private String extraFour;
    protected MxpActivity activity = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The cast throws ClassCastException unless the hosting activity is an MxpActivity.
        this.activity = (MxpActivity) cordova.getActivity();
        if (this.barcode == null) {
            this.barcode = new MBarcode(activity);
        }
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        LogUtil.log("BBarcode", "execute call, action : " + action + ", data : " + data.toString());
        Status status = Status.OK;
        // Stored for replies that arrive later through onActivityResult or the request listener
        // methods.
        this.callbackContext = callbackContext;

        int one = 0;

        try {
            Intent intent;
            if (action.equals("scan")) {
                // The type becomes the request code, so types 1 and 2 come back as SCAN_RESULT.
                one = data.getInt(0);
                intent = new Intent("com.google.zxing.client.android.SCAN");
                if (one == TYPE_ONE_D) {
                    intent.putExtra("SCAN_MODE", "ONE_D_MODE");
                } else if (one == TYPE_QR) {
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                }
                intent.setPackage(this.activity.getPackageName());
                cordova.startActivityForResult(this, intent, one);
            } else if (action.equals("encode")) {
                one = data.getInt(0);
                // JavaScript types 1 and 2 are remapped to 3 and 4 so the result is read as
                // ENCODE_RESULT. For example, 2 becomes 4, which sends the data as TEXT_TYPE.
                // Other values pass through unchanged and add no format extra.
                if (one == TYPE_ONE_D) {
                    one = TYPE_ENCODE_CODE128;
                } else if (one == TYPE_QR) {
                    one = TYPE_ENCODE_TEXT;
                }

                // This local variable shadows the fileName field, so an encode call does not
                // change what requestSuccessed reports.
                String fileName = data.getString(1);
                String encodeData = data.getString(2);

                intent = new Intent("com.google.zxing.client.android.ENCODE");
                if(one == TYPE_ENCODE_CODE128) {
                    intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
                } else if(one == TYPE_ENCODE_TEXT) {
                    intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                }

                intent.putExtra("ENCODE_DATA", encodeData);
                intent.putExtra("FILE_NAME", fileName);
                intent.setPackage(this.activity.getPackageName());
                cordova.startActivityForResult(this, intent, one);
            } else {
                if (action.equals("deleteBarcodeFiles")) {
                    // The reply is OK or ERROR, always with an empty message, and the method
                    // returns at once.
                    if(!deleteBarcodeFiles())
                        status = Status.ERROR;
                    String As_result = "";

                    LogUtil.log("BBarcode", As_result);
                    callbackContext.sendPluginResult(new PluginResult(status, As_result));

                    return true;
                } else if ( action.equals("remoteEncode") ) {
                    one = data.getInt(0);
                    barcodePath = this.activity.getExternalFilesDir(null) + "/barcode";
                    // ".png" is added to the caller's name before the path check, so the check
                    // sees the final file name.
                    fileName = data.getString(1) + ".png";
                    String contents = data.getString(2);
                    // A name such as "../x" resolves outside the barcode directory and is rejected
                    // with "error" before any request is made.
                    if (!isInsideDirectory(barcodePath, fileName)) {
                        LogUtil.log("BBarcode", "Invalid file name : " + fileName);
                        callbackContext.error("error");
                        return true;
                    }
                    // The reply to this action comes later through requestSuccessed or
                    // requestFailed.
                    requestRemoteEncode( one, contents );
                } else if ( action.equals("runScanner") ) {
                    // "type" is required, and a missing value throws into the JSON_EXCEPTION
                    // branch below. Other keys fall back to opt defaults: an empty string, false,
                    // or null.
                    JSONObject paramObj=data.getJSONObject(0);
                    one = paramObj.getInt("type");
                    String mode = paramObj.optString("mode");
                    JSONObject extraOneJson = paramObj.optJSONObject("header");
                    JSONObject extraTwoJson = paramObj.optJSONObject("footer");
                    JSONObject extraThreeJson = paramObj.optJSONObject("content");
                    boolean extraFour = paramObj.optBoolean("useClipboard");
                    boolean extraFive = paramObj.optBoolean("useThumbnail");

                    // A missing header or footer gives a null MessageProperty.
                    MessageProperty messageProperty = parseMessageProperty(extraOneJson);
                    MessageProperty extraToMessageProperty = parseMessageProperty(extraTwoJson);

                    ContentProperty contentProperty = null;
                    // Builds the ContentProperty inline, in the same way parseContentProperty
                    // does.
                    if (extraThreeJson != null) {
                        String frameColor = extraThreeJson.optString("frameColor");
                        String frameType = extraThreeJson.optString("frameType");
                        contentProperty = new ContentProperty(frameColor, frameType);
                    }
                    ScanProperty scanProperty = new ScanProperty(one, mode, messageProperty, extraToMessageProperty, contentProperty, extraFour, extraFive);

                    Intent intent1 = new Intent("com.google.zxing.client.android.SCAN");
                    if(scanProperty.getType() == TYPE_ONE_D) {
                        intent1.putExtra("SCAN_MODE", "ONE_D_MODE");
                    } else if(scanProperty.getType() == TYPE_QR) {
                        intent1.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    }
                    // The scanProperty extra carries all the parsed display settings to the
                    // scanner activity.
                    intent1.putExtra("scanProperty", scanProperty);
                    intent1.setPackage(this.activity.getPackageName());

                    cordova.startActivityForResult(this, intent1, scanProperty.getType());
                }
            }

            return true;
        } catch (JSONException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("BBarcode", e);
            this.callbackContext.sendPluginResult(new PluginResult(Status.JSON_EXCEPTION));

            return false;
        }

    }

    /**
     * Missing keys give "" for text and color and 0 for size and margin.
     */
    private static MessageProperty parseMessageProperty(JSONObject textJson) {
        if (textJson == null) {
            return null;
        }

        String text = textJson.optString("text");
        int size = textJson.optInt("size");
        String color = textJson.optString("color");
        int margin = textJson.optInt("margin");

        return new MessageProperty(text, size, color, margin);
    }

    private static ContentProperty parseContentProperty(JSONObject contentJson) {
        if (contentJson == null) {
            return null;
        }

        String frameColor = contentJson.optString("frameColor");
        String frameType = contentJson.optString("frameType");
        return new ContentProperty(frameColor, frameType);
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
     * then start with the base path plus a separator. For base /a/barcode, "x.png" gives
     * /a/barcode/x.png and passes. "../barcode2/x.png" gives /a/barcode2/x.png and fails, and so
     * does a name that resolves to the base itself. An IOException during resolution counts as
     * outside.
     */
    private static boolean isInsideDirectory(String dir, String name) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Depends on barcodePath and fileName having been set just before by the remoteEncode branch.
     */
    private void requestRemoteEncode(int type, String data) {
        barcode.requestBarcode(barcodePath, type, fileName, data, this);
    }

    /**
     * Builds the same intent as the "scan" branch of execute.
     */
    private void startScan(int type) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        if(type == TYPE_ONE_D) {
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        } else if(type == TYPE_QR) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        }

        intent.setPackage(this.activity.getPackageName());
        cordova.startActivityForResult(this, intent, type);
    }

    /**
     * Builds the same intent as the "runScanner" branch of execute.
     */
    private void startScanWith(ScanProperty scanProperty){
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        if(scanProperty.getType() == TYPE_ONE_D) {
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        } else if(scanProperty.getType() == TYPE_QR) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        }
        intent.putExtra("scanProperty", scanProperty);
        intent.setPackage(this.activity.getPackageName());

        cordova.startActivityForResult(this, intent, scanProperty.getType());
    }
    /**
     * Expects the already remapped types 3 or 4, matching the encode branch of execute.
     */
    private void startEncode(int type, String fileName, String data) {
        Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
        if(type == TYPE_ENCODE_CODE128) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
        } else if(type == TYPE_ENCODE_TEXT) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }

        intent.putExtra("ENCODE_DATA", data);
        intent.putExtra("FILE_NAME", fileName);
        intent.setPackage(this.activity.getPackageName());
        cordova.startActivityForResult(this, intent, type);
    }

    private boolean deleteBarcodeFiles() {
        return barcode.deleteBarcodeFiles();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == Activity.RESULT_OK) {
            String msg;
            if(requestCode == TYPE_ENCODE_CODE128 || requestCode == TYPE_ENCODE_TEXT) {
                msg = intent.getExtras().getString("ENCODE_RESULT");
            } else {
                msg = intent.getExtras().getString("SCAN_RESULT");
            }

            LogUtil.log("BBarcode", msg);
            callbackContext.success(msg);
        } else {
            callbackContext.error("");
        }
    }

    @Override
    public void requestReceiveDataSize(HashMap<?, ?> responseInfo, int curSize, int totSize, int remaining) {
    }

    @Override
    public void requestSendDataSize(HashMap<?, ?> responseInfo, int curSize, int totSize, int remaining) {

    }

    @Override
    public void requestSuccessed(HashMap<?, ?> responseInfo) {
        if (responseInfo == null || !responseInfo.containsKey("status")) {
            LogUtil.log("BBarcode", "Error with requesting barcode/qrcode to server...");
            callbackContext.error("error");
            return;
        }

        if (responseInfo.containsKey("body")) {
            // The path is rebuilt from the stored fields, for example <external files>/barcode +
            // "/" + "abc.png", and matches the destination given to requestBarcode.
            String body = barcodePath + "/" + fileName;

            PluginResult pluginResult = new PluginResult(Status.OK, body);
            // Keeping the callback lets the same JavaScript callback receive later results.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void requestFailed(HashMap<?, ?> responseInfo) {

        callbackContext.error("error");
    }
}

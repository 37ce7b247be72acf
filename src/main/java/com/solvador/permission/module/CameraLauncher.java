/*
 * Wraps the Cordova camera plugin so that "takePicture" is gated by runtime permissions; other
 * actions pass straight through. Source type 1 (the camera) checks and requests the API-19 CAMERA
 * set. Any other source uses the album set, which is the API-33 set on SDK 33 and above and the
 * API-19 set below. The "camera" module's "requestUserPermission" property chooses the policy.
 * "always" requests again when the permission is held, and "none" fails when it is not held.
 * Anything else runs when the permission is held and requests it otherwise. All requests use code
 * 119911, and onRequestPermissionsResult replays the stored call only if every entry is granted.
 */
package com.solvador.permission.module;

import android.content.pm.PackageManager;
import android.os.Build;

import com.solvador.api.MxpActivity;
import com.solvador.api.PluginResult;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.permission.PermissionError;
import com.solvador.permission.PluginApi19Permission;
import com.solvador.permission.PluginApi33Permission;
import com.solvador.permission.PluginPermission;
import com.solvador.permission.PermissionChecker;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraLauncher extends org.apache.cordova.camera.CameraLauncher {
    /**
     * Assigned in initialize; the three request helpers dereference it.
     */
    private MxpActivity activity = null;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Requires the hosting activity to be an MxpActivity.
        activity = (MxpActivity)cordova.getActivity();
        super.initialize(cordova, webView);
    }

    /**
     * The three helpers differ only in which permission set they request; all use code 119911, so
     * one result branch handles them.
     */
    private boolean requestPermission(PluginPermission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(pluginPermiasion.getPermissions(), 119911);
        return true;
    }

    private boolean requestApi19Permission(PluginApi19Permission pluginPermiasion, String action, JSONArray args, CallbackContext callbackContext){
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(pluginPermiasion.getApi19Permissions(), 119911);
        return true;
    }

    private boolean requestApi33Permission(PluginApi33Permission pluginApi33Permiasion, String action, JSONArray args, CallbackContext callbackContext){
        activity.setRequestPermissionsResult(this, action, args, callbackContext);
        activity.requestPermissions(pluginApi33Permiasion.getApi33Permissions(), 119911);
        return true;
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("takePicture")) {
            if(PermissionChecker.getInstance().isRuntimePermissionTarget(activity)){
                // Index 2 of args is the source type; if it is missing or not an int, getInt
                // throws JSONException out of execute.
                int srcType   = args.getInt(2);
                String requestUserPermission ="falseSelected";
                // every source other than the camera (1) needs album access
                if (srcType != 1) {

                    boolean hasAlbumPermisso = false;
                    // The SDK check here matches the one at each request below, so the set that is
                    // checked is the same set that is requested.
                    if(Build.VERSION.SDK_INT >= 33){
                        hasAlbumPermisso = PermissionChecker.getInstance().hasApi33Permission(activity, PluginApi33Permission.CAMERA_ALBUM);
                    }else {
                        hasAlbumPermisso = PermissionChecker.getInstance().hasApi19Permission(activity, PluginApi19Permission.CAMERA_ALBUM);
                    }
                    // Trimmed; an empty value becomes "falseSelected", which takes the default
                    // path.
                    requestUserPermission = ConfigurationProvider.getInstance(activity).getModuleProperty("camera", "requestUserPermission").trim();
                    if (requestUserPermission == null || requestUserPermission.equals("")) {
                        requestUserPermission = "falseSelected";
                    }
                    // Example: source 0 on SDK 34 with album access not held and "none"
                    // configured, so an error is sent and false is returned; with any other value,
                    // the API-33 album set is requested.
                    if (hasAlbumPermisso) {
                        if (requestUserPermission.equals("always")) {
                            if(Build.VERSION.SDK_INT >= 33){
                                return requestApi33Permission(PluginApi33Permission.CAMERA_ALBUM, action, args, callbackContext);
                            }else {
                                return requestApi19Permission(PluginApi19Permission.CAMERA_ALBUM, action, args, callbackContext);
                            }
                        }else {
                            return super.execute(action, args, callbackContext);
                        }
                    }else{
                        if (requestUserPermission.equals("none")) {
                            sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                            return false;
                        }else{
                            if(Build.VERSION.SDK_INT >= 33){
                                return requestApi33Permission(PluginApi33Permission.CAMERA_ALBUM, action, args, callbackContext);
                            }else {
                                return requestApi19Permission(PluginApi19Permission.CAMERA_ALBUM, action, args, callbackContext);
                            }
                        }
                    }

                } else {
                    // The camera source uses the API-19 CAMERA set at every SDK level.
                    boolean hasApi19Permission = PermissionChecker.getInstance().hasApi19Permission(activity, PluginApi19Permission.CAMERA);
                    requestUserPermission = ConfigurationProvider.getInstance(activity).getModuleProperty("camera", "requestUserPermission").trim();
                    if (requestUserPermission == null || requestUserPermission.equals("")) {
                        requestUserPermission = "falseSelected";
                    }
                    if (hasApi19Permission) {
                        if (requestUserPermission.equals("always")) {
                            return requestApi19Permission(PluginApi19Permission.CAMERA, action, args, callbackContext);
                        }else {
                            return super.execute(action, args, callbackContext);
                        }
                    }else {
                        if (requestUserPermission.equals("none")) {
                            sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
                            return false;
                        }else {
                            return requestApi19Permission(PluginApi19Permission.CAMERA, action, args, callbackContext);
                        }
                    }
                }
            }else{
                return super.execute(action, args, callbackContext);
            }

        }
        // Actions other than "takePicture" fall through to here.
        return super.execute(action, args, callbackContext);
    }

    /**
     * Sends a closing {code, message} error; a failed put falls back to a single-quoted string
     * body.
     */
    private static void sendErrorResult (int codeNumber, String message, CallbackContext mCallbackContext) {
        JSONObject resultObj = new JSONObject();
        String resultString = null;
        try{
            resultObj.put("code", codeNumber); // code 에 error number 를 담음
            resultObj.put("message", message); // message 에 error string 를 담음
        }catch(JSONException e1){
            MXPReportHandler.getInstance().reportThrowable(e1);
            resultString = "{'code':" + codeNumber + ",'message':'" + message.replaceAll("'", "\'") + "'}";
            resultObj = null;
        }
        PluginResult result;
        if(resultObj != null){
            result = new PluginResult(PluginResult.Status.ERROR, resultObj);
        }else{
            result = new PluginResult(PluginResult.Status.ERROR, resultString);
        }
        result.setKeepCallback(false);
        mCallbackContext.sendPluginResult(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, String action, JSONArray args, CallbackContext callbackContext){
        // Set to true only if every entry is granted; an empty array or any denial leaves it
        // false.
        boolean permission_granted = false;
        if(requestCode == 119911){

            for(int i= 0 ; i < grantResults.length; i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    permission_granted= false;
                    break;
                }else{
                    permission_granted = true;
                }
            }

            if(permission_granted){
                try {
                    super.execute(action, args, callbackContext);
                } catch (JSONException e) {
                	MXPReportHandler.getInstance().reportThrowable(e);
                    // A JSON failure from the replay is reported, then answered with
                    // JSON_EXCEPTION status and a fixed message.
                    PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "UNKNOWN ERROR");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }else{
                sendErrorResult(PermissionError.error.getCode(), PermissionError.error.getMessage(), callbackContext);
            }
        }
        // The parent handler runs for every request code, after any replay or error above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults, action, args, callbackContext);
    }
}

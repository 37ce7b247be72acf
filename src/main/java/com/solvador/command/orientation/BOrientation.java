/*
 * A Cordova plugin that turns orientation actions from JavaScript into calls on one
 * OrientationController. Fixed and auto-rotate actions first add orientation names to the
 * controller, then call applyOrientation, which picks the Android constant and clears the names.
 * getRotateOrientation returns the current shape name, and followSystemSetting leaves the choice
 * to the system. Unknown actions, and any action whose arguments fail to parse, are passed to the
 * base CordovaPlugin.execute.
 */
package com.solvador.command.orientation;

import com.solvador.api.MxpActivity;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Phonegap Orientation Toggle
 */
public class BOrientation extends CordovaPlugin
{
    private String name;
    /**
     * Created in initialize; execute relies on it being set.
     */
    private OrientationController orientationController = null;

    @Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		
		// The cast requires the host activity to be an MxpActivity.
		orientationController = new OrientationController((MxpActivity) cordova.getActivity());
		
		super.initialize(cordova, webView);
	}
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
    	LogUtil.log("BOrientation", "execute call, action : "+action+", data : "+args.toString());
        try {
	        // args[0] must be a JSON array of names, e.g. ["landscapeleft","landscaperight"],
	        // which applies sensor landscape.
	        if (action.equals("fixedOrientationArray")) {
		            JSONArray array = args.getJSONArray(0);
		            LogUtil.log("BOrientation", array.toString());
		            for (int i = 0; i < array.length(); i++)
		            {
		            	orientationController.addOrientation(array.getString(i));
		            }
		 
		            orientationController.applyOrientation();
				} else if (action.equals("fixedOrientationString")) {
		            String orientation = args.getString(0);
		 
		            orientationController.addOrientation(orientation);
		            orientationController.applyOrientation();
				} else if (action.equals("autoRotateOrientation")) {
		            // All four names set every flag, so applyOrientation chooses full sensor
		            // rotation.
		            orientationController.addOrientation("portraitup");
		            orientationController.addOrientation("portraitdown");
		            orientationController.addOrientation("landscapeleft");
		            orientationController.addOrientation("landscaperight");
		 
		            orientationController.applyOrientation();
				} else if (action.equals("getRotateOrientation")) {
					// Returns early so that the plain success() below is not sent as well.
					callbackContext.success(orientationController.getOrientationName());
		            return true;
				} else if (action.equals("followSystemSetting")) {
		            orientationController.setUnspecifiedOrientation();
		        } else {
		            return super.execute(action, args, callbackContext);
		        }
		        callbackContext.success();
		        return true;
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log("BOrientation", e);
        }
        return super.execute(action, args, callbackContext);
    }
}

/*
 * Exposes an XML configuration store to a Cordova web view. execute matches the action string,
 * reads positional arguments from the JSON array and calls a private wrapper that forwards to one
 * shared XmlConfiguration; the result is reported through the callback context. That
 * XmlConfiguration is created in initialize, so initialize has to run before any execute call. The
 * Activity is kept as the context so that a missing file path can be replaced by the app's files
 * directory. Boolean and count results become success or error with an empty message, and array
 * results are sent as JSON arrays.
 */
package com.wellevel.mxp.module.config.bridge;

import android.app.Activity;
import android.content.Context;

import com.solvador.api.PluginResult;
import com.wellevel.mxp.module.config.XmlConfiguration;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

public class BConfiguration extends CordovaPlugin{
	
	private final static String TAG = "BConfiguration";
	private Context context;
	private XmlConfiguration configuration;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Activity activity = cordova.getActivity();
		context = activity;
		// The store is created only when absent, so a repeated initialize keeps the document that
		// is already loaded.
		if(configuration == null) configuration = new XmlConfiguration(activity);
		super.initialize(cordova, webView);
	}


	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		LogUtil.log(TAG, "execute call, action : " + action + ", data : " + args.toString());
		try{
			// Empty message used by every boolean action; an action name matching no branch also
			// ends at the shared success below with this empty string.
			String res = "";
			// initData takes only a path and reports whether the parser validates it.
			if(action.equals("initData")) { // exist
				boolean isSuccess = exists(args.getString(0));
				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("saveFile")) { // saveFile
				String filePath = args.getString(0);
				String fileName = args.getString(1);
				
				// A JSON null read with getString comes back as the text "null", so that text is
				// treated like a missing path and replaced by the files directory.
				if (filePath == null || filePath.equals("null") || filePath.equals(""))
					filePath = context.getFilesDir().getPath();
				
				boolean isSuccess = saveFile(filePath, fileName);
				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("loadFile")) {// loadFile
				String filePath = args.getString(0);
				String fileName = args.getString(1);
				boolean isDefault = args.getBoolean(2);
				
				// For a default load, a missing path becomes null so the parser is not pointed at
				// the files directory; the private loadFile repeats this step, which changes
				// nothing for an already normalized path.
				if (filePath == null || filePath.equals("null") || filePath.equals("")) {
					if (!isDefault)
						filePath = context.getFilesDir().getPath();
					else
						filePath = null;
				}
				
				boolean isSuccess = loadFile(filePath, fileName, isDefault);
				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("addElementArray")){// addElementArray
				boolean isSuccess = false;
				// With only a path, a null map is passed, which XmlConfiguration rejects, so the
				// caller gets an error.
				if(args.length()==1){
					isSuccess = addElements(args.getString(0), null);
				}else{
					JSONObject object = args.getJSONObject(1);
					Iterator<String> iterator = object.keys();
					HashMap<String, String> elements = new HashMap<String, String>();
					while(iterator.hasNext()){
						// Each key has its own try so one unreadable value is logged and skipped
						// instead of dropping the whole batch; values go through toString, so a
						// JSON number 5 is stored as the text "5".
						try{
							String key = iterator.next();
							elements.put(key, object.get(key).toString());
						}catch(Exception e){
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(TAG, e);
						}
					}
					isSuccess = addElements(args.getString(0), elements);
				}
				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("addElement")) { // addElement
				boolean isSuccess = false;
				// path, name, value
				if (args.length() == 1)
					isSuccess = addElement(args.getString(0), null, null);					
				else
					isSuccess = addElement(args.getString(0), args.getString(1), args.getString(2));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("addAttribute")) { // addAttribute
				boolean isSuccess = false;
				// As with addElement, a missing name is rejected and reported as an error.
				if(args.length()==1)
					isSuccess = addAttribute(args.getString(0), null, null);
				else
					isSuccess = addAttribute(args.getString(0), args.getString(1), args.getString(2));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			}
			else if (action.equals("addAttrArray")) { // addAttrArray
				boolean isSuccess = false;
				if(args.length()==1)
					isSuccess = addAttributes(args.getString(0), null);
				else{
					JSONObject object = args.getJSONObject(1);
					Iterator<String> iterator = object.keys();
					HashMap<String, String> elements = new HashMap<String, String>();
					while(iterator.hasNext()){
						try{
							String key = iterator.next();
							elements.put(key, object.get(key).toString());
						}catch(Exception e){
							MXPReportHandler.getInstance().reportThrowable(e);
							LogUtil.log(TAG, e);
						}
					}
					isSuccess = addAttributes(args.getString(0), elements);
				}
				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			}
			else if (action.equals("deleteElement")) {// deleteElement
				boolean isSuccess = false;
				// A null element name is rejected, so the one-argument form fails; with a name,
				// only the first matching child is removed.
				if(args.length()==1)
					isSuccess = deleteElement(args.getString(0), null);
				else
					isSuccess = deleteElement(args.getString(0), args.getString(1));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("deleteAttribute")) { // deleteAttribute
				boolean isSuccess = false;
				// A null attribute name is rejected, so the one-argument form fails.
				if(args.length()==1)
					isSuccess = deleteAttribute(args.getString(0), null);
				else
					isSuccess = deleteAttribute(args.getString(0), args.getString(1));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			}
			else if (action.equals("setElement")) { // setElement
				boolean isSuccess = false;
				if(args.length()==1)
					isSuccess =  setElement(args.getString(0), null);
				else
					isSuccess =  setElement(args.getString(0), args.getString(1));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			} 
			else if (action.equals("setAttribute")) { // setAttribute
				boolean isSuccess = false;
				// A null value is rejected by setAttributeValue, so the one-argument form fails.
				if(args.length()==1)
					isSuccess = setAttribute(args.getString(0), null);
				else
					isSuccess = setAttribute(args.getString(0), args.getString(1));

				if(!isSuccess)
					callbackContext.error(res);
				else
					callbackContext.success(res);
				return true;
			}
			else if (action.equals("getElementCount")) { // getElementCount
				int count = 0;				
				if(args.length()==1)
					count = getElementCount(args.getString(0), null);
				else
					count = getElementCount(args.getString(0), args.getString(1));
				
				// A count of zero is sent as an error, so no match and a failure look the same to
				// the caller; a count of 3 is sent as the text "3".
				if(count == 0)
					callbackContext.error(res);
				else
					callbackContext.success(String.valueOf(count));
				return true;
			} 
			else if (action.equals("getAttributeArray")) { // getAttributeArray
				String[] ret = null;
				if(args.length()==1)
					ret = getAttributeValues(args.getString(0), null);
				else
					ret = getAttributeValues(args.getString(0), args.getString(1));
				
				// Only null is an error here; an empty array still succeeds as an empty JSON
				// array.
				if(ret == null)
					callbackContext.error(res);
				else{
					JSONArray items = new JSONArray();
					for (int i = 0; i < ret.length; ++i) items.put(ret[i]);
					LogUtil.log(TAG, items);
					callbackContext.success(items);
				}
				return true;
			}
			else if (action.equals("getAttribute")) { // getAttribute
				String ret = "";
				if(args.length()==1)
					ret = getAttribute(args.getString(0), (String)null);
				else
					ret = getAttribute(args.getString(0), args.getString(1));

				if((ret == null) || ret.equals(""))
					callbackContext.error(PluginResult.Status.ERROR.name());
				callbackContext.success(ret);
				return true;
			}
			else if (action.equals("getArray")) { // getArray
				String[] ret = null;
				// With two arguments the path is null and the two values are the name and
				// attribute name; with three, the path comes first and the others shift by one.
				if(args.length()==2)
					ret = getArray(null, args.getString(0),args.getString(1));
				else
					ret = getArray(args.getString(0), args.getString(1),args.getString(2));

				// Unlike getAttributeArray, an empty array is also reported as an error.
				if(ret == null || ret.length == 0)
					callbackContext.error(res);
				else{
					JSONArray items = new JSONArray();
					for (int i = 0; i < ret.length; ++i) items.put(ret[i]);
					LogUtil.log(TAG, items);
					callbackContext.success(items);
				}
				return true;
			}
			else if (action.equals("getString")) { // getString
				// With one argument the default is null, so a missing node leaves res null and
				// passes it to the shared success below.
				if(args.length()==1)
					res = getString(args.getString(0), null);
				else
					res = getString(args.getString(0), args.getString(1));
	
				// a result equal to the supplied default is reported as an error
				if (args.length() > 1 && args.getString(1).equals(res)) {
					callbackContext.error(res);
					return true;
				}
			}
			  
			// Reached by getString results and by any action name not matched above.
			LogUtil.log(TAG, res);
			callbackContext.success(res);

		}catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG, e);
			callbackContext.error(PluginResult.Status.JSON_EXCEPTION.name());
		}
		
		return true;
	}
	
	private boolean exists(String path) {
		return configuration.exists(path);
	}
	
	/**
	 * Non-default loads fall back to the files directory; default loads pass a null path.
	 */
	private boolean loadFile(String filePath, String fileName, boolean isDefault){
		if (filePath == null || filePath.equals("null") || filePath.equals("")) {
			if (!isDefault)
				filePath = context.getFilesDir().getPath();
			else
				filePath = null;
		}
		return configuration.loadFile(filePath, fileName, isDefault);
	}
	
	/**
	 * Saves always fall back to the files directory when no usable path is given.
	 */
	private boolean saveFile(String filePath, String fileName){
		
		if (filePath == null || filePath.equals("null") || filePath.equals(""))
			filePath = context.getFilesDir().getPath();
		
		return configuration.saveFile(filePath, fileName);
	}
	
	private String getString(String path, String defaultValue) {
		return configuration.getString(path, defaultValue);
	}

	/**
	 * Reads the attribute called name on the node at path, through XmlConfiguration.getText.
	 */
	private String getAttribute(String path, String name) {
		return configuration.getText(path, name);
	}
	
	private String[] getAttributeValues(String path, String name) {
		return configuration.getValues(path, name);
	}
	
	private int getElementCount(String path, String eltName) {
		return configuration.countElements(path, eltName);
	}
	
	private NodeList selectNodes(String path) {
		return configuration.selectNodes(path);
	}
	
	private Map<String,String> getChildElements(String path) {
		return configuration.getChildElements(path);
	}
	
	/**
	 * Succeeds only when the path matches exactly one element.
	 */
	private boolean setElement(String path, String text){
		return configuration.setElementText(path, text);
	}
	
	private boolean addElement(String path, String name, String text) {
		return configuration.addElement(path, name, text);
	}
	
	private boolean addElements(String path, Map<String,String> values) {
		return configuration.addElements(path, values);
	}
	
	/**
	 * The path must select exactly one attribute node, because XmlConfiguration casts the single
	 * match to Attr.
	 */
	private boolean setAttribute(String path, String value){
		return configuration.setAttributeValue(path, value);
	}
	
	private boolean addAttribute(String path,String name,String value) {
		return configuration.addAttribute(path, name, value);
	}
	
	private boolean addAttributes(String path,Map<String,String> attributes) {
		return configuration.addAttributes(path, attributes);
	}
	
	private boolean deleteElement(String path,String eltName) {
		return configuration.deleteElement(path, eltName);
	}
	
	private boolean deleteAttribute(String path,String attributeName) {
		return configuration.deleteAttribute(path, attributeName);
	}
	
	/**
	 * path may be null, as sent by the two-argument getArray action.
	 */
	private String[] getArray(String path, String name, String attrName) {
		return configuration.getArray(path, name, attrName);
	}
	
}

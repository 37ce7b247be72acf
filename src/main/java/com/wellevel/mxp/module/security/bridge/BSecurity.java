/*
 * Connects the web layer to a security module: execute maps each action name to a call on one
 * MSecurity instance and turns its result into a callback reply. initialize must run first. It
 * reads the algorithm, mode, hash, seed algorithm, key and buffer settings from the
 * configuration's security module and builds that instance, which every later action uses. Each
 * action must first pass the Crypto plugin enable check, then reads its positional arguments from
 * the JSONArray. Replies for local data are JSON objects that echo the caller's callback names,
 * and the latest single-item local or file result is kept in lastCryptoData.
 */
package com.wellevel.mxp.module.security.bridge;

import android.content.Context;

import com.wellevel.mxp.module.security.MCryptoData;
import com.wellevel.mxp.module.security.MSecurity;
import com.solvador.api.MXPWrapperUtil;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogUtil;
import com.solvador.log.MxpLogger;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSecurity extends CordovaPlugin{

	/**
	 * Each constant is used as a configuration key through name(). The security constant is the
	 * module name, and the others are property names read from that module in initialize.
	 */
	enum confKey {
		security,
		algorithm,
		mode,
		hash,
		publickey,
		publickeyServer,
		symmetrickeyServer,
		randomSeedAlgorithm,
		buffer
	}
	
	private static final String KEY_FIELD = "key";

	private static final String SUCCESS_CALLBACK_FIELD = "successCallBack";

	private static final String FAIL_CALLBACK_FIELD = "failCallBack";

	private static final String DATA_FIELD = "data";

	private static final String RESULT_FIELD = "result";

	private static final String TAG = "BSecurity";
	
	
	/**
	 * Holds the latest result from the single-item local data and file actions; the list actions
	 * never update it. The file actions set its result flag back to false once the reply object
	 * has been built.
	 */
	private MCryptoData lastCryptoData;
    private Configuration2 config = null;
	/**
	 * Built only in initialize and only while still null, so a second initialize call keeps the
	 * existing instance and its original settings.
	 */
	private MSecurity security;
	private Context context = null;



	@Override
	public void initialize(final CordovaInterface ci, final CordovaWebView view) {
		// Both the configuration and the context come from the host activity. execute uses this
		// context to read the plugin enable settings again on every call.
		config = ConfigurationProvider.getInstance(ci.getActivity());
		context = ci.getActivity();

		if(security == null){
			String algorithm = config.getModuleProperty(confKey.security.name(),
					confKey.algorithm.name());
			String mode = config.getModuleProperty(confKey.security.name(),
					confKey.mode.name());
			String hash = config.getModuleProperty(confKey.security.name(),
					confKey.hash.name());
			String randomSeedAlgorithm = config.getModuleProperty(confKey.security.name(),
					confKey.randomSeedAlgorithm.name());
			String publickey = config.getModuleProperty(confKey.security.name(),
					confKey.publickey.name());
			String buffer = config.getModuleProperty(confKey.security.name(),confKey.buffer.name());
			String publickeyServer = config.getModuleProperty(confKey.security.name(),confKey.publickeyServer.name());
			String symmetrickeyServer = config.getModuleProperty(confKey.security.name(),confKey.symmetrickeyServer.name());

			this.security = new MSecurity(context,algorithm,mode,hash,randomSeedAlgorithm,publickey, buffer, publickeyServer, symmetrickeyServer);
		}

		super.initialize(ci, view);
	}

	@Override
	public boolean execute(final String action, final JSONArray data, final CallbackContext context)
			throws JSONException {
		LogUtil.log(TAG, "execute call, action : " + action);

		try {

			// When the configuration has no Crypto module, the call stops and returns true without
			// sending any callback.
			boolean allow = ConfigurationProvider.getInstance(this.context).
					hasModuleKey(MXPWrapperUtil.pluginAction.Crypto.getPluginName());
			// The enable value is trimmed and lowercased before the check below, so " TRUE "
			// becomes "true" and is accepted.
			String hasOption = ConfigurationProvider.getInstance(this.context)
					.getModuleProperty(MXPWrapperUtil.pluginAction.Crypto.getPluginName(),"enable").trim().toLowerCase(Locale.ENGLISH);
			if(!allow) {
				MxpLogger.getInstance().debug(MXPWrapperUtil.pluginAction.Crypto.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage());
				return true;
			}

			// Only "true" or an empty value lets the action run. Any other value, such as "false"
			// or "no", stops the call with only a debug log and no callback.
			if(!"true".equals(hasOption) && !"".equals(hasOption)){
				MxpLogger.getInstance().debug(MXPWrapperUtil.pluginAction.Crypto.getPluginName() + " " + MXPWrapperUtil.Error.disable.getMessage());
				return true;
			}

			if (action.equals("initRemoteObject")) {
				// Argument 1 is an optional object whose entries are copied into a map with string
				// values, so the number 16 is stored as "16". A missing or empty object leaves the
				// map null.
				JSONObject randomBytesObj = data.optJSONObject(1);
				Map<String, Object> randomBytesMap = null;

				if (randomBytesObj != null && randomBytesObj.length() > 0) {

					randomBytesMap = new HashMap<>();

					Iterator<String> iterator = randomBytesObj.keys();

					while (iterator.hasNext()) {

						String mapKey = iterator.next();

						Object mapValue = randomBytesObj.get(mapKey);

						randomBytesMap.put(mapKey, mapValue.toString());
					}
				}

				// Argument 0 is the remote URL key. An empty value or the text "null" is passed on
				// as null.
				String remoteUrlKey = data.optString(0);
				if (remoteUrlKey == null || remoteUrlKey.equals("null") || remoteUrlKey.equals("")) {
					remoteUrlKey = null;
				}

				// execute sends no reply for this action itself; the callback context is handed to
				// requestAsync together with the key and map.
				this.initRemoteObject(remoteUrlKey, randomBytesMap, context);

				return true;
			} else if (action.equals("initRemoteObjectUrl")) {

				JSONObject randomBytesObj = data.optJSONObject(1);
				Map<String, Object> randomBytesMap = null;

				if (randomBytesObj != null && randomBytesObj.length() > 0) {

					randomBytesMap = new HashMap<>();

					Iterator<String> iterator = randomBytesObj.keys();

					while (iterator.hasNext()) {

						String mapKey = iterator.next();

						Object mapValue = randomBytesObj.get(mapKey);

						randomBytesMap.put(mapKey, mapValue.toString());
					}
				}

				String remoteUrlKey = data.optString(0);
				if (remoteUrlKey == null || remoteUrlKey.equals("null") || remoteUrlKey.equals("")) {
					remoteUrlKey = null;
				}

				// Unlike arguments 0 and 1, the prefix and postfix at positions 2 and 3 are
				// required. getString throws JSONException when either is absent, and the catch
				// below turns that into an error callback.
				String prefix = data.getString(2);
				String postfix = data.getString(3);

				this.initRemoteObjectUrl(remoteUrlKey, randomBytesMap, prefix, postfix, context);

				return true;

			} else if (action.equals("initLocalObject")) {
				String privatePath = data.optString(0);
				if (privatePath == null || privatePath.equals("null") || privatePath.equals("")) {
					privatePath = null;
				}

				// The boolean outcome is sent as the text "true" through success, or as "false"
				// through error.
				boolean result = this.initLocalObject(privatePath);
				
				if(result)context.success(Boolean.toString(result));
				else context.error(Boolean.toString(result));

				return true;
			} else if (action.equals("encryptRemoteData")) {
				String data_ =  data.getString(0);

				// The encrypted string goes straight to the success callback with no wrapping
				// object.
				String myData = this.encryptRemoteData(data_);
				context.success(myData);
				return true;
			} else if (action.equals("encryptRemoteDataList")) {

				JSONArray jsonArray = data.getJSONArray(0);

				String[] datas = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					datas[i] = jsonArray.getString(i);
				}

				String[] myDatas = this.encryptRemoteDataList(datas);
				// A null array from the security object means failure and gets an empty error
				// callback. Otherwise the outputs are returned in the same order as the inputs.
				if(myDatas == null){
					context.error();
					return true;
				}

				JSONArray result = new JSONArray();
				for (int i = 0; i < myDatas.length; i++) {
					result.put(myDatas[i]);
				}
				LogUtil.log(TAG,result);
				context.success(result);

				return true;
			} else if (action.equals("decryptRemoteData")) {
				String data_ = data.getString(0);
				String myData = this.decryptRemoteData(data_);
				context.success(myData);
				return true;
			} else if (action.equals("decryptRemoteDataList")) {

				JSONArray jsonArray = data.getJSONArray(0);

				String[] datas = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					datas[i] = jsonArray.getString(i);
				}

				String[] myDatas = this.decryptRemoteDataList(datas);
				
				if(myDatas == null){
					context.error();
					return true;
				}
				
				JSONArray result = new JSONArray();
                for (int i = 0; i < myDatas.length; i++) {
                	result.put(myDatas[i]);
                }
               LogUtil.log(TAG, "decryptRemoteDataList count : " + result.length());
                context.success(result);

				
				return true;
			} else if (action.equals("encryptLocalData")) {
				String data_ = data.getString(0);

				MCryptoData result = this.encryptLocalData(data_);
				// The result is stored before it is checked, so a failed encryption also replaces
				// the previous lastCryptoData.
				this.lastCryptoData = result;

				if (this.lastCryptoData.result){
					JSONObject obj = new JSONObject();
					obj.put(DATA_FIELD,this.lastCryptoData.getStringData());
					// Putting a null value removes the mapping in org.json, so the reply carries
					// no key field at all.
					obj.put(KEY_FIELD,null);
					obj.put(RESULT_FIELD,this.lastCryptoData.result);
					// Arguments 1 and 2 are the caller's success and fail callback names, which
					// are copied back into the reply unchanged.
					obj.put(SUCCESS_CALLBACK_FIELD, data.getString(1));
					obj.put(FAIL_CALLBACK_FIELD, data.getString(2));
					LogUtil.log(TAG, obj);
					context.success(obj);
				}else{
					context.error();
				}

				return true;
			} else if (action.equals("encryptLocalDataList")) {

				JSONArray jsonArray = data.getJSONArray(0);

				String[] datas = new String[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					datas[i] = jsonArray.getString(i);
				}
				MCryptoData result = this.encryptLocalDataList(datas);

				if(result == null){
					context.error();
					return true;
				}
				JSONObject obj = new JSONObject();
				// Failure is signalled only by a null MCryptoData, so this path always reports
				// result as true and stores the whole datas value under the data field.
				obj.put(DATA_FIELD,result.datas);
				obj.put(KEY_FIELD,null);
				obj.put(RESULT_FIELD,true);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(1));
				obj.put(FAIL_CALLBACK_FIELD, data.getString(2));

				context.success(obj);

				return true;
			} else if (action.equals("decryptLocalData")) {
				// Argument 0 goes to the encryptedKey parameter and argument 1 to the data
				// parameter. The callback names then follow at positions 2 and 3.
				this.lastCryptoData = this.decryptLocalData(data.getString(0),
						data.getString(1));
				JSONObject obj = new JSONObject();
				if(this.lastCryptoData.result){
					// The decrypted bytes are turned into a String using the platform default
					// charset. On failure a null is put, which leaves the data field out of the
					// reply.
					obj.put(DATA_FIELD,new String(this.lastCryptoData.data));
				}else{
					obj.put(DATA_FIELD,null);
				}
				obj.put(RESULT_FIELD,this.lastCryptoData.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(2));
				obj.put(FAIL_CALLBACK_FIELD, data.getString(3));
				LogUtil.log(TAG, "decryptLocalData result : " + obj.optBoolean(RESULT_FIELD));
				context.success(obj);
				return true;
			} else if (action.equals("decryptLocalDataList")) {

				JSONArray jsonData = data.getJSONArray(0);
				String[] datas = new String[jsonData.length()];
				for (int i = 0; i < jsonData.length(); i++) {
					datas[i] = jsonData.getString(i);
				}

				MCryptoData result = this.decryptLocalDataList(datas, data.getString(1));

				if(result == null){
					context.error();
					return true;
				}

				JSONObject obj = new JSONObject();
				obj.put(DATA_FIELD,result.datas);
				obj.put(RESULT_FIELD,result.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(2));
				obj.put(FAIL_CALLBACK_FIELD, data.getString(3));
				context.success(obj);

				return true;
			} else if (action.equals("decryptLocalDataNoKey")) {

				// This works like decryptLocalData but passes null as the second argument. That
				// moves the callback names to positions 1 and 2.
				this.lastCryptoData = this.decryptLocalData(data.getString(0),null);
				JSONObject obj = new JSONObject();
				if(this.lastCryptoData.result){
					obj.put(DATA_FIELD,new String(this.lastCryptoData.data));
				}else{
					obj.put(DATA_FIELD,null);
				}
				obj.put(RESULT_FIELD,this.lastCryptoData.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(1));
				obj.put(FAIL_CALLBACK_FIELD, data.getString(2));
				LogUtil.log(TAG,obj);
				context.success(obj);
				return true;
			} else if (action.equals("decryptLocalDataListNoKey")) {

				JSONArray jsonData = data.getJSONArray(0);
				String[] datas = new String[jsonData.length()];
				for (int i = 0; i < jsonData.length(); i++) {
					datas[i] = jsonData.getString(i);
				}

				// A null second argument moves the callback names to positions 1 and 2, as in
				// decryptLocalDataNoKey.
				MCryptoData result = this.decryptLocalDataList(datas, null);
				if(result == null){
					context.error();
					return true;
				}

				JSONObject obj = new JSONObject();
				obj.put(DATA_FIELD, result.datas);
				obj.put(KEY_FIELD, null);
				obj.put(RESULT_FIELD, result.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(1));
				obj.put(FAIL_CALLBACK_FIELD, data.getString(2));

				context.success(obj);

				return true;
			} else if (action.equals("encryptLocalFile")) {
				String sourcePath = data.getString(0);
				String destPath = data.getString(1);
				this.lastCryptoData = this.encryptLocalFile(sourcePath,
						destPath);
				JSONObject obj = new JSONObject();
				// Unlike the other local actions, this reply includes the key returned by
				// encryptFile.
				obj.put(KEY_FIELD, this.lastCryptoData.key);
				obj.put(RESULT_FIELD, this.lastCryptoData.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(2));
				// obj already holds the copied result, so resetting the flag here changes only the
				// stored lastCryptoData and not the reply being sent.
				this.lastCryptoData.result = false;
				// the response carries the file key, so only the result is logged
				LogUtil.log(TAG, "encryptLocalFile result : " + obj.optBoolean(RESULT_FIELD));
				context.success(obj);
				return true;
			} else if (action.equals("decryptLocalFile")) {
				String sourcePath = data.getString(0);
				String destPath = data.getString(1);
				String key = data.getString(2);
				// The arguments are forwarded by position: 0 as the source path, 1 as the
				// destination path and 2 as the key. The success callback name is read from
				// position 3.
				this.lastCryptoData = this.decryptLocalFile(sourcePath,
						destPath, key);
				JSONObject obj = new JSONObject();
				obj.put(RESULT_FIELD, this.lastCryptoData.result);
				obj.put(SUCCESS_CALLBACK_FIELD, data.getString(3));
				this.lastCryptoData.result = false;
				LogUtil.log(TAG,obj);
				context.success(obj);
				return true;
			}else{
				// Any other action name is answered with an empty success string rather than an
				// error.
				LogUtil.log(TAG, "");
				context.success("");
				return true;
			}
		} catch (JSONException e) {
			// Any missing or wrongly typed argument lands here. The exception is reported and
			// logged, and the caller receives an empty error callback.
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log(TAG,e);
			context.error();
		}

		// Every path returns true, so Cordova never treats an action from this plugin as unknown.
		return true;
	}

	/**
	 * Each private helper from here to the end passes its arguments straight to the matching
	 * MSecurity method and adds no checks of its own.
	 */
	private void initRemoteObject(final String url,final Map<String, Object> randomBytes,final CallbackContext context) {
		this.security.requestAsync(url, randomBytes, context);
	}

	private void initRemoteObjectUrl(final String url,
			final Map<String, Object> randomBytes, final String prefix,
			final String postfix, final CallbackContext context) {
		this.security.requestAsyncToUrl(url, randomBytes, prefix, postfix, context);
	}

	private boolean initLocalObject(final String privatePath) {
		return this.security.initLocalObject(privatePath);
	}

	private MCryptoData encryptLocalData(final String strData) {
		return this.security.encryptLocalData(strData);
	}

	private MCryptoData encryptLocalDataList(final String[] strDatas) {
		return this.security.encryptArray(strDatas);
	}

	private MCryptoData decryptLocalData(final String encryptedKey, final String strEncryptdData) {
		return this.security.decryptString(encryptedKey, strEncryptdData);
	}

	private MCryptoData decryptLocalDataList(final String[] strDatas,final String strEncryptKey) {
		return this.security.decryptArray(strDatas, strEncryptKey);
	}

	private String encryptRemoteData(final String strData) {
		return this.security.encrypt(strData);
	}

	private String[] encryptRemoteDataList(final String[] strDatas) {
		return this.security.encryptAll(strDatas);
	}

	private String decryptRemoteData(final String strEncrypteData) {
		return this.security.decrypt(strEncrypteData);
	}

	private String[] decryptRemoteDataList(final String[] encryptData) {
		return this.security.decryptAll(encryptData);
	}

	private MCryptoData encryptLocalFile(final String sourcePath,
			final String toPath) {
		return this.security.encryptFile(sourcePath, toPath);
	}

	/**
	 * The parameters are passed in order to decryptFile; execute supplies the destination path as
	 * key and the key argument as encKey.
	 */
	private MCryptoData decryptLocalFile(final String sourcePath,
			final String key, final String encKey) {
		return this.security.decryptFile(sourcePath, key, encKey);
	}

}

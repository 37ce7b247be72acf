/*
 * Bridges JavaScript calls to a resource-patch workflow: it fetches a patch list from a server,
 * downloads one or more encrypted patch archives in order, decrypts and extracts them one at a
 * time, and reports progress and results back to the web view. execute dispatches four actions.
 * The two auto-patch actions store the Cordova context in a field and hand control to
 * ResourceUpdateDialog.checkPatch, which answers through sendSuccessCallback or sendFailCallback.
 * retrievePatchList posts through a RequestPatchInformation listener. executePatch builds a
 * RequestPatchExcute that chains download, decrypt and extract across patch indexes. Each failure
 * reaches JavaScript as a JSON object with a numeric code and a message looked up through
 * StringResolver.
 */
package com.solvador.command.resourceUpdate;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.log.LogUtil;
import com.solvador.util.crypto.FileCrypter;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;
import com.solvador.util.ResourceUpdateDialog;
import com.solvador.util.StringResolver;
import com.solvador.util.UpdateUtil;
import com.solvador.util.crypto.AesCipher;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResourceUpdateIF so that the dialog's auto-patch check can report its outcome back to
 * this plugin by code.
 */
public class ResourceUpdate extends CordovaPlugin implements ResourceUpdateIF {
	/**
	 * Holds the context of the most recent auto-patch call; sendSuccessCallback and
	 * sendFailCallback answer through it, so a later auto-patch call replaces the context that
	 * earlier callbacks would have used.
	 */
	private CallbackContext callbackContext = null;
	ResourceUpdateDialog patchDownloader = null;
	protected MxpActivity activity = null;
	private String serverUrl;
	/**
	 * Set only by the executeAutoPatchUrl action; sendFailCallback uses it, when non-null, in
	 * place of the configured server URL in the code-100 message.
	 */
	private String requestUrl = null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The cast requires the hosting activity to be an MxpActivity; any other activity makes
		// initialization fail with a ClassCastException.
		activity = (MxpActivity)cordova.getActivity();
		// Every network and extraction step in this class goes through this single dialog
		// instance, so it must exist before execute can be called.
		patchDownloader = new ResourceUpdateDialog(activity);
		
		super.initialize(cordova, webView);
	}
	/**
	 * Evaluates a script string in the web view through the activity; progress events and the
	 * patch version assignment are delivered this way rather than through the Cordova callback.
	 */
	public final void runJavascript(String s)
	  {
	    this.activity.sendJavascript(s);
	  }
	
	/**
	 * Always returns true so Cordova treats the action as handled; the result arrives either
	 * immediately as an error (600 when patching is disabled, 100 when the request cannot be sent,
	 * 400 on bad JSON) or later through RequestPatchInformation.
	 */
	private boolean requestPatchList(String patchServerUrl, JSONObject data, CallbackContext callbackContext) {
		try {
			if(!MxpBaseProperties.useResourcePatch){
				JSONObject detailJsonObject = new JSONObject();
				detailJsonObject.put("code", 600);
				String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unsupport");
				detailJsonObject.put("message", message);
				callbackContext.error(normalizeError(detailJsonObject));
				return true;
			}

			CallBackManager callBackManager = new CallBackManager();
			callBackManager.setCallbackContext(callbackContext);
			
			JSONObject headers = null;
			String bodyData = null;
			
			// Both keys are optional; an absent key leaves null, which is passed on unchanged to
			// postRequest.
			if(data.has("headers"))
				headers = data.getJSONObject("headers");
			if(data.has("bodyData"))
				bodyData = data.getString("bodyData");
			
			// The listener keeps only the URL, for its error messages; headers and body go to
			// postRequest directly.
			RequestPatchInformation requestPatchInformation = new RequestPatchInformation(headers, bodyData, patchServerUrl);
			// The listener methods read the CallbackContext back from the result map under the key
			// callBackManager, so this manager is the link between the request and the JavaScript
			// caller.
			boolean isPatchRequest = patchDownloader.postRequest(patchServerUrl, requestPatchInformation, callBackManager, headers, bodyData);
			
			if(!isPatchRequest) {
				//패치 리스트를 받아오지 못한 경우
				JSONObject detailJsonObject = new JSONObject();
				detailJsonObject.put("code", 100);
				String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", MxpBaseProperties.patchServerUrl);
				detailJsonObject.put("message",message);
			
				callbackContext.error(normalizeError(detailJsonObject));
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("ResourceUpdate", e);

			// Building the error object can itself throw JSONException, so a nested try falls back
			// to a plain string error.
			try {
				JSONObject detailJsonObject = new JSONObject();
				detailJsonObject.put("code", 400);
				detailJsonObject.put("message", "Invalid Parameter.");
			
				callbackContext.error(normalizeError(detailJsonObject));
			} catch (JSONException e2) {
				LogUtil.log("ResourceUpdate", e2);
				callbackContext.error("unknown error");
			}
		}
		
		return true;
	}
	/**
	 * Stores the context in the field before anything else, because the outcome arrives later
	 * through sendSuccessCallback or sendFailCallback rather than through this method.
	 */
	private boolean startAutoPatch(String patchServerUrl, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		try {
			if(!MxpBaseProperties.useResourcePatch){
				JSONObject detailJsonObject = new JSONObject();
				detailJsonObject.put("code", 600);
				String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unsupport");
				detailJsonObject.put("message", message);
				callbackContext.error(detailJsonObject);
				return true;
			}
			// Passes this plugin as the ResourceUpdateIF that the check reports to.
			this.patchDownloader.checkPatch(patchServerUrl, this);
			
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("ResourceUpdate", e);
			callbackContext.error("unknown error");
		}
		
		return true;
	}
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("ResourceUpdate", "execute call, action : "+action+", data : "+data.toString());
		if(action.equals("executeAutoPatch")) {
			return startAutoPatch(MxpBaseProperties.patchServerUrl, callbackContext);
			
		} else if(action.equals("executeAutoPatchUrl")) {
			try {
				// The first argument must be a string URL; a missing or non-string value throws
				// and is answered with code 400.
				this.requestUrl = data.getString(0);
				return startAutoPatch(requestUrl, callbackContext);
				
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
				try {
					JSONObject detailJsonObject = new JSONObject();
					detailJsonObject.put("code", 400);
					detailJsonObject.put("message", "Invalid Parameter.");
				
					callbackContext.error(detailJsonObject);
					return true;
				} catch (JSONException e2) {
					LogUtil.log("ResourceUpdate", e2);
					// false is returned only when even the error object cannot be built.
					return false;
				}
			}
			
		} else if(action.equals("retrievePatchList")) { //패치 리스트 요청
			try {
				// The first argument is an object; a reqUrl that is absent or the empty string
				// falls back to the configured server, so {"reqUrl":""} queries
				// MxpBaseProperties.patchServerUrl.
				JSONObject jsonObject = data.getJSONObject(0);
				String patchServerUrl = MxpBaseProperties.patchServerUrl;
				if(jsonObject.has("reqUrl")) {
					String reqUrl = jsonObject.getString("reqUrl");
					if(!"".equals(reqUrl)) {
						patchServerUrl = reqUrl;
					}
				}
				
				return requestPatchList(patchServerUrl, jsonObject, callbackContext);
				
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
				try {
					JSONObject detailJsonObject = new JSONObject();
					detailJsonObject.put("code", 400);
					detailJsonObject.put("message", "Invalid Parameter.");
				
					callbackContext.error(detailJsonObject);
					return true;
				} catch (JSONException e2) {
					LogUtil.log("ResourceUpdate", e2);
					return false;
				}
			}
			
		} else if(action.equals("executePatch")) {
			try {
				if(!MxpBaseProperties.useResourcePatch){
					JSONObject detailJsonObject = new JSONObject();
					detailJsonObject.put("code", 600);
					String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unsupport");
					detailJsonObject.put("message", message);
					callbackContext.error(detailJsonObject);
					return true;
				}

				
				//다중파일 패치를 위한 파라미터
				JSONObject jsonObject = data.getJSONObject(1);
				// Argument 0 is the JavaScript progress callback name and argument 1 an object
				// with patchCount as a string, the appVersion key, a patchInformation array and
				// optional headers and bodyData.
				JSONObject headers = null;
				String bodyData = null;
				
				if(jsonObject.has("headers"))
					headers = jsonObject.getJSONObject("headers");
				if(jsonObject.has("bodyData"))
					bodyData = jsonObject.getString("bodyData");
				
				//하나의 파라미터는 무조건 콜백이 설정된다.
				String cb = data.getString(0);
				
				CallBackManager callBackManager = new CallBackManager();
				callBackManager.setCallbackContext(callbackContext);
				// The name is kept both in the manager and in the executor, which invokes it
				// directly via runJavascript for progress.
				callBackManager.setSuccessCallback(cb);
				
				// patchCount is parsed from a string; a non-numeric value throws
				// NumberFormatException, which this catch for JSONException does not handle.
				int patchCount = Integer.parseInt(jsonObject.getString("patchCount"));
				String appVersion = jsonObject.getString(PrefManager.PatchKey.appVersion.name());
				JSONArray patchInformation = jsonObject.getJSONArray("patchInformation");
				
				RequestPatchExcute requestPatchExcute = new RequestPatchExcute(patchInformation, patchCount, callBackManager, appVersion, cb, headers, bodyData);
				// Starts the chain at index 0 and returns at once; later indexes are advanced by
				// the executor's own callbacks, and the final success is sent after the last
				// extraction.
				requestPatchExcute.downloadPatch(0);
				
				return true;
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
				try {
					JSONObject detailJsonObject = new JSONObject();
					detailJsonObject.put("code", 400);
					detailJsonObject.put("message", "Invalid Parameter.");
				
					callbackContext.error(detailJsonObject);
					return true;
				} catch (JSONException e2) {
					LogUtil.log("ResourceUpdate", e2);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the input unchanged when it has a code; null or a code-less object is replaced by a
	 * generic code 100 "Connection Error[url]" object, so {"message":"x"} becomes that generic
	 * object and its message is dropped.
	 */
	public static JSONObject normalizeError(JSONObject jsonObject){
		JSONObject basicErrorObject = null;
		try {
			basicErrorObject = new JSONObject();
			basicErrorObject.put("code", 100);
			String message = "Connection Error["+MxpBaseProperties.patchServerUrl+"]";
			basicErrorObject.put("message", message);
			
			if(jsonObject == null) return basicErrorObject;
			if(!jsonObject.has("code")) jsonObject = basicErrorObject;
			
			return jsonObject;
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("ResourceUpdate", e);
		}
		
		return jsonObject;
	}
	
	/**
	 * Listener for the patch-list POST; it turns the server response into a Cordova success only
	 * when body.appPatch reports at least one patch, and into a coded error otherwise.
	 */
	public class RequestPatchInformation implements RequestInfo.RequestListener {
		private String requestUrl;
		private ResourceUpdate resourceUpdate;
		private String bodyText = null;
		private JSONObject headers = null;
		
		/**
		 * The headers and body parameters are not stored; only the URL is kept.
		 */
		public RequestPatchInformation(JSONObject headers, String bodyText, final String requestUrl) {
			resourceUpdate = ResourceUpdate.this;
			this.requestUrl = requestUrl;
		}
		
		/**
		 * Upload progress is not reported for the list request.
		 */
		@Override
		public void requestSendDataSize(HashMap<?, ?> resultValue, int size, int now, int total) {
			
		}

		@Override
		public void requestSuccessed(HashMap<?, ?> resultValue) {
			JSONObject jsonObject = new JSONObject();
			
			if(resultValue.containsKey("responseCode")) {
				// The response code is parsed from its string form; a non-numeric value throws
				// NumberFormatException outside the JSON try block.
				if(HttpUtil.isSuccessHttpCode(Integer.parseInt(resultValue.get("responseCode").toString()))) {
					JSONObject detailJsonObject = null;
					
					try {
						if(!resultValue.containsKey("response"))
							return;
						
						String patchList = resultValue.get("response").toString();
						detailJsonObject = new JSONObject();
						
						CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
						CallbackContext callbackContext = callBackManager.getCallbackContext();
						
						if(patchList == null || "".equals(patchList)) {
							detailJsonObject = new JSONObject();
							detailJsonObject.put("code", 100);
							String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
							detailJsonObject.put("message",message);
							
							callbackContext.error(normalizeError(detailJsonObject));
							return;
						}
						
						// Text that is not a JSON object throws JSONException here and ends in the
						// code-400 branch.
						JSONObject responseObjectAppPatch = new JSONObject(patchList);
						jsonObject = new JSONObject();
						
						if(!responseObjectAppPatch.has("body")) {
							detailJsonObject = new JSONObject();
							detailJsonObject.put("code", 100);
							String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
							detailJsonObject.put("message",message);
							
							callbackContext.error(normalizeError(detailJsonObject));
							return;
						}
						
						JSONObject responseObject = responseObjectAppPatch.getJSONObject("body");
						if(responseObject.has("appPatch")) {
							responseObject = responseObject.getJSONObject("appPatch");
							/* responseCount는 String Type이다. */
							int responseCount = Integer.parseInt(responseObject.getString("patchCount"));
							
							// patchCount arrives as a string; "3" succeeds, while "0" means
							// nothing to apply and is sent as error 201 rather than success.
							if(responseCount > 0) {
								// The whole parsed response, not just appPatch, is passed to
								// JavaScript.
								callbackContext.success(responseObjectAppPatch);
								return;
							}
							
							/**
							 * 적용할 리소스 정보가 없는 경우 Callback으로 success를 주면안됨
							 */
							detailJsonObject = new JSONObject();
							detailJsonObject.put("code", 201);
							String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_updateresourcenotexist");
							detailJsonObject.put("message",message);
							
							callbackContext.error(normalizeError(detailJsonObject));
						} else {
							
							detailJsonObject = new JSONObject();
							detailJsonObject.put("code", 100);
							String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
							detailJsonObject.put("message",message);
							
							callbackContext.error(normalizeError(detailJsonObject));
						}
						
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log("ResourceUpdate", e);
						
						// The manager is fetched again because the variable from the try block is
						// not in scope in the catch.
						CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
						CallbackContext callbackContext = callBackManager.getCallbackContext();
						
						try {
							jsonObject = new JSONObject();
							jsonObject.put("code", 400);
							jsonObject.put("message", "Invalid Parameter.");
						
							callbackContext.error(jsonObject);
						} catch (JSONException e2) {
							MXPReportHandler.getInstance().reportThrowable(e2);
							LogUtil.log("ResourceUpdate", e2);
						}

					}
				} else {
					try {
						/**
						 *  서버에서 성공이 아닌 응답코드가 넘어오는 경우
						 */
						jsonObject = new JSONObject();
						jsonObject.put("code", 100);
						
						String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
						jsonObject.put("message", message);
						CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
						CallbackContext callbackContext = callBackManager.getCallbackContext();
						
						callbackContext.error(normalizeError(jsonObject));
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log("ResourceUpdate", e);
					}
				}
			} else {
				try {
					jsonObject = new JSONObject();
					jsonObject.put("code", 500);
					String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unknown");
					jsonObject.put("message", message);
					
					CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
					CallbackContext callbackContext = callBackManager.getCallbackContext();
					callbackContext.error(normalizeError(jsonObject));
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log("ResourceUpdate", e);
				}
			}
		}

		@Override
		public void requestReceiveDataSize(HashMap<?, ?> resultValue, int size, int now, int total) {
		}

		@Override
		public void requestFailed(HashMap<?, ?> resultValue) {
			// Transport failure is always reported as code 100 naming the URL this listener was
			// built with.
			CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
			CallbackContext callbackContext = callBackManager.getCallbackContext();
			JSONObject requestPatchException = new JSONObject();
			try {
				requestPatchException.put("code", 100);
				String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
				requestPatchException.put("message", message);
				
				callbackContext.error(normalizeError(requestPatchException));
				
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
				// Passing null makes normalizeError return its generic code-100 object, so the
				// caller still gets an error when building the detailed one failed.
				callbackContext.error(normalizeError((JSONObject) null));
			}
		}
	}

	/**
	 * 여러개의 패치파일을 하나씩 다운로드하고 자동으로 압축을 풀어주도록 함
	 **/
	public class RequestPatchExcute implements RequestInfo.RequestListener, RequestInfo.MessageListener{
		/**
		 * patchInformation entries must each carry patchUrl and patchVersion; patchCount is taken
		 * from the caller and not checked against the array length, so a count larger than the
		 * array fails in downloadPatch with code 201.
		 */
		private JSONArray patchInformation;
		private int patchCount;
		private CallBackManager callBackManager;
		/**
		 * Shared by both phases: it counts up while downloading, is reset to 0 before the first
		 * decryption, then counts up again through extraction, and progress reports use it as the
		 * current file number.
		 */
		private int patchIndex = 0;
		private String appVersion = null;
		private String patchVersion = null;
		private String callbackName = null;
		/**
		 * Captured on each successful download; the final success after the last extraction is
		 * sent through this field from the UI thread.
		 */
		public CallbackContext callbackContext = null;
		
		private JSONObject headers = null;
		private String bodyData = null;
		
		public RequestPatchExcute(JSONArray patchInformation, int patchCount, CallBackManager callBackManager, String appVersion, String callbackName, JSONObject headers, String bodyData) {
			this.patchInformation = patchInformation;
			this.patchCount = patchCount;
			this.callBackManager = callBackManager;
			this.appVersion = appVersion;
			this.callbackName = callbackName;
			this.headers = headers;
			this.bodyData = bodyData;
		}
		
		/**
		 * Downloads patch index into the external temp directory as download_enc<index>.zip, so
		 * index 2 becomes download_enc2.zip; the next download is started only by
		 * requestSuccessed.
		 */
		public final void downloadPatch(int index) {
			String extractDirPath = UpdateUtil.externalDir.toString() + File.separator + UpdateUtil.tempDirName;
			String targetFileName = null;
			try {
				JSONObject patchInfo = patchInformation.getJSONObject(index);
				String patchFileUrlServer = patchInfo.getString("patchUrl");
				this.patchVersion = patchInfo.getString("patchVersion");
				targetFileName = "download_enc" + index + ".zip";
				// While UpdateUtil.updating is set, nothing is requested and no callback follows,
				// so the chain stops silently at this index.
				if(!UpdateUtil.updating)patchDownloader.download(patchFileUrlServer, extractDirPath, targetFileName, this, callBackManager, headers, bodyData);
			} catch (JSONException e) {
				//컨텐츠에서 PatchFile종류와 관련된 에러
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
				
				try {
					JSONObject detailJsonObject = new JSONObject();
					detailJsonObject.put("code", 201);
					String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unsupport");
					detailJsonObject.put("message",message);
				
					callBackManager.getCallbackContext().error(detailJsonObject);
				} catch (JSONException e2) {
					LogUtil.log("ResourceUpdate", e2);
				}
			}
		}

		/**
		 * Reads download_enc<index>.zip from the external temp directory, writes the decrypted
		 * download_<index>.zip to the storage temp directory, then hands the plain file to
		 * downloadAsync with this as listener, where onResult continues the chain.
		 */
		private void decryptPatch(JSONArray patchInformation, int index) {
			String externalFilePath = UpdateUtil.externalDir + File.separator + UpdateUtil.tempDirName;
			String retFilePath = UpdateUtil.storageDir + File.separator + UpdateUtil.tempDirName;
			File encPatchFile = new File(externalFilePath + File.separator + "download_enc" + index + ".zip");
			File orgPatchFile = new File(retFilePath + File.separator + "download_" + index + ".zip");
			
			AesCipher aesCipher = new AesCipher();
			FileCrypter fileDecryptor = new FileCrypter(aesCipher);
			try {
				//decryption처리시 내장 메모리 사이즈 체크
				long freeSpaceSize = encPatchFile.length() << 1;
				// Twice the encrypted size is requested, since the shift by one doubles it (a 10
				// MB archive asks for 20 MB); decryption proceeds only when the result is
				// negative, and zero or more gives code 203.
				long calcFreeSpaceSize = UpdateUtil.spaceShortfall(freeSpaceSize);
				
				if(calcFreeSpaceSize < 0) {
					try {
						ResourceUpdateDialog.decryptFile(fileDecryptor, encPatchFile, orgPatchFile);
					} catch (Exception e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log("ResourceUpdate", e);
						
						JSONObject requestPatchException = new JSONObject();
						requestPatchException.put("code", 301);
						String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_decrypterror");
						requestPatchException.put("message", message);
						// A decryption failure reports 301 and ends the chain; later indexes are
						// not attempted.
						this.callBackManager.getCallbackContext().error(requestPatchException);
						return;
					}

					// Refreshes patchVersion to this index so extraction progress and the stored
					// version refer to the patch now being applied.
					JSONObject patchInfo = patchInformation.getJSONObject(index);
					this.patchVersion = patchInfo.getString("patchVersion");
				
					String orgFileNameActually = "download_" + index + ".zip";
					patchDownloader.downloadAsync(orgFileNameActually, this);
				} else {
					JSONObject requestPatchException = new JSONObject();
					requestPatchException.put("code", 203);
					String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_nospace");
					requestPatchException.put("message",message);
					this.callBackManager.getCallbackContext().error(requestPatchException);
				}
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
			}
			
		}
		
		@Override
		public void requestSendDataSize(HashMap<?, ?> resultValue, int size, int now, int total) {
			
		}

		@Override
		public void requestSuccessed(HashMap<?, ?> resultValue) {
			JSONObject jsonObject = new JSONObject();
			
			if(resultValue.containsKey("responseCode")) {
				if(HttpUtil.isSuccessHttpCode(Integer.parseInt(resultValue.get("responseCode").toString()))) {
					CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
					// Stored in the field because the UI-thread runnable at the end of extraction
					// needs it.
					this.callbackContext = callBackManager.getCallbackContext();;
					
					if(this.patchIndex < this.patchCount - 1) {//다운로드 성공시
						this.patchIndex ++;
						downloadPatch(this.patchIndex);
					} else {//최종패치 다운로드 성공시에는 패치파일의 복호화 및 압축풀기 작업 시작
						this.patchIndex = 0;
						decryptPatch(this.patchInformation, this.patchIndex);
					}
				} else {
					CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
					CallbackContext callbackContext = callBackManager.getCallbackContext();
					
					try {
						jsonObject = new JSONObject();
						jsonObject.put("code", 200);
						String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_downloadURL", MxpBaseProperties.patchServerUrl);
						jsonObject.put("message", message);
						
						callbackContext.error(jsonObject);
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						LogUtil.log("ResourceUpdate", e);
					}
				}
			} else {
				CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
				CallbackContext callbackContext = callBackManager.getCallbackContext();
				
				try {
					jsonObject = new JSONObject();
					jsonObject.put("code", 200);
					String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_downloadURL", MxpBaseProperties.patchServerUrl);
					jsonObject.put("message", message);
					callbackContext.error(jsonObject);
				} catch (JSONException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					LogUtil.log("ResourceUpdate", e);
				}
			}
		}

		@Override
		public void requestReceiveDataSize(HashMap<?, ?> resultValue, int size, int now, int total) {
			/**
			 * 다운로드 진행 상황을 Javascript 콜백으로 전달한다.
			 */
			if("".equals(callbackName)) {
				return;
			}
			
			String resourceFileName = ((String) resultValue.get("targetFileName")).toString();
			JSONObject jsonObjectReturn = new JSONObject();
			
			try {
				jsonObjectReturn.put(PrefManager.PatchKey.appVersion.name(), this.appVersion);
				jsonObjectReturn.put("patchVersion",this.patchVersion);
				jsonObjectReturn.put("status", "download");
				
				JSONObject currentJsonObject = new JSONObject();
				currentJsonObject.put("progress", now);
				currentJsonObject.put("updateFileCount", this.patchIndex+1);
				currentJsonObject.put("targetFileName", resourceFileName);
				
				JSONObject totalJsonObject = new JSONObject();
				totalJsonObject.put("progress", total);
				totalJsonObject.put("updateFileCount", this.patchCount);
				
				jsonObjectReturn.put("current", currentJsonObject);
				jsonObjectReturn.put("total", totalJsonObject);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
			}
			
			// The JSON text is inserted directly as the call argument, giving a call like
			// cb({...}); if building the object failed part way, the partially filled object is
			// still sent.
			ResourceUpdate.this.runJavascript(callbackName+"("+jsonObjectReturn+")");
			
		}

		@Override
		public void requestFailed(HashMap<?, ?> resultValue) {
			CallBackManager callBackManager = (CallBackManager) resultValue.get("callBackManager");
			CallbackContext callbackContext = callBackManager.getCallbackContext();
			JSONObject jsonObject = new JSONObject();
			
			try {
				jsonObject.put("code", 200);
				String message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_downloadURL", MxpBaseProperties.patchServerUrl);
				jsonObject.put("message", message);
				callbackContext.error(jsonObject);
			} catch(JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
			}
		}

		@Override
		public final void onResult(int now, int total, String resourceName) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(PrefManager.PatchKey.appVersion.name(), this.appVersion);
				jsonObject.put("patchVersion",this.patchVersion);
				jsonObject.put("status", "extract");
				
				JSONObject currentJsonObject = new JSONObject();
				currentJsonObject.put("progress", now);
				currentJsonObject.put("updateFileCount", this.patchIndex+1);
				currentJsonObject.put("targetFileName", resourceName);
				
				JSONObject totalJsonObject = new JSONObject();
				totalJsonObject.put("progress", total);
				totalJsonObject.put("updateFileCount", this.patchCount);
				
				jsonObject.put("current", currentJsonObject);
				jsonObject.put("total", totalJsonObject);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("ResourceUpdate", e);
			}
			
			ResourceUpdate.this.runJavascript(callbackName+"("+jsonObject+")");
			
			if(now >= total) {//완성시
				// Names the decrypted archive of the current index relative to the temp directory
				// name.
				String retFilePath = UpdateUtil.tempDirName + File.separator + "download_" + this.patchIndex + ".zip";
				
				/**
				 * 압축풀기가 완료된 원본 파일을 삭제한다.
				 **/
				patchDownloader.resetDirectory(retFilePath);

				/**
				 * 패치버전 정보처리
				 * shared preference와 Javascript 변수에 버전정보를 기록한다.
				 **/
				PrefManager.getInstance(MXPApplication.getContext()).putString(PrefManager.PatchKey.currentPatchVersion.name(), this.patchVersion);
				// The version is inserted without quotes, so it is evaluated as a JavaScript
				// expression; a version of 5 assigns the number 5.
				ResourceUpdate.this.runJavascript("device.patchVersion = " + patchVersion + ";");

				//다음 패치처리
				if(this.patchIndex < this.patchCount - 1) {
					// Pre-increment so decryptPatch gets the next index and patchIndex already
					// points at it for progress; with patchCount 2, finishing index 0 decrypts 1,
					// and finishing 1 takes the final branch.
					decryptPatch(this.patchInformation, ++this.patchIndex);
				} else {
					/**
					 * 최종패치시 처리
					 * -> 임시 디렉토리 삭제처리
					 * -> 캐시 삭제 후 Callback호출
					 **/
								
					ResourceUpdate.this.activity.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							// Runs on the UI thread because Android WebView methods such as
							// clearCache must be called there; it removes the whole temp
							// directory, clears the web view cache, then sends the single success
							// for executePatch.
							RequestPatchExcute requestPatchExcute = RequestPatchExcute.this;
							requestPatchExcute.getResourceUpdate().patchDownloader.resetDirectory(UpdateUtil.tempDirName);
							UpdateUtil.delegator.getAppView().clearCache(true);
							requestPatchExcute.callbackContext.success();
						}
					});
				}
			}		
		}
		
		/**
		 * Lets the anonymous Runnable reach the outer plugin and its dialog.
		 */
		final ResourceUpdate getResourceUpdate() {
			return ResourceUpdate.this;
		}
	}
	
	@Override
	public void sendSuccessCallback(int code) {
		if(code == 0)
			callbackContext.success();
	}
	@Override
	public void sendFailCallback(int code) {
		try {
			JSONObject detailJsonObject = new JSONObject();
			switch(code) {
				case 100://retrieve list error
					detailJsonObject.put("code", 100);
					String message = null;
					if(requestUrl != null) {
						message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", requestUrl);
					} else {
						message = StringResolver.getInstance().formatString("mxp_resourceupdate_error_retrieveURL", MxpBaseProperties.patchServerUrl);
					}
					detailJsonObject.put("message", message);
					callbackContext.error(normalizeError(detailJsonObject));
					break;
				case 202://update cancel
					detailJsonObject.put("code", 202);
					String cancelMessage = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_updateCancel");
					detailJsonObject.put("message", cancelMessage);
					callbackContext.error(detailJsonObject);
					break;
				default:
					detailJsonObject.put("code", 500);
					String normalMessage = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unknown");
					detailJsonObject.put("message", normalMessage);
					callbackContext.error(normalizeError(detailJsonObject));
					break;
			}
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("ResourceUpdate", e);
		}
	}
}

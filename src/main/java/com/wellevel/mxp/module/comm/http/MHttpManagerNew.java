/*
 * Builds and runs one HTTP request at a time on an Android AsyncTask, and reports the outcome to a
 * RequestCallback as a result map. Callers first pick the method, which creates the Apache request
 * object. They then set the host or URL, headers, body, upload files or form values and an
 * optional download target, and finally call executeAsync. When upload files or values are queued,
 * the background task sends a multipart/form-data body over HttpURLConnection. Otherwise it
 * executes the Apache request with a DefaultHttpClient and either streams the response to a file
 * or keeps it as text. The upload lists, download target and cancelled flag are fields of the
 * manager, so tasks started from the same manager share them.
 */
package com.wellevel.mxp.module.comm.http;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.wellevel.mxp.module.comm.callback.RequestCallbacks.RequestCallback;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.solvador.MXPApplication;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class MHttpManagerNew implements HttpRequest2 {
	/**
	 * Put into each result map under "callBackManager" when a RequestTask is constructed, so it
	 * must be set before executeAsync to reach the callbacks.
	 */
	private CallBackManager callbackManager = null;
	
	/** Tag  for the purpose of debug */
	private static final String LOG_TAG = "MHttpManagerNew";

	/**
	 * Values stored under responseCode by doRequest: 1 when a FileNotFoundException ends an
	 * uncancelled request, 2 for socket or connect timeouts, 3 for any other exception, 4 for
	 * other socket errors, 5 when a cancelled upload ends, and 6 when a download is cancelled. The
	 * presence of any of them makes onPostExecute call requestFailed.
	 */
	private static int CODE_ONE = 1;
	private static String RESPONSE_KEY = "response";

	private static int CODE_TWO = 2;
	private static String RESPONSE_CODE_KEY = "responseCode";

	private static int CODE_THREE = 3;
	private static String UNIQUE_ID_KEY = "uniqueId";

	private static int CODE_FOUR = 4;
	private static final String UTF8_CHARSET_NAME = "UTF-8";

	private static final String HTTPS_SCHEME = "https";
	private static final String HTTPS_PREFIX = "https://";

	private static int CODE_FIVE = 5;
	private static int CODE_SIX = 6;
	
	public enum ClientType {
		Single, ThreadSafe
	};
	
	/**
	 * Kept as text because setRequestBody and the multipart path branch on it; request holds the
	 * matching Apache object.
	 */
	private String requestMethod;
  	/**
  	 * Set by setRequestHost or setRequestURL, then combined with the request URI to rebuild the
  	 * full URL in doRequest.
  	 */
  	private HttpHost targetHost;
	private HttpRequest request;
	
	/**
	 * Stays -1 until a setter that takes an id is called; it is passed back in progress reports
	 * and in the result map.
	 */
	private int uniqueId = -1;
	
	/**
	 * Form fields written before any file part; a single queued value is enough to force the
	 * multipart path.
	 */
	private List<UploadValue> uploadValues = new ArrayList<UploadValue>();
	/**
	 * Parallel lists: index i across uploadPaths, uploadNames, formNames and contentTypes
	 * describes one file part (directory or content URI, file name, form field name and MIME
	 * type).
	 */
	private List<String> uploadPaths = new ArrayList<String>();
	private List<String> uploadNames = new ArrayList<String>();
	private List<String> formNames = new ArrayList<String>();
	private List<String> contentTypes = new ArrayList<String>();
	
	@SuppressWarnings("unused")
	private int spareCounter;

	/**
	 * The download target is used only when uploadDir is non-blank and fileName is non-null. An
	 * empty fileName is replaced by the server-given name, and both fields are cleared after a
	 * download.
	 */
	private String uploadDir;
	private String fileName;

	/**
	 * Checked between chunks by the read and write loops, and reset to false at the end of every
	 * doRequest so that a cancel applies to one request only.
	 */
	public boolean cancelled = false;
	/**
	 * Defaults to 10 seconds and is used for both the connect and the read timeout on either path.
	 */
	private int timeoutMillis = 10000;

	/**
	 * Created lazily in doRequest and normally shut down and cleared after a completed request.
	 */
	private DefaultHttpClient httpClient = null;

	private TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager(null, true, true) };


	
	private HttpHost getTargetHost() {
		return targetHost;
	}

	@SuppressWarnings("unused")
	private void setTargetHost(HttpHost targetHost) {
		this.targetHost = targetHost;
	}
	
	@Override
	public void setCallbackManager(CallBackManager callbackManager) {
		this.callbackManager = callbackManager;
	}
	
	/**
	 * Set the host which url will be requested.
	 * 
	 * @param requestHost
	 *            host name which will be requested
	 * @param port
	 *            port of http request
	 */
	@Override
	public void setRequestHost(String requestHost, String port) {
		if (requestHost.startsWith(HTTPS_PREFIX)) {
			targetHost = new HttpHost(requestHost.replace(HTTPS_PREFIX, ""),
					Integer.parseInt(port), HTTPS_SCHEME);
		} else {
			targetHost = new HttpHost(requestHost.replace("http://", ""),
					Integer.parseInt(port));
		}
	}

	/**
	 * Set the method of http request
	 * 
	 * @param requestMethod
	 *            request method
	 */
	@Override
	public void setRequestMethod(String requestMethod) {
		// Any other string still updates requestMethod but leaves request as it was (null on a
		// fresh manager). Because of this, the setters that touch request need one of these four
		// methods first.
		this.requestMethod = requestMethod;
		if ("GET".equals(requestMethod)) {
			request = new HttpGet();
		} else if ("POST".equals(requestMethod)) {
			request = new HttpPost();
		} else if ("PUT".equals(requestMethod)) {
			request = new HttpPut();
		} else if ("DELETE".equals(requestMethod)) {
			request = new HttpDelete();
		}
	}

	/**
	 * Set the header item of http request
	 * 
	 * @param name
	 *            name
	 * @param value
	 *            parameter
	 */
	@Override
	public void setRequestHeader(String name, String value) {
		// Needs setRequestMethod first because request is null until then; setHeader replaces any
		// earlier header with the same name.
		request.setHeader(name, value);
	}
	
	/**
	 * Set the header items of http request
	 * 
	 * @param headerItems
	 * 				{"key1":"value1", "key2":"value2"....}
	 */
	@Override
	public void setRequestHeaders(JSONObject headerItems) {
		// Each value is turned into text with toString, so numbers and booleans are sent as text.
		// A JSONException on one key is reported and the loop moves on to the next key.
		Iterator<String> headerkeys = headerItems.keys();
		while (headerkeys.hasNext()) {
			try {
				String key = headerkeys.next();
				String value = headerItems.get(key).toString();
				request.setHeader(key, value);
			} catch (JSONException e) {
				MXPReportHandler.getInstance().report(e);
				LogUtil.log(LOG_TAG, e);
			}
		}
	}

	/**
	 * Set the URL of http request
	 * 
	 * @param requestURL
	 *            URL
	 */
	@Override
	public void setRequestURL(String requestURL) {
		try {
			URL url = new URL(requestURL);
			
			// 포트
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			
			targetHost = new HttpHost(url.getHost(), port, url.getProtocol());
			
			String uri = url.getPath();
			if (url.getQuery() != null) {
				uri += "?" + url.getQuery();
			}
			setRequestURI(uri);
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		}
	}

	/**
	 * Set the URI of http request
	 * 
	 * @param textedURI
	 *            type of text URI
	 */
	@Override
	public void setRequestURI(String textedURI) {
		try {
			URI uri = new URI(textedURI);
			// The cast assumes request is one of the four HttpRequestBase types created by
			// setRequestMethod.
			HttpRequestBase requestBase = (HttpRequestBase) request;
			requestBase.setURI(uri);
		} catch (URISyntaxException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		}
	}

	/**
	 * Set the request body
	 * 
	 * @param jsonBody
	 */
	@Override
	public void setRequestBody(String jsonBody) {
		try {
			// The body is encoded as UTF-8 and attached only for POST and PUT; for GET or DELETE
			// it is not sent. requestMethod must already be set.
			StringEntity body = new StringEntity(jsonBody, UTF8_CHARSET_NAME);
			if (requestMethod.equals("POST")) {
				((HttpPost) request).setEntity(body);
			} else if (requestMethod.equals("PUT")) {
				((HttpPut) request).setEntity(body);
			}
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		}
	}

	/**
	 * Set the request entity
	 * 
	 * @param entity
	 *            entity of http
	 */
	@SuppressWarnings("unused")
	private void setRequestEntity(HttpEntity entity) {
		if (requestMethod.equals("POST")) {
			((HttpPost) request).setEntity(entity);
		} else if (requestMethod.equals("PUT")) {
			((HttpPut) request).setEntity(entity);
		}
	}

	/**
	 * Set the default timeout to transfer whole data reciving time
	 * 
	 * @param defaultTimeout 초 단위
	 */
	@Override
	public void setDefaultTimeOutSeconds(int defaultTimeout) {
		// Converts seconds to milliseconds, so 30 becomes 30000. The Apache client reads the value
		// only when it is created.
		this.timeoutMillis = defaultTimeout * 1000;
	}

	/**
	 * Set receive option of HTTP GET/POST transation
	 * 
	 * @param uploadDir
	 *            directory to save the received file
	 * @param fileName
	 *            name of the received file
	 */
	@Override
	public void setDownloadTarget(String uploadDir, String fileName) {
		// Keeps the current uniqueId rather than resetting it.
		setDownloadTargetWithId(uniqueId, uploadDir, fileName);
	}

	/**
	 * Set receive option of HTTP GET/POST transation
	 * 
	 * @param uniqueId
	 *            Flag when have same session with other transcation like parallel transfer
	 * @param uploadDir
	 *            directory to save the received file
	 * @param fileName
	 *            name of the received file
	 */
	@Override
	public void setDownloadTargetWithId(int uniqueId, String uploadDir, String fileName) {
		this.uniqueId = uniqueId;
		this.uploadDir = uploadDir;
		this.fileName = fileName;
	}

	/**
	 * Set the file to upload
	 * 
	 * @param uploadDir
	 *            directory of file upload
	 * @param fileName
	 *            file name
	 * @param uploadTag
	 *            'name' key of HTTP header for file uploading
	 */
	@Override
	public void setUploadFile(String uploadDir, String fileName, String uploadTag) {
		// Delegates with the current uniqueId; a null contentType asks for detection from the file
		// name.
		setUploadFile(uniqueId, uploadDir, fileName, uploadTag, null);
	}
	
	/**
	 * Set the file to upload
	 * 
	 * @param uploadDir
	 *            directory of file upload
	 * @param fileName
	 *            file name
	 * @param uploadTag
	 *            'name' key of HTTP header for file uploading
	 * @param contentType
	 *            file content Type
	 */
	@Override
	public void setUploadFile(String uploadDir, String fileName, String uploadTag, String contentType) {
		setUploadFile(uniqueId, uploadDir, fileName, uploadTag, contentType);
	}

	/**
	 * Set the file to upload
	 * 
	 * @param uniqueId
	 *            Flag when have same session with other transcation like parallel transfer
	 * @param uploadDir
	 *            directory of file upload
	 * @param fileName
	 *            file name
	 * @param uploadTag
	 *            'name' key of HTTP header for file uploading
	 * @param contentType
	 *            file content Type
	 */
	@Override
	public void setUploadFile(int uniqueId, String uploadDir, String fileName, String uploadTag,
			String contentType) {

		// A null or empty type is looked up from the full path, and falls back to
		// application/octet-stream when that fails. Parts from content URIs ignore this value and
		// use the document's own type.
		if ((contentType == null) || ("".equals(contentType))) {
			contentType = FileUtils.getMimeType(uploadDir + File.separator + fileName);
			if (contentType == null) {
				//default Content-Type
				contentType = "application/octet-stream";
			}
		}
		
		this.uniqueId = uniqueId;
		// Appends rather than replaces, so repeated calls queue several files for one multipart
		// request.
		uploadPaths.add(uploadDir);
		uploadNames.add(fileName);
		formNames.add(uploadTag);
		contentTypes.add(contentType);
	}

	/**
	 * Set the files to upload
	 * 
	 * @param uploadDir
	 *            directories of file upload
	 * @param uploadFileName
	 *            file names
	 * @param uploadTag
	 *            'name' keys of HTTP header for file uploading
	 * @param contentType
	 *            file content Types
	 */
	@Override
	public void setUploadFiles(ArrayList<String> uploadDir, ArrayList<String> uploadFileName, ArrayList<String> uploadTag, ArrayList<String> contentType) {
		setUploadFiles(uniqueId, uploadDir, uploadFileName, uploadTag, contentType);
	}
	
	/**
	 * Set the files to upload
	 * 
	 * @param uniqueId
	 *            Flag when have same session with other transcation like parallel transfer
	 * @param uploadDirList
	 *            directories of file upload
	 * @param uploadFileNameList
	 *            file names
	 * @param uploadTagList
	 *            'name' keys of HTTP header for file uploading
	 * @param contentTypeList
	 *            file content Types
	 */
	@Override
	public void setUploadFiles(int uniqueId, ArrayList<String> uploadDirList, ArrayList<String> uploadFileNameList, ArrayList<String> uploadTagList, ArrayList<String> contentTypeList) {
		this.uniqueId = uniqueId;
		// Stores the caller's own list objects; because doRequest calls clear() on these fields
		// after an upload, the caller's lists are emptied too. Indexing is driven by uploadNames,
		// so the other lists must be at least as long.
		uploadPaths = uploadDirList;
		uploadNames = uploadFileNameList; 
		formNames = uploadTagList;
		contentTypes = contentTypeList;
	}

	/**
	 * Set the valuable parameter to upload
	 * 
	 * @param key
	 * @param value
	 */
	@Override
	public void setUploadValue(String key, String value) {
		// Values are written in insertion order, before any file part.
		uploadValues.add(new UploadValue(key, value));
	}
	
	/**
	 * Cancel the http request
	 */
	@Override
	public void cancel() {
		// Only sets the flag; running loops notice it at their next chunk.
		cancelled = true;
	}
	
	/**
	 * request 
	 * 
	 * @return empty result map
	 */
	@Override
	public HashMap<String, Object> requestSynchronous() {
		// Performs no request; the returned map is always empty.
		HashMap<String, Object> result = new HashMap<String, Object>();
		return result;
	}
	
	@Override
	public void executeAsync(RequestCallback tempRequestCallback) {
		// From Honeycomb on, the thread-pool executor lets several tasks run at once; earlier
		// versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempRequestCallback);
		else
			new RequestTask().execute(tempRequestCallback);
	}
	
	/**
	 * Runs doRequest off the main thread, then hands progress and the final map to the callback on
	 * the main thread through onProgressUpdate and onPostExecute.
	 */
	public final class RequestTask extends
			AsyncTask<RequestCallback, Object, HashMap<String, Object>> {
		private RequestCallback requestCallback;
		private MHttpManagerNew owner;
		
		private HashMap<String, Object> result;

		public RequestTask() {
			super();
			this.owner = MHttpManagerNew.this;
			this.result = new HashMap<String, Object>();
			// Seeding the map here means both success and failure callbacks receive the callback
			// manager.
			this.result.put("callBackManager", callbackManager);
		}

		@Override
		protected final HashMap<String, Object> doInBackground(
				RequestCallback... params) {
			return doRequest(params);
		}
		
		private HashMap<String, Object> doRequest(RequestCallback... params) {
			// Only the first callback passed to execute is used.
			requestCallback = params[0];
			java.io.InputStream is = null;
			ByteArrayOutputStream outStream = null;
			OutputStream os = null;
			String uploadFilePath = null;

			try {
				// Multipart is chosen when all four file lists are non-empty or any form value is
				// queued; otherwise the Apache client path runs.
				if ((uploadPaths.size() > 0 
						&& uploadNames.size() > 0
						&& formNames.size() > 0 
						&& contentTypes.size() > 0) || uploadValues.size() > 0) {
					
					URL url = new URL(
							targetHost.getSchemeName() + "://" + targetHost.getHostName() + ":" + targetHost.getPort()
							+ ((HttpRequestBase) request).getURI());
					
					HttpURLConnection connection;
					if(url.getProtocol().equalsIgnoreCase("https")){
						//https여서  자체 인증서 사용하도록
						HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
						applyTrustManagers(httpsConnection);
						connection = httpsConnection;
						httpsConnection.setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
					}else{
						connection = (HttpURLConnection) url.openConnection();
					}
					connection.setDoInput(true); 
					connection.setDoOutput(true); 
					connection.setUseCaches(false); 
					
					// Caller headers are copied except Connection and Content-Type, which are set
					// below for the multipart body.
					for (Header header : request.getAllHeaders()) {
						String headerName = header.getName();
						if (!"Connection".equals(headerName) && !"Content-Type".equals(headerName)) {
                            connection.setRequestProperty(headerName, header.getValue());
						}
					}
					
					// Cookie Injection
					String cookie = SessionManager.getCookie(url.toString());
					if(cookie != null){
						connection.setRequestProperty("Cookie", cookie);
					}
					
					connection.setRequestMethod(requestMethod);
					connection.setRequestProperty("Connection", "Keep-Alive");
					// The declared boundary is "-----MxpFormBoundary"; writeMultipartBody prefixes
					// each delimiter with "--", which gives "-------MxpFormBoundary".
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "-----MxpFormBoundary");
					
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);
					
					// Asking for the output stream opens the connection, so the method, headers
					// and timeouts must be set before this line.
					DataOutputStream request = new DataOutputStream(connection.getOutputStream());
					
					// On success the returned stream is already closed. A failed validation or a
					// cancel surfaces as FileNotFoundException and is handled by the outer catch.
					request = writeMultipartBody(result, request, requestCallback);
					
					HashMap<String, Object> responseHeaderFields = new HashMap<String, Object>();
					// Reading the header fields waits for the response. The null key of the status
					// line is skipped, and for a repeated header the last value wins.
					for(Map.Entry<String, List<String>> headerField : connection.getHeaderFields().entrySet()){
						for(String headerFieldVal : headerField.getValue() ) {
							if(headerField.getKey() != null && headerFieldVal != null ) {
								responseHeaderFields.put(headerField.getKey(), headerFieldVal);
							}
						}
					}
					
					result.put("header", responseHeaderFields);
					result.put("status", connection.getResponseCode());
					
					try {
						is = connection.getInputStream();
						
						// The response is buffered in memory in 8 KB reads; a cancel stops reading
						// and leaves body unset.
						outStream = new ByteArrayOutputStream();
						
						// 받은 데이터를 outStream buffer 로 write
						byte[] rb = new byte[1024 * 8]; // receive buffer 8KB
						int bytesRead;
						while((bytesRead = is.read(rb)) != -1) 
						{
							if(this.owner.cancelled){
								break;
							}
							outStream.write(rb, 0, bytesRead);
							outStream.flush();
						}
						
						if (!this.owner.cancelled) {
							if (outStream.size() > 0) {
								// The charset comes from the Content-Type parameter, so
								// "text/plain; charset=EUC-KR" gives "EUC-KR"; without one the
								// bytes are decoded as UTF-8.
								String cs = extractCharset(connection.getContentType()); 
								if (cs != null && !"".equals(cs)) {
									result.put("body", outStream.toString(cs));
								} else {
									result.put("body", outStream.toString(UTF8_CHARSET_NAME));
								}
							}
						}
					} catch (IOException e) {
						MXPReportHandler.getInstance().report(e);
						throw e;
					} finally {
						if (is != null)
							is.close();
						if (outStream != null)
							outStream.close();
					}

					connection.disconnect();
							
					// 업로드는 끝남
					uploadPaths.clear();
					uploadNames.clear();
					formNames.clear();
					contentTypes.clear();
					uploadValues.clear();
					
					
				} else {
					
					// Because the client is cleared after each completed request, a new one picks
					// up the current timeoutMillis.
					if(httpClient == null){
						httpClient = createHttpClient();
					}
					
					// Cookie Injection
					URL url = new URL(targetHost.getSchemeName() + "://" + targetHost.getHostName() + ":" +targetHost.getPort() + ((HttpRequestBase) request).getURI());
					String cookie = SessionManager.getCookie(url.toString());
					if(cookie != null){
						request.setHeader("Cookie", cookie);
					}

					// Executes against targetHost, so the request URI only needs to hold the path
					// and query.
					HttpResponse httpResponse = httpClient.execute(targetHost, request);
					HashMap<String, Object> responseHeaderFields = new HashMap<String, Object>();
					for(Header header : httpResponse.getAllHeaders() ) {
						responseHeaderFields.put(header.getName(), header.getValue());
					}
					
					result.put("status", httpResponse.getStatusLine().getStatusCode());
					result.put("header", responseHeaderFields);
					
					Header[] setCookieHeaders = httpResponse.getHeaders("Set-Cookie");
					ArrayList<String> setCookies = new ArrayList<String>();
					for(Header setCookieheader : setCookieHeaders){
						setCookies.add(setCookieheader.getValue());
					}
					// Only this path stores response cookies, keyed by the HttpHost text; the
					// multipart path only sends cookies.
					SessionManager.setCookies(targetHost.toString(), setCookies);

					try {
						is = httpResponse.getEntity().getContent();
						
						byte[] rb = new byte[1024 * 8]; // receive buffer 8KB
						int bytesRead;
						// The response goes to a file only when a download target is set;
						// otherwise it is read as text in the else branch.
						if (uploadDir != null && !uploadDir.trim().equals("") && fileName != null) {
							// 응답문서에 filename-value 값이 있다면 TargetFileName의 값을 변경한다.
							String targetFilename = "unknown";
							if (httpResponse.containsHeader("Content-Disposition")) {
								// Example: 'attachment; filename="a/r.pdf"' yields "r.pdf",
								// because File.getName keeps the last path part. A missing header
								// or a value that does not match leaves "unknown".
								String givenFilename = extractFileName(httpResponse.getFirstHeader("Content-Disposition").getValue());
								if(!"".equals(givenFilename) && givenFilename != null){
									targetFilename = new File(givenFilename).getName();
								}else{
									LogUtil.log(LOG_TAG, "Does not exist value of 'filename'");
								}
							} else {
								LogUtil.log(LOG_TAG, "Does not exist 'Content-Disposition' of header groups");
							}
							result.put("targetFileName", targetFilename);
							
							// An empty fileName means the server's name is used, which may itself
							// be "unknown".
							if(fileName.equals("")){
								fileName = targetFilename;
							}
							
						
							uploadFilePath = uploadDir + "/" + fileName;
							// A target starting with "content" on KitKat and later is opened
							// through the ContentResolver, preferring a persisted permission whose
							// decoded URI equals the path. Any other target is written as a plain
							// file.
							if (uploadFilePath.startsWith("content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Context context = MXPApplication.getContext();
								Uri docUri = Uri.parse(Uri.decode(uploadFilePath));
								List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
								for (UriPermission uriper : list) {
								    if (uploadFilePath.equals(Uri.decode(uriper.getUri().toString()))){
								    	Log.d("SK", "found granted permission on this uri!!! > " + Uri.decode(uriper.getUri().toString()));
								    	docUri = uriper.getUri();
								    }
								}
								os = MXPApplication.getContext().getContentResolver().openOutputStream(docUri);
							}else{
								os = new FileOutputStream(uploadFilePath);
							}

							
							// The total can be negative when the server sends no Content-Length;
							// progress reports pass it through unchanged.
							long tTotalLen = httpResponse.getEntity().getContentLength();

							long receiveSize = 0;
							
							while (true) {
								bytesRead = is.read(rb);
								if(bytesRead == -1 || this.owner.cancelled){
									break;
								}
								
								receiveSize += bytesRead;
								os.write(rb, 0, bytesRead);
								os.flush();
								
								//publishProgress..
								publishProgress(requestCallback, receiveSize, tTotalLen);
							}
							
							
							Thread.sleep(100); //대기
							// A finished download reports the local path as body. A cancelled one
							// sets code 6 and deletes the partial file when it exists as a plain
							// file.
							if (!this.owner.cancelled) {
								String filePath = uploadDir + "/" + fileName;
								result.put("body", filePath);
							} else {
								result.put(RESPONSE_CODE_KEY, CODE_SIX);
								File uploadFile = new File(uploadFilePath);
								if (uploadFile.exists()) uploadFile.delete();
							}
							
							// Clearing the target keeps the next request on this manager from also
							// being saved to a file.
							uploadDir = null;
							fileName = null;
							
						} else {
							
							// Text responses are buffered whole; the charset comes from the
							// entity's Content-Type and defaults to UTF-8.
							outStream = new ByteArrayOutputStream(is.available());
							while((bytesRead = is.read(rb)) != -1){
								if(this.owner.cancelled){
									break;
								}
								
								outStream.write(rb, 0, bytesRead);
								outStream.flush();
							}
							String cs = EntityUtils.getContentCharSet(httpResponse.getEntity());
							if (cs == null || "".equals(cs)) {
								cs = "UTF-8";
							}
							
							result.put("body", outStream.toString(cs));
						}
					} catch (IOException e) {
						MXPReportHandler.getInstance().report(e);
						throw e;
					} finally {
						// Each stream is closed in its own try, so a failure closing one still
						// lets the others close.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								LogUtil.log(LOG_TAG, e);
							}
						}
						
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {
								LogUtil.log(LOG_TAG, e);
							}
						}
						
						if (outStream != null) {
							try {
								outStream.close();
							} catch (IOException e) {
								LogUtil.log(LOG_TAG, e);
							}
						}
					}

					// Releases the entity before the single-connection manager is shut down and
					// the client dropped.
					if (httpResponse.getEntity() != null)
						httpResponse.getEntity().consumeContent();
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
					}

					if (result != null) {
						try {
							LogUtil.log(LOG_TAG, "success response = " + result.toString());
						} catch (Exception e) {
							LogUtil.log(LOG_TAG, e);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Raised by a failed upload validation, a cancelled multipart write or a target
				// file that cannot be opened. The request gets code 5 if it was cancelled and 1
				// otherwise.
				MXPReportHandler.getInstance().report(e);
				LogUtil.log(LOG_TAG, e);
				
				if(this.owner.cancelled) {
					result.put(RESPONSE_CODE_KEY, CODE_FIVE);
				} else {
					result.put(RESPONSE_CODE_KEY, CODE_ONE);
				}

				this.owner.cancelled = false;

				return result;
	        } catch (SocketTimeoutException socketTimeoutException) {
				// A read timeout maps to code 2, the same code as a connect timeout below.
				MXPReportHandler.getInstance().report(socketTimeoutException);
	        	LogUtil.log(LOG_TAG, socketTimeoutException);
				
	        	// Never set cancelled flag when cause trouble.
				this.owner.cancelled = false;

	        	result.put(RESPONSE_CODE_KEY, CODE_TWO);
				
				return result;
			} catch (ConnectTimeoutException connectTimeoutException) {
				MXPReportHandler.getInstance().report(connectTimeoutException);
	        	LogUtil.log(LOG_TAG, connectTimeoutException);
				
	        	// Never set cancelled flag when cause trouble.
				this.owner.cancelled = false;

	        	result.put(RESPONSE_CODE_KEY, CODE_TWO);
				
				return result;
			} catch (SocketException socketException) {
				// Socket errors other than timeouts map to code 4; any remaining exception falls
				// through to code 3.
				MXPReportHandler.getInstance().report(socketException);
	        	LogUtil.log(LOG_TAG, socketException);
				
	        	// Never set cancelled flag when cause trouble.
				this.owner.cancelled = false;
				
				result.put(RESPONSE_CODE_KEY, CODE_FOUR);
				
				return result;
	        } catch (Exception e) {
				MXPReportHandler.getInstance().report(e);
	        	LogUtil.log(LOG_TAG, e);
				
	        	// Never set cancelled flag when cause trouble.
				this.owner.cancelled = false;
				
	        	result.put(RESPONSE_CODE_KEY, CODE_THREE);
				
				return result;
	        }

			this.owner.cancelled = false;
			return result;
		}
		
		@Override
		protected final void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// progress sizes arrive as Long
			requestCallback.requestReceiveDataSize(result, uniqueId, Integer.parseInt(""+(Long)values[1]), Integer.parseInt(""+(Long)values[2]));
		}
		
		@Override
		protected final void onPostExecute(HashMap<String, Object> result) {
			super.onPostExecute(result);
			result.put(UNIQUE_ID_KEY, uniqueId);
			// The map always holds the callback manager entry, so success is decided only by the
			// absence of responseCode. The uniqueId is read from the manager when the task
			// finishes, not when it started.
			if (result.size() > 0 && !result.containsKey(RESPONSE_CODE_KEY)) {
				requestCallback.requestSuccessed(result);
			} else {
				requestCallback.requestFailed(result);
			}
		}
	}

	/**
	 * Key and value of one multipart form field; getValue2 returns the value.
	 */
	final class UploadValue {
		
		private MHttpManagerNew owner;
		
		public UploadValue(String key, String value) {
			this.key = key;
			this.value = value;
		}

		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public String getValue2() {
			return value;
		}
	}

	/**
	 * Writes the whole multipart body to the connection stream: form fields first, then each file
	 * part, then the closing delimiter. Send progress is reported to requestListener, with params
	 * passed as the result map.
	 */
	private DataOutputStream writeMultipartBody(HashMap<?, ? > params, DataOutputStream request,  RequestCallback requestListener ) throws FileNotFoundException {
		try {
			
			/*
			 * 파일 유효성 검증
			 */
			if (!this.validateUploadFiles()) {
				// Any missing file or document aborts the upload before a byte is written.
				throw new FileNotFoundException();
			}
			

			StringBuilder writer = null;
			
			/*
			 * 업로드 필드 사이즈 구하기
			 */
			int totalSize = 0;
			// totalSize counts field value bytes in the platform default charset plus each file's
			// length. Part headers and boundaries are not counted, so progress compares payload
			// bytes only.
			for (UploadValue value : uploadValues) {
				
				totalSize += value.getValue2().getBytes().length;
				
			}
			
			int k = 0;
			for(String key : uploadNames){
				
				String filePath = uploadPaths.get(k);
				// Content URIs on KitKat and later are measured with DocumentFile, using a
				// persisted permission URI whose decoded text matches dir + "/" + name when one
				// exists.
				if (filePath != null && filePath.startsWith("content://")
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					
					String key2 = "" + filePath + "/" + key;

					Context context = MXPApplication.getContext();
					Uri docUri = Uri.parse(Uri.decode(key2));
					List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
					for (UriPermission uriper : list) {
						if (key2.equals(Uri.decode(uriper.getUri().toString()))){
						    docUri = uriper.getUri();
						}
					}
					
					DocumentFile currentFile = DocumentFile.fromSingleUri(context, docUri);
					totalSize += currentFile.length();
				}else{
					File currentFile = new File(filePath, key);
					totalSize += currentFile.length();
				}
				
				++k;
			}
			LogUtil.log(LOG_TAG, "Total Upload File Size (byte) : "+ totalSize +" of "+ uploadNames.size() +" file(s).");
			


			int sendFileSize = 0;
			// writePoint counts the 8 KB marks already reported for field progress.
			int writePoint = 1;
			
			/*
			 * 필드 추가
			 */
			// UploadValue
			for (UploadValue value : uploadValues) {
				// Once cancelled, the remaining fields are skipped but the loop keeps running; the
				// check after the file loop then raises the cancel.
				if (cancelled) {
					continue;
				}
				// Each field part is "--" plus the boundary, a Content-Disposition line with the
				// field name, a blank line, the UTF-8 value and CRLF.
				request.write(("-------MxpFormBoundary" + "\r\n"
						+ "Content-Disposition: form-data; " + "name=\"" + value.getKey() + "\"\r\n\r\n"
						+ value.getValue2() + "\r\n").getBytes(UTF8_CHARSET_NAME));
				
				// 진행 상황 알림
				sendFileSize += value.getValue2().getBytes().length;
				if (requestListener != null) {
					// Progress is reported at 8 KB marks or when all payload is sent. With fields
					// of 5000 and 4000 bytes and no files, 5000 triggers nothing, while 9000
					// exceeds 8192, so it reports and writePoint becomes 2.
					if(sendFileSize % 8192 == 0 ){
						requestListener.requestSendDataSize(params, this.uniqueId, sendFileSize, totalSize);
						writePoint++;
					}else if(sendFileSize > 8192 * writePoint){
						requestListener.requestSendDataSize(params, this.uniqueId, sendFileSize, totalSize);
						writePoint++;
					}else if(sendFileSize == totalSize){
						requestListener.requestSendDataSize(params, this.uniqueId, sendFileSize, totalSize);
					}
				}
			}
			
			/*
			 * 파일 추가
			 */
			for (int i = 0; i < uploadNames.size() && !cancelled; i++) {
				
				String fileDir = uploadPaths.get(i);
				String fileName = uploadNames.get(i);
				String tagKey = formNames.get(i);
				String contentType = contentTypes.get(i);
				
				InputStream reader = null;
				// Content URI parts take their filename and Content-Type from the DocumentFile;
				// file parts use the queued name and type.
				if (fileDir != null && fileDir.startsWith("content://")
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					
					String key = "" + fileDir + "/" + fileName;

					Context context = MXPApplication.getContext();
					Uri docUri = Uri.parse(Uri.decode(key));
					List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
					for (UriPermission uriper : list) {
						if (key.equals(Uri.decode(uriper.getUri().toString()))){
						    docUri = uriper.getUri();
						}
					}
					
					DocumentFile currentFile = DocumentFile.fromSingleUri(context, docUri);

					writer = new StringBuilder("");	
					writer.append("-------MxpFormBoundary").append("\r\n")
							.append("Content-Disposition: form-data; ")
							.append("name=\"").append(tagKey)
							.append("\"; filename=\"").append(currentFile.getName())
							.append("\"\r\nContent-Type: ").append(currentFile.getType())
							.append("\r\n\r\n");			
						
					request.write(writer.toString().getBytes(UTF8_CHARSET_NAME));
					
					reader = context.getContentResolver().openInputStream(docUri);
				}else{

					writer = new StringBuilder("");	
					writer.append("-------MxpFormBoundary").append("\r\n")
							.append("Content-Disposition: form-data; ")
							.append("name=\"").append(tagKey)
							.append("\"; filename=\"").append(fileName)
							.append("\"\r\nContent-Type: ").append(contentType)
							.append("\r\n\r\n");			
						
					request.write(writer.toString().getBytes(UTF8_CHARSET_NAME));
					
					File currentFile = new File(fileDir, fileName);
					reader = new FileInputStream(currentFile);
				}

				int rawSize = 8192;
				byte[] rb = new byte[rawSize]; 
				
				// Copies in 8 KB chunks and reports after every chunk; the loop ends at end of
				// stream or on cancel.
				int bytesRead = reader.read(rb, 0, rawSize);
				while(bytesRead > 0 && !cancelled){
					
					sendFileSize += bytesRead;
					request.write(rb, 0, bytesRead);
					
					bytesRead = reader.read(rb, 0, rawSize);
					
					
					// 전송되고 있는 메시지 전송
					if (requestListener != null) {
						requestListener.requestSendDataSize(params, this.uniqueId, sendFileSize, totalSize);							
					}
				}

				try {
					reader.close();
				} catch (Exception e) {
					MXPReportHandler.getInstance().report(e);
					LogUtil.log(LOG_TAG, e);
				}
				
				// CRLF ends the part's data before the next delimiter.
				request.write("\r\n".getBytes(UTF8_CHARSET_NAME));

			}
			

			
			
			// Turning a cancel into FileNotFoundException lets doRequest record code 5.
			if(this.cancelled){
				throw new FileNotFoundException();
			}else{
				// 파일을 모두 쓴 후 boundary를 덧붙인다.
				String endLine = "--" + "-----MxpFormBoundary" + "--\r\n"; 
				request.write(endLine.getBytes(UTF8_CHARSET_NAME));
				request.flush();
				
				try{
					request.close();
				} catch (Exception e) {
					MXPReportHandler.getInstance().report(e);
					LogUtil.log(LOG_TAG, e);
				}
					
				return request;
			}

		} catch (FileNotFoundException e) {
			MXPReportHandler.getInstance().report(e);
			// A FileNotFoundException is rethrown fresh; other I/O errors are reported, and the
			// method then returns null instead of throwing.
			throw new FileNotFoundException();
		} catch (IOException ioex) {
			MXPReportHandler.getInstance().report(ioex);
			LogUtil.log(LOG_TAG, ioex);
		}
		
		return null;
	}
	
	/**
	 * Checks the queued files in order and stops at the first bad one: a blank dir or name, a
	 * content URI with no resolver MIME type, or a path that is not an existing regular file. An
	 * empty queue returns true.
	 */
	private boolean validateUploadFiles() {
		boolean result = true;
		for (int i = 0; i < uploadNames.size(); i++) {
			String fileName = uploadNames.get(i);
			String fileDir = uploadPaths.get(i);
			
			if (null == fileDir || "".equals(fileDir) || null == fileName || "".equals(fileName)) {
				result = false;
				LogUtil.log(LOG_TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
				break;
			}
			
			if (fileDir.startsWith("content://") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				
				String key = "" + fileDir + "/" + fileName;

				Context context = MXPApplication.getContext();
				Uri docUri = Uri.parse(Uri.decode(key));
				List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
				for (UriPermission uriper : list) {
					if (key.equals(Uri.decode(uriper.getUri().toString()))){
					    docUri = uriper.getUri();
					}
				}

				// A null type from the resolver is taken to mean the document cannot be reached.
				String contentType_from_uri = MXPApplication.getContext().getContentResolver().getType(docUri);
				if ( (contentType_from_uri == null ) || ("".equals(contentType_from_uri)) ) {
					result = false;
					LogUtil.log(LOG_TAG, "Invalid upload content name (업로드할 다큐먼트가 없습니다)");
					break;
				}else{
					LogUtil.log(LOG_TAG, "content exists : " + docUri.toString());
				}
			}else{
				File file = new File(fileDir, fileName);
				if (!file.exists() || !file.isFile()) {
					result = false;
					LogUtil.log(LOG_TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns everything after "charset=", or null when the input is null, the parameter is
	 * absent, or the text begins with "charset=", since the index must be above 0.
	 */
	private static String extractCharset(String contentTypeString) {
		String charSet = null;
		if (contentTypeString != null) {
			if (contentTypeString.indexOf("charset=") > 0) {
				charSet = contentTypeString.substring(contentTypeString.indexOf("charset=") + 8);
			}
		}
		return charSet;
	}

	/**
	 * Matches only the attachment form with a quoted name, so 'attachment; filename="r.pdf"' gives
	 * "r.pdf". An inline disposition or an unquoted name gives null.
	 */
	private static String extractFileName(String fileDisposition) {
		String filename = null;
		try {
			String regex = "attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"";
			Matcher matcher = Pattern.compile(regex).matcher(fileDisposition);
			if (matcher.find()) {
				filename = matcher.group(1);
				return filename;
			}
		} catch (IllegalStateException e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		}
		return filename;
	}
	
	static final HostnameVerifier ALLOW_ALL_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	private void applyTrustManagers(HttpsURLConnection connection) {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			connection.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			MXPReportHandler.getInstance().report(e);
			LogUtil.log(LOG_TAG, e);
		}
	}
	
	/**
	 * Builds a client whose connect and socket timeouts come from timeoutMillis, with https
	 * registered on 443 and http on 80. SingleClientConnManager serves one connection at a time
	 * and is shut down by doRequest after each completed request.
	 */
	public DefaultHttpClient createHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustManagers, null);
        CompatSSLSocketFactory psf = new CompatSSLSocketFactory(sc);
        psf.setHostnameVerifier(CompatSSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        Scheme httpsScheme = new Scheme("https", psf, 443);
        schemeRegistry.register(httpsScheme);
				
        Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
        schemeRegistry.register(httpScheme);
              
        SingleClientConnManager manager = new SingleClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(manager, params);
        return client;
	}
}

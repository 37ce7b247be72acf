/*
 * Runs one HTTP exchange at a time through OkHttp. Callers first set the method, a full URL or
 * domain, port and URI, headers, body, upload parts or a download target on the instance. They
 * then call requestAsynchronous2, or requestSynchronous, which waits on it. The instance is its
 * own OkHttp Callback, so onResponse and onFailure fill the shared responseData map with status,
 * headers, body or a numeric responseCode and pass it to the stored RequestCallback. Uploads are
 * sent as a multipart form that reports send progress, downloads are streamed to a file or content
 * URI with receive progress, and cookies are read from and saved to SessionManager by URL.
 */
package com.wellevel.mxp.module.comm.http;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.wellevel.mxp.module.comm.callback.RequestCallbacks;
import com.solvador.MXPApplication;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request settings persist in fields between the setters and the send, so one instance is
 * configured before each request. At each send only responseData is cleared; headers, body and
 * upload lists carry over to the next request on the same instance.
 */
public class MOkHttpManager implements HttpRequest2, Callback {

    private static final String TAG = "MOkHttpManager";

    /**
     * Package-visible so RequestProgressListener can report send progress through it; replaced at
     * each send.
     */
    RequestCallbacks.RequestCallback requestListener = null;

    private OkHttpClient httpClient = null;

    /**
     * The most recently enqueued call, kept so cancel can abort it.
     */
    private Call call;

    //request를 위한 변수들
    private String requestMethod;
    private int timeoutMillis;
    private String pendingMessage;
    /**
     * A non-empty full URL takes precedence over domain, port and URI when the request URL is
     * assembled.
     */
    private String requestUrl = null;
    private String requestUri = null;
    /**
     * Sent as raw bytes with no content type, and only when there is no upload data.
     */
    private String bodyData = null;
    private String requestDomain = null;
    private String requestPort = null;
    private int retryCount;
    /**
     * Caller headers, applied before the Cookie header from SessionManager.
     */
    private HashMap<String, String> requestHeaders = null;
    private CallBackManager callBackManager;

    //upload를 위한 변수들
    int requestId = -1;
    /**
     * The four upload lists are parallel: index i of each describes one file part, and
     * executeUpload reads all four at the same index up to the size of uploadFileNames.
     */
    private ArrayList<String> uploadPaths = null;
    private ArrayList<String> uploadFileNames = null;
    private ArrayList<String> uploadKeys = null;
    private ArrayList<String> uploadMimeTypes = null;
    /**
     * Plain form fields, each a key/value pair, sent before the file parts.
     */
    private List<RequestCallbacks> uploadValues = null;

    //response를 위한 변수들
    HashMap<String, Object> responseData = null;

    //download를 위한 변수들
    private String downloadDir = null;
    /**
     * Together with downloadDir this marks a download (see isDownload2), and an empty name means
     * the server's Content-Disposition name is used. Both are reset to null after each download,
     * so a target must be set again for every download.
     */
    private String downloadFileName = null;

    //request 취소를 위한 변수
    private boolean cancelled = false;

    /**
     * Constructor
     */
    public MOkHttpManager() {
        // Lists start empty, so hasUploadData is false until a setter adds to them.
        this.httpClient = new OkHttpClient();
        this.uploadPaths = new ArrayList<String>();
        this.uploadFileNames = new ArrayList<String>();
        this.uploadKeys = new ArrayList<String>();
        this.uploadMimeTypes = new ArrayList<String>();
        this.uploadValues = new ArrayList<RequestCallbacks>();
        this.requestHeaders = new HashMap<String, String>();
        this.responseData = new HashMap<>();
    }

    /**
     * content-disposition을 이용하여 파일 이름을 가져온다.
     */
    private static String extractFileName(String contentDisposition) {
        String resultFileName = null;

        try {
            // Only a quoted name after "attachment;" matches: attachment; filename="a.pdf" gives
            // a.pdf, while an unquoted or inline value gives null.
            String regex = "attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                resultFileName = matcher.group(1);
            }
        } catch (IllegalStateException e) {
            MXPReportHandler.getInstance().report(e);
        }
        return resultFileName;
    }

    /**
     * 서버가 전달한 파일명에서 경로 부분을 제외한 파일명만 얻는다.
     */
    private static String toLocalFileName(String name) {
        // getName keeps the text after the last separator, so "dir/sub/x.txt" gives "x.txt".
        String baseName = new File(name).getName();
        String decodedName = Uri.decode(baseName);
        // Rejected when nothing remains, when percent-decoding reveals a slash (for example
        // "a%2Fb"), or when the name decodes to "." or "..". Null makes the caller keep its
        // fallback name, and the undecoded base name is what gets returned.
        if ("".equals(baseName) || decodedName.contains("/")
                || ".".equals(decodedName) || "..".equals(decodedName)) {
            return null;
        }
        return baseName;
    }

    /**
     * Maps the IO failure to a responseCode, removes any partial download and reports
     * requestFailed with the shared map.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        LogUtil.log(TAG, "Callback().onFailure() : ");
        LogUtil.log(TAG, e);
        e.printStackTrace();

        // SocketTimeoutException is an InterruptedIOException, not a SocketException, so it skips
        // this branch and reaches the timeout code 2 below.
        if (e instanceof SocketException) {
            //Socket 오류
            this.responseData.put("responseCode", 4);
        } else if (e instanceof FileNotFoundException) {
            //File 오류
            if (this.cancelled) {
                this.responseData.put("responseCode", 5); //request가 cancel되었을 경우에는 오류코드를 5로 고정한다.
            } else {
                this.responseData.put("responseCode", 1);
            }
        } else if (e instanceof SocketTimeoutException) {
            //TimeOut 오류
            this.responseData.put("responseCode", 2);
        } else if (e instanceof ConnectTimeoutException) {
            this.responseData.put("responseCode", 2);
        } else {
            //그외 오류
            this.responseData.put("responseCode", 3);
        }

        // Cleared so the next request on this instance starts uncancelled.
        this.cancelled = false;
        if (isDownload2()) {
            LogUtil.log(TAG, "Callback().onFailure() : " + "isDownload() is true");
            // Removes the partly written file and drops the target, so a later request is not
            // treated as a download unless a target is set again.
            deleteFile(this.downloadDir + "/" + this.downloadFileName);
            this.downloadDir = null;
            this.downloadFileName = null;
        }
        // There is no null check here, so requestAsynchronous2 must have set the listener before
        // any failure arrives.
        this.requestListener.requestFailed(this.responseData); //오류 처리 함수 실행
    }

    /**
     * Runs on an OkHttp dispatcher thread. It records headers and status, saves Set-Cookie, then
     * either streams a download or reads the text body, and finally reports requestSuccessed.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {

        LogUtil.log(TAG, "Callback().onResponse() : status=" + response.code());

        //3.2. response의 header와 status code를 responseData 맵에 추가한다.
        this.responseData.put("header", parseResponseHeaders(response));
        // This is the HTTP code, so 4xx and 5xx replies still arrive through requestSuccessed, not
        // requestFailed.
        this.responseData.put("status", response.code());

        // parseResponseHeaders keeps one value per lowercased name, so when a response sets
        // several cookies only the last Set-Cookie line reaches SessionManager.
        String cookies = ((HashMap<String, String>) this.responseData.get("header")).get("set-cookie");
        LogUtil.log(TAG, "Callback().onResponse() : cookieValue=" + (cookies != null ? "<masked>" : null));

        if (cookies != null) {
            ArrayList<String> setCookies = new ArrayList<String>();
            setCookies.add(cookies);
            LogUtil.log(TAG, "Callback().onResponse() : response.request().url().toString()=" + response.request().url().toString());
            // Keyed by the URL of the final request, which after a redirect can differ from the
            // one built in buildRequest.
            SessionManager.setCookies(response.request().url().toString(), setCookies);
        }

        //3.3. download인 경우에는 inputStream을 받아와서 직접 파일을 생성하여 output에 담은 후 resultBody에 파일명을 담는다.
        if (isDownload2()) {// 파일 다운로드 처리
            LogUtil.log(TAG, "Callback().onResponse() : " + "isDownload()");
            InputStream is = null; //다운로드 파일을 가져오기 위한 IO Stream
            OutputStream output = null;

            try {
                is = response.body().byteStream();

                // header 정보에 있는 다운로드의 파일명을 가지고 온다...
                String filename = "unknown";

                // toMultimap keys are lower case in OkHttp, but the map compares names without
                // case, so this lookup finds the header.
                if (response.headers().toMultimap().containsKey("Content-Disposition")) {
                    // For example, attachment; filename="../r.csv" ends up as r.csv. If no usable
                    // name survives, the default "unknown" is kept.
                    String fileNameOnServer = response.header("Content-Disposition");
                    String extractedFileName = extractFileName(fileNameOnServer);
                    if (extractedFileName != null) {
                        extractedFileName = toLocalFileName(extractedFileName);
                    }
                    if (!("".equals(extractedFileName)) && (extractedFileName != null)) {
                        filename = extractedFileName;
                    }
                }

                LogUtil.log(TAG, "Callback().onResponse() : " + "fileName=" + filename);

                // Reports the server's name even when a local file name was given.
                this.responseData.put("targetFileName", filename);

                //로컬 파일명이 지정되지 않았으면 응답 결과 파일명을 사용한다.
                if (this.downloadFileName.equals("")) {
                    this.downloadFileName = filename;
                }
                String savePath = this.downloadDir + "/" + this.downloadFileName;

                // Paths starting with "content" are written through the ContentResolver as URIs;
                // getPersistedUriPermissions needs API 19 (KITKAT).
                if (savePath.startsWith("content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Context context = MXPApplication.getContext();
                    Uri targetUri = Uri.parse(Uri.decode(savePath));

                    List<UriPermission> permissionList;
                    permissionList = context.getContentResolver().getPersistedUriPermissions();
                    // When the decoded text of a persisted grant equals the path, that grant's own
                    // Uri replaces the reparsed one, so the write goes to the URI the permission
                    // was granted on.
                    for (UriPermission uriPermission : permissionList) {
                        String permissionUri = Uri.decode(uriPermission.getUri().toString());
                        if (savePath.equals(permissionUri)) {
                            targetUri = uriPermission.getUri();
                        }
                    }
                    output = MXPApplication.getContext().getContentResolver().openOutputStream(targetUri);
                } else {
                    output = new FileOutputStream(savePath); // 저장할 File path
                }

                // contentLength is -1 when the server sends no length, and the listener then
                // receives -1 as the total.
                long totalSize = response.body().contentLength();
                long totalRead = 0;

                byte[] buffers = new byte[8192]; // 8kb 씩 읽음
                int length = -1;
                LogUtil.log(TAG, "Callback().onResponse() : bCommCancel=" + cancelled);

                // read runs before the flag is tested, so after cancel one more chunk of up to 8
                // KB may be read but is not written.
                while (((length = is.read(buffers)) != -1) && !cancelled) {
                    totalRead += length;
                    output.write(buffers, 0, length);
                    output.flush();
                    //Observer에게 수신 data size를 전달한다.
                    this.requestListener.requestReceiveDataSize(this.responseData,
                            this.requestId,
                            Integer.parseInt("" + totalRead),
                            Integer.parseInt("" + totalSize));
                }

                // A cancelled download gets responseCode 6 and no body, yet it still goes to
                // requestSuccessed below.
                if (this.cancelled) {
                    this.responseData.put("responseCode", 6);
                    deleteFile(savePath);
                } else {
                    this.responseData.put("body", savePath); // 다운로드된 파일 경로, file명을 반환한다.
                }
                //다운로드 정보를 초기화한다.
                this.downloadDir = null;
                this.downloadFileName = null;
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
                return;
            } finally {
                // Reset in finally so the flag affects only this download.
                this.cancelled = false;
                if (is != null) {
                    is.close();
                }
                if (output != null) {
                    output.close();
                }
            }
        } else {// Text 응답 처리
            LogUtil.log(TAG, "Callback().onResponse() : " + "Not " + "isDownload()");
            // string() reads the whole body into memory and decodes it with the Content-Type
            // charset, or UTF-8 when none is given.
            String responseBody = response.body().string();
            Log.i("OK_HTTP", "responseBody : " + responseBody);
            this.responseData.put("body", responseBody);
        }

        // Checked here, unlike in onFailure and the download progress call above.
        if (this.requestListener != null) {
            this.requestListener.requestSuccessed(this.responseData);
        }
    }

    @Override
    public void setCallbackManager(CallBackManager callBackManager) {
        this.callBackManager = callBackManager;
    }


    /**
     * Request 전달을 위해 사용되는 함수로 request의 각종 data들을 설정한다.
     */
    @Override
    public void setRequestHost(String requestDomain, String requestPort) {
        this.requestDomain = requestDomain;
        this.requestPort = requestPort;
    }

    @Override
    public void setRequestMethod(String method) {
        this.requestMethod = method;
    }

    @Override
    public void setRequestHeader(String key, String value) {
        this.requestHeaders.put(key, value);
    }

    @Override
    public void setRequestHeaders(JSONObject headerObj) {
        Iterator<?> headerKeys = headerObj.keys();

        while (headerKeys.hasNext()) {
            try {
                String key = (String) headerKeys.next();
                String value = headerObj.get(key).toString();
                setRequestHeader(key, value);
            } catch (JSONException e) {
                MXPReportHandler.getInstance().report(e);
            }
        }
    }

    @Override
    public void setRequestURL(String url) {
        this.requestUrl = url;
    }

    @Override
    public void setRequestURI(String uri) {
        this.requestUri = uri;
    }

    @Override
    public final void setBodyData(String body) {
        this.bodyData = body;
    }

    @Override
    public void setDefaultTimeOutSeconds(int timeOutSeconds) {
        // newBuilder shares the existing client's connection pool and dispatcher and changes only
        // the connect timeout. A negative value is clamped to 0, which OkHttp treats as no
        // timeout.
        this.httpClient = this.httpClient.newBuilder()
                .connectTimeout(Math.max(timeOutSeconds, 0), TimeUnit.SECONDS)
                .build();
    }

    @Override
    public final void setDownloadPath(String downloadPath, String downloadFileName) {
        // Keeps the requestId set earlier.
        setDownloadTarget(this.requestId, downloadPath, downloadFileName);
    }

    @Override
    public final void setDownloadTarget(int requestId, String downloadPath, String downloadFileName) {
        this.requestId = requestId;
        this.downloadDir = downloadPath;
        this.downloadFileName = downloadFileName;
    }

    @Override
    public void setUploadFile(String uploadPath, String uploadFileName, String uploadKey) {
        // Passes a null MIME type so the type is looked up from the file name.
        setUploadFile(this.requestId, uploadPath, uploadFileName, uploadKey, null);
    }

    @Override
    public void setUploadFile(String uploadPath, String uploadFileName, String uploadKey, String uploadMimeType) {
        setUploadFile(this.requestId, uploadPath, uploadFileName, uploadKey, uploadMimeType);
    }

    @Override
    public void setUploadFile(int requestId, String uploadPath, String uploadFileName, String uploadKey, String uploadMimeType) {
        // For example, path /sdcard with name a.png looks up the type of /sdcard/a.png; an unknown
        // type falls back to application/octet-stream.
        if (uploadMimeType == null || "".equals(uploadMimeType)) {
            uploadMimeType = FileUtils.getMimeType(uploadPath + File.separator + uploadFileName);
            if (uploadMimeType == null) {
                uploadMimeType = "application/octet-stream";
            }
        }
        // Appends one entry to each of the four parallel lists, keeping them the same length.
        this.requestId = requestId;
        this.uploadPaths.add(uploadPath);
        this.uploadFileNames.add(uploadFileName);
        this.uploadKeys.add(uploadKey);
        this.uploadMimeTypes.add(uploadMimeType);
    }

    @Override
    public void setUploadFiles(ArrayList<String> uploadPaths, ArrayList<String> uploadFileNames, ArrayList<String> uploadKeys, ArrayList<String> uploadMimeTypes) {
        setUploadFiles(this.requestId, uploadPaths, uploadFileNames, uploadKeys, uploadMimeTypes);
    }

    @Override
    public void setUploadFiles(int requestId, ArrayList<String> uploadPaths, ArrayList<String> uploadFileNames, ArrayList<String> uploadKeys, ArrayList<String> uploadMimeTypes) {
        // Stores the caller's list objects themselves. Their lengths must match, because
        // executeUpload indexes all four by the size of uploadFileNames.
        this.requestId = requestId;
        this.uploadPaths = uploadPaths;
        this.uploadFileNames = uploadFileNames;
        this.uploadKeys = uploadKeys;
        this.uploadMimeTypes = uploadMimeTypes;
    }

    @Override
    public void setUploadValue(String uploadKey, String uploadValue) {
        // RequestCallbacks here serves as a key/value pair for one form field.
        this.uploadValues.add(new RequestCallbacks(uploadKey, uploadValue));
    }

    @Override
    public final void cancel() {
        // The flag is set first so the loops in executeUpload and onResponse see it. call.cancel
        // makes a pending call end in onFailure.
        this.cancelled = true;

        if (this.call != null) {
            this.call.cancel();
        }
    }

    /**
     * request 수행을 위한 각종 값들을 설정한다.
     */

    /**
     * Request 들어온 method에 맞게 설정한다.
     */
    private Request.Builder applyMethod(Request.Builder requestBuilder, RequestBody requestBody) {
        // OkHttp requires a body for POST and PUT, so an empty one is supplied when none is set.
        // GET takes no body, and DELETE passes the body as given, null included.
        Request.Builder builder = requestBuilder;
        LogUtil.log(TAG, "setMethod() : this.method=" + this.requestMethod);

        if ("GET".equalsIgnoreCase(this.requestMethod)) {//GET
            builder = builder.get();
        } else if ("POST".equalsIgnoreCase(this.requestMethod)) {//POST
            builder = builder.post(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
        } else if ("PUT".equalsIgnoreCase(this.requestMethod)) {//PUT
            builder = builder.put(requestBody != null ? requestBody : RequestBody.create(null, new byte[0]));
        } else if ("DELETE".equalsIgnoreCase(this.requestMethod)) {//DELETE
            builder = builder.delete(requestBody);
        } else {//METHOD가 지정되지 않으면 오류 처리를 한다.
            builder = builder.method("", null);
        }

        return builder;
    }

    /**
     * request 로 들어온 header를 설정한다.
     */
    private Request.Builder addRequestHeaders(Request.Builder requestBuilder) {
        Request.Builder builder = requestBuilder;
        // addHeader appends, so a name set twice gets two values instead of being replaced.
        for (Map.Entry<String, String> headerEntry : this.requestHeaders.entrySet()) {
            builder = builder.addHeader(headerEntry.getKey(), headerEntry.getValue());
            LogUtil.log(TAG, "setHeader() : headerEntry.getKey()=" + headerEntry.getKey() +
                    ", headerEntry.getValue()=" + headerEntry.getValue());
        }

        return builder;
    }

    /**
     * request에 설정된 data를 기반으로 request에 사용할 요청 url을 얻는다.
     *
     * @return the url
     */
    private String getUrl2() {
        LogUtil.log(TAG, "getUrl() : this.requestUrl=" + this.requestUrl +
                ", this.requestDomain=" + this.requestDomain +
                ", this.requestPort=" + this.requestPort + ", ");
        String url = null;
        // A non-empty full URL wins; otherwise the domain, an optional ":port" and the URI are
        // joined as in buildRequest.
        if (this.requestUrl != null && !"".equals(this.requestUrl)) {
            url = this.requestUrl;
        } else if (this.requestPort != null && !"".equals(this.requestPort)) {
            url = this.requestDomain + ":" + this.requestPort + this.requestUri;
        } else {
            url = this.requestDomain + this.requestUri;
        }

        return url;
    }

    /**
     * url에 대한 cookie header를 추가함.
     */
    private static Request.Builder addCookieHeader(Request.Builder requestBuilder, String url) {
        LogUtil.log(TAG, "addHeader() : url=" + url);

        // Adds the stored cookie string for this URL only when SessionManager has one.
        String strCookie = SessionManager.getCookie(url);
        if (strCookie != null) {
            LogUtil.log(TAG, "addHeader() : strCookie=<masked>");
            requestBuilder.addHeader("Cookie", strCookie);
        }

        return requestBuilder;
    }

    private static HashMap<String, String> parseResponseHeaders(Response response) {
        HashMap<String, String> responseHeaders = new HashMap<>();

        // OkHttp lowercases the names in toMultimap.
        Map<String, List<String>> multimap = response.headers().toMultimap();
        for (Map.Entry<String, List<String>> entryMap : multimap.entrySet()) {
            List<String> headerValues = (List<String>) entryMap.getValue();
            for (String value : headerValues) {
                if (entryMap.getKey() != null && value != null) {
                    LogUtil.log(TAG, "parseResponseHeader() : entryMap.getKey()=" + entryMap.getKey() +
                            ", value=" + value);
                    // A later value overwrites an earlier one, so a repeated header keeps only its
                    // last value.
                    responseHeaders.put(entryMap.getKey(), value);
                }

            }
        }
        return responseHeaders;
    }

    /**
     * 업로드될 data가 있는지 확인한다.
     *
     * @return boolean
     */
    private boolean hasUploadData() {
        // True when every file list has an entry or any form value is set. The request is then
        // sent as multipart, and bodyData is ignored.
        return (this.uploadPaths.size() > 0 && this.uploadFileNames.size() > 0 && this.uploadKeys.size() > 0 && this.uploadMimeTypes.size() > 0)
                || this.uploadValues.size() > 0;
    }

    /**
     * 다운로드 요청인지 확인한다.
     *
     * @return boolean
     */
    private boolean isDownload2() {
        // A non-blank directory and a non-null, possibly empty name make the response a download.
        if (this.downloadDir != null && !this.downloadDir.trim().equals("") && this.downloadFileName != null) {
            return true;
        }
        return false;
    }

    private static void deleteFile(String fileFullPath) {
        File file = new File(fileFullPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Applies the method, then the caller's headers, then the URL, then the Cookie header for that
     * URL, and builds the request.
     */
    private Request buildRequest(Request.Builder requestBuilder, RequestBody requestBody) {

        // method 설정
        requestBuilder = applyMethod(requestBuilder, requestBody);

        // header 설정
        requestBuilder = addRequestHeaders(requestBuilder);

        // url 설정
        LogUtil.log(TAG, "getUrl() : this.requestUrl=" + this.requestUrl +
                ", this.requestDomain=" + this.requestDomain +
                ", this.requestPort=" + this.requestPort + ", ");
        String url = null;
        if (this.requestUrl != null && !"".equals(this.requestUrl)) {
            url = this.requestUrl;
        } else if (this.requestPort != null && !"".equals(this.requestPort)) {
            url = this.requestDomain + ":" + this.requestPort + this.requestUri;
        } else {
            url = this.requestDomain + this.requestUri;
        }

        // OkHttp's url() accepts only http or https URLs and throws IllegalArgumentException for
        // anything it cannot parse, so the domain or URL must include the scheme.
        requestBuilder = requestBuilder.url(url);
        // cookie header 설정
        LogUtil.log(TAG, "addHeader() : url=" + url);

        String strCookie = SessionManager.getCookie(url);
        if (strCookie != null) {
            LogUtil.log(TAG, "addHeader() : strCookie=<masked>");
            // Added after the caller's headers, so a Cookie header set by the caller is sent
            // alongside this one.
            requestBuilder.addHeader("Cookie", strCookie);
        }

        return requestBuilder.build();
    }

    private void executeUpload() throws UnsupportedEncodingException, FileNotFoundException {
        // The fixed boundary separates all parts of every upload from this class.
        String boundary = "-------MxpFormBoundary";
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM);

        // form data 부분 추가
        for (RequestCallbacks uploadValue : this.uploadValues) {
            if (!this.cancelled) {
                LogUtil.log(TAG, "uploadValue.getKey()=" + uploadValue.getKey() + ", uploadValue.getValue()=" + uploadValue.getValue());
                // Each form value is sent as given.
                multipartBodyBuilder.addFormDataPart(uploadValue.getKey(), uploadValue.getValue());
            }
        }

        // 업로드할 file 부분 추가
        int uploadedFileCount = this.uploadFileNames.size();
        // Reads the other three lists at the same index as uploadFileNames.
        for (int i = 0; i < uploadedFileCount && !this.cancelled; i++) {
            String strUploadFilePath = this.uploadPaths.get(i);
            String strUploadFileName = this.uploadFileNames.get(i);
            String strUploadFileKey = this.uploadKeys.get(i);
            String strUploadMimeType = this.uploadMimeTypes.get(i);

            File uploadFile = new File(strUploadFilePath, strUploadFileName);
            // A missing file stops the whole upload before anything is sent; requestAsynchronous2
            // turns this into responseCode 1.
            if (!uploadFile.exists()) {
                Log.i("OK_HTTP", "uploadFile is not exist : " + uploadFile.getAbsolutePath());
                throw new FileNotFoundException();
            }

            LogUtil.log(TAG, "uploadFile.length()=" + uploadFile.length() +
                    ", uploadFile.getTotalSpace()=" + uploadFile.getTotalSpace() +
                    ", uploadFile.getUsableSpace()=" + uploadFile.getUsableSpace());
            LogUtil.log(TAG, "strUploadFileKey=" + strUploadFileKey +
                    ", strUploadFileName=" + strUploadFileName +
                    ", strUploadMimeType=" + strUploadMimeType);

            multipartBodyBuilder.addFormDataPart(
                    strUploadFileKey,
                    strUploadFileName,
                    RequestBody.create(MediaType.parse(strUploadMimeType), uploadFile));
        }
        Request.Builder rb = new Request.Builder();

        MultipartBody multipartBody = multipartBodyBuilder.build();
        //Request body 사용 시작
        RequestProgressListener progressListener = new RequestProgressListener(this);
        // The wrapper passes bytes written to RequestProgressListener, which forwards them to the
        // listener's requestSendDataSize.
        RequestBodyWrapper countingBody = new RequestBodyWrapper(multipartBody, progressListener);
        //Request body 사용 끝

        Request request = buildRequest(rb, countingBody);

        // 요청 전송
        call = this.httpClient.newCall(request);
        // The result comes back through this instance's onResponse or onFailure.
        call.enqueue(this);
    }

    @Override
    public final void requestAsynchronous2(RequestCallbacks.RequestCallback requestListener) {

        //data 변수 재사용을 위한 초기화 처리
        if (this.responseData != null) {
            // Cleared in place, so a map handed to an earlier listener is emptied as well.
            this.responseData.clear();
        }

        this.requestListener = requestListener;
        // Put into the map so listeners can reach the CallBackManager set through
        // setCallbackManager.
        this.responseData.put("callBackManager", this.callBackManager);

        // Request 정보를 얻는다.

        //1. upload파일이 있는 경우 파일을 첨부한다.
        if (hasUploadData()) {// upload put data
            try {
                executeUpload();
            } catch (UnsupportedEncodingException e) {
                // Code 10 marks an encoding failure. Code 1 marks a missing upload file, the same
                // code onFailure uses for file errors.
                this.responseData.put("responseCode", 10);
                this.requestListener.requestFailed(this.responseData);
            } catch (FileNotFoundException e) {
                this.responseData.put("responseCode", 1);
                this.requestListener.requestFailed(this.responseData);
            }
        } else {//upload 파일이 없는 경우
            //2. Request와 각종 설정한 data들을 담는다.
            Request.Builder rb = new Request.Builder();

            LogUtil.log(TAG, "requestAsynchronous() : this.bodyData=" + this.bodyData);
            RequestBody body = null;
            if (this.bodyData != null) {
                // getBytes uses the platform default charset, which is UTF-8 on Android. The null
                // media type adds no Content-Type unless the caller set one as a header.
                body = RequestBody.create(null, this.bodyData.getBytes());
            }
            Request request = buildRequest(rb, body);

            //3. 요청 전송
            call = this.httpClient.newCall(request);
            call.enqueue(this);
        }
    }

    /**
     * Sends the request as requestAsynchronous2 does and waits until it completes. The map holds
     * the status and body, or the responseCode of the failure.
     */
    @Override
    public HashMap<String, Object> requestSynchronous() {
        // The latch is released by either result callback, so requestSynchronous returns after
        // success or failure. Progress callbacks are ignored because this listener replaces any
        // earlier one.
        final CountDownLatch completed = new CountDownLatch(1);
        requestAsynchronous2(new RequestCallbacks.RequestCallback() {
            @Override
            public void requestSuccessed(HashMap<?, ?> data) {
                completed.countDown();
            }

            @Override
            public void requestFailed(HashMap<?, ?> data) {
                completed.countDown();
            }

            @Override
            public void requestSendDataSize(HashMap<?, ?> data, int current, int total, int type) {
            }

            @Override
            public void requestReceiveDataSize(HashMap<?, ?> data, int current, int total, int type) {
            }
        });
        try {
            // Returns at once if executeUpload already failed before the send. If the thread is
            // interrupted, the flag is restored and the map is returned as it stands.
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Returns the shared map itself, which the next request on this instance clears.
        return this.responseData;
    }
}

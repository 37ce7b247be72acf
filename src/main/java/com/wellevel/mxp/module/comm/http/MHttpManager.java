/*
 * Builds and sends one HTTP request at a time through OkHttp from settings stored by the setters,
 * then reports results to a RequestInfo.RequestListener through a shared result map.
 * requestAsynchronous clears resultMap and chooses between two paths: a multipart upload when
 * files or form values were set, otherwise a plain request carrying the string body. Either way,
 * getRequest adds the URL, the stored headers and any saved session cookie, and the call is
 * enqueued with this object as its Callback. onResponse stores headers, status and any Set-Cookie,
 * then either streams the body to a download path or keeps it as a string, while onFailure turns
 * the exception into a responseCode. Setters must run before requestAsynchronous, and
 * requestCommCancel sets a flag that the download loop and the upload builder check.
 */
package com.wellevel.mxp.module.comm.http;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import com.wellevel.mxp.module.barcode.bridge.JsonKeys;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.session.SessionManager;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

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
 * <ul>
 * <li>유니버셜 I/F 연동, http/https 프로토콜 기반의  서버 통신 담당 </li>
 * <li>File upload/download 포함  </li>
 * </ul>
 */
public class MHttpManager implements HttpRequest, Callback {
    private static final String TAG = "MHttpManager";

    /**
     * Accepts every host name by returning true; the constructor installs it only when
     * MxpBaseProperties.verifyHostName is false, otherwise OkHttp's default verification applies.
     */
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return true;
        }
    };

    /**
     * Fixed multipart boundary given to MultipartBody.Builder in requestUpload, so every upload
     * body uses this separator instead of a generated one.
     */
    private final String BOUNDARY = "-------MxpFormBoundary";

    /**
     * Chunk size for reading the download stream; progress is reported once per chunk, so a
     * 4096-byte body gives four callbacks when every read fills the buffer, and more when reads
     * return less.
     */
    private final int BUFFER_SIZE = 1024;

    private String method;

    /**
     * Listener of the current request; set at the start of requestAsynchronous and called from
     * OkHttp's callback thread in onResponse and onFailure.
     */
    private RequestInfo.RequestListener httpCallBack = null;
    /**
     * Placed in resultMap under "callBackManager" at the start of each request.
     */
    private CallBackManager callbackManager;
    /**
     * Last enqueued call, kept so requestCommCancel can cancel it.
     */
    private Call okHttpCall;
    /**
     * Replaced by setDefaultTimeOutSeconds; newBuilder carries over the hostname verifier chosen
     * in the constructor.
     */
    OkHttpClient client = null;
    /**
     * When non-empty, requestUrl wins over requestDomain, requestPort and requestUri in getUrl.
     */
    private String requestUrl = null;
    private String requestUri = null;
    private String bodyData = null;
    /**
     * Seconds; the constructor does not apply this value, so the client keeps OkHttp's own
     * timeouts until setDefaultTimeOutSeconds runs.
     */
    private int timeoutSec = 10;
    private String requestDomain = null;
    private String requestPort = null;

    /**
     * Request headers by name; calling setRequestHeader again with the same key replaces the
     * earlier value.
     */
    private HashMap<String, String> headers = null;

    /**
     * Identifier passed back in progress callbacks; -1 until a setter taking uniqueId sets it, and
     * the overloads without it reuse the current value.
     */
    private int uniqueId = -1;

    // 다운로드 시 사용하는 저장소 파일 경로
    private String strDownloadFilePath = null;
    // 다운로드 시 사용하는 저장소 파일 이름
    private String strDownloadFileName = null;

    // 업로드 시 사용하는 앱의 데이터 영역, 파일 경로
    private ArrayList<String> filePathList = new ArrayList<String>();
    // 업로드 시 사용하는 파일 이름
    private ArrayList<String> fileNameList = new ArrayList<String>();
    // 업로드 시 사용하는 파일의 key
    private ArrayList<String> fileKeyList = new ArrayList<String>();
    // 업로드 시 사용하는 파일의 MIME type
    private ArrayList<String> mimeTypeList = new ArrayList<String>();

    /**
     * Plain form fields sent as multipart parts before any files; a non-empty list alone makes
     * isUpload true.
     */
    private List<JsonKeys> uploadValues = new ArrayList<JsonKeys>();

    // Http 통신의 응답 결과값을 저장하는 Map
    HashMap<String, Object> resultMap = new HashMap<String, Object>();

    // 통신 취소 유무
    public boolean bCommCancel = false;

    private CallBackManager mCbManager = null;

    /**
     * 생성자
     */
    public MHttpManager() {
        if (!MxpBaseProperties.verifyHostName) {
            client = new OkHttpClient().newBuilder()
                    .hostnameVerifier(DO_NOT_VERIFY)
                    .build();
        } else {
            client = new OkHttpClient();
        }
        this.headers = new HashMap<String, String>();
    }

    /**
     * Pulls the quoted name from a header such as attachment; filename="a.pdf", giving a.pdf; an
     * unquoted filename, or a header without the word attachment, finds no match and yields null.
     */
    private String parseContentDisposition(String contentDisposition) {


        try {
            Pattern regex = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
            Matcher regexMatcher = regex.matcher(contentDisposition);
            if (regexMatcher.find()) {
                return regexMatcher.group(1);
            }
        } catch (IllegalStateException ex) {
            MXPReportHandler.getInstance().reportThrowable(ex);
        }

        return null;
    }

    /**
     * Keeps only the last path segment of a server-supplied name and returns null when its
     * percent-decoded form contains a slash or is . or ..; for example ../x.txt becomes x.txt,
     * while a%2F..%2Fb decodes to a/../b and is rejected. The undecoded base name is returned, so
     * percent escapes stay in the saved name.
     */
    private String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        String baseName = new File(name).getName();
        String decoded = Uri.decode(baseName);
        if (decoded.contains("/") || ".".equals(decoded) || "..".equals(decoded)) {
            return null;
        }
        return baseName;
    }

    /**
     * Maps the exception to responseCode as follows: SocketException gives 4, either timeout
     * exception gives 2, FileNotFoundException gives 5 when cancelled and 1 otherwise, and
     * anything else gives 3. It then resets the cancel flag, removes a partial download and calls
     * requestFailed. onResponse also routes its own read and write errors here.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        LogUtil.log(TAG, "Callback().onFailure() : ");
        // Exception 에 따라 에러코드 정의
        LogUtil.log(TAG, e);
        e.printStackTrace();

        if (e instanceof SocketException) {
            resultMap.put("responseCode", 4);
        } else if (e instanceof FileNotFoundException) {
            if (this.bCommCancel == true) {
                resultMap.put("responseCode", 5);
            } else {
                resultMap.put("responseCode", 1);
            }
        } else if (e instanceof SocketTimeoutException) {
            resultMap.put("responseCode", 2);
        } else if (e instanceof ConnectTimeoutException) {
            resultMap.put("responseCode", 2);
        } else {
            resultMap.put("responseCode", 3);
        }

        // Cleared before reporting so the next request on this object starts uncancelled.
        this.bCommCancel = false;

        // Request 실패 시 업데이트 된 데이터를 삭제..
        if (isDownload()) {
            LogUtil.log(TAG, "Callback().onFailure() : isDownload() is true");
            // Builds the path the same way onResponse does, inserting a slash only when the
            // directory does not already end with one.
            deleteFile(strDownloadFilePath + (strDownloadFilePath.endsWith(
                    "/") ? "" : "/")
                    + strDownloadFileName);
        }
        httpCallBack.requestFailed(resultMap);
    }

    /**
     * Runs for every HTTP status that arrives, error codes included, so status and responseCode
     * both hold the raw code, such as 404, and the listener receives it through requestSuccessed.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        LogUtil.log(TAG, "Callback().onResponse() : status=" + response.code());

        // Response Header 정보를 구하여 resultMap에 담는다.
        HashMap<String, String> headerInfo = parseResponseHeader(response);
        resultMap.put("header", headerInfo);
        resultMap.put("status", response.code());
        resultMap.put("responseCode", response.code());

        InputStream is = null;
        OutputStream os = null;

        // parseResponseHeader keeps one value per name, so when the server sends several
        // Set-Cookie headers only the last listed one is stored for this URL.
        String strCookieValue = headerInfo.get("set-cookie");
        LogUtil.log(TAG, "Callback().onResponse() : hasCookie=" + (strCookieValue != null));
        if (strCookieValue != null) {
            ArrayList<String> cookieValue = new ArrayList<String>();
            cookieValue.add(strCookieValue);
            LogUtil.log(TAG, "Callback().onResponse() : response.request().url().toString()=" + response.request().url().toString());
            SessionManager.setCookies(response.request().url().toString(), cookieValue);
        }

        // Download 처리
        if (isDownload()) {
            LogUtil.log(TAG, "Callback().onResponse() : isDownload()");
            try {
                is = response.body().byteStream();

                // Fallback name used when no usable filename comes from Content-Disposition;
                // whichever name results is reported as targetFileName.
                String localTempFileName = "unknown";
                if (response.headers().toMultimap().containsKey("Content-Disposition")) {
                    String headerValue = response.header("Content-Disposition");
                    // toLocalFileName strips directories and rejects dot names, so the header can
                    // supply only a bare file name.
                    String mFileName = toLocalFileName(parseContentDisposition(headerValue));
                    if (!"".equals(mFileName) && mFileName != null) {
                        localTempFileName = mFileName;
                    }
                }
                LogUtil.log(TAG, "Callback().onResponse() : fileName=" + localTempFileName);
                resultMap.put("targetFileName", localTempFileName);

                // An empty configured name means the server-provided or fallback name is used; a
                // null name cannot reach here because isDownload requires it to be non-null.
                if (strDownloadFileName.equals("")) {
                    strDownloadFileName = localTempFileName;
                }
                String path = strDownloadFilePath + (strDownloadFilePath.endsWith(
                        "/") ? "" : "/")
                        + strDownloadFileName;
                // content 및 file 경로는 ContentResolver 를 통해 저장
                if (path.startsWith("content") || path.startsWith("file")) {
                    Context context = MXPApplication.getContext();
                    Uri _uri = Uri.parse(Uri.decode(path));
                    // Prefers a persisted URI permission whose decoded form equals the path, so
                    // the granted URI with its own encoding is opened; without a match the parsed,
                    // decoded path is used.
                    for (UriPermission uriPhoto : context.getContentResolver().getPersistedUriPermissions()) {
                        String tmpUri = Uri.decode(uriPhoto.getUri().toString());
                        if (path.equals(tmpUri)) {
                            _uri = uriPhoto.getUri();
                        }
                    }
                    os = MXPApplication.getContext().getContentResolver().openOutputStream(_uri);
                } else {
                    os = new FileOutputStream(path);
                }

                // contentLength is -1 when the server sends no length, and that value is passed on
                // as the total in progress callbacks.
                long total = response.body().contentLength();

                byte data[] = new byte[BUFFER_SIZE];
                long totalWriteSize = 0;
                int count = 0;
                LogUtil.log(TAG, "Callback().onResponse() : bCommCancel=" + bCommCancel);
                // The read happens before the cancel check, so a cancel stops the copy at the next
                // chunk and the chunk just read is not written.
                while ((count = is.read(data)) != -1 && bCommCancel == false) {
                    totalWriteSize += count;
                    os.write(data, 0, count);
                    os.flush();
                    // Reports progress after every chunk, using the running byte count and the
                    // reported total.
                    httpCallBack.requestReceiveDataSize(resultMap, this.uniqueId, Integer.parseInt(totalWriteSize + ""), Integer.parseInt(total + ""));
                }

                // 다운로드 후 업무단에 Response 전달
                if (bCommCancel == true) {
                    // A cancelled download gets responseCode 6 and loses its partial file; a
                    // completed one returns the saved path under body, not the content.
                    resultMap.put("responseCode", 6);
                    deleteFile(path);
                } else {
                    resultMap.put("body", path);
                }

                // 다운르드가 되지 않을 경우를 대비해 삭제 처리 해줌
                strDownloadFilePath = null;
                strDownloadFileName = null;
            } catch (IOException e) {
                e.printStackTrace();
                onFailure(call, e);
                return;
            } finally {
                // Also runs after the catch block's onFailure and return, so the flag is reset and
                // both streams are closed on every path.
                bCommCancel = false;
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
        } else {
            LogUtil.log(TAG, "Callback().onResponse() : Not isDownload()");
            String responseString;
            try {
                // string() reads the whole body into memory; a read error is reported through
                // onFailure instead of success.
                responseString = response.body().string();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            LogUtil.log("OK_HTTP", "responseBody : " + responseString);
            resultMap.put("response", responseString);
        }

        if (httpCallBack != null) {
            httpCallBack.requestSuccessed(resultMap);
        }
    }

    @Override
    public void setCallbackManager(CallBackManager callbackManager) {
        this.callbackManager = callbackManager;
    }

    @Override
    public void setRequestHost(String domain, String strPort) {
        this.requestDomain = domain;
        this.requestPort = strPort;
    }

    @Override
    public void setRequestMethod(String mtd) {
        this.method = mtd;
    }

    @Override
    public void setRequestHeader(String key, String value) {
        this.headers.put(key, value);
    }

    @Override
    public void setRequestHeaders(JSONObject jsonObject) {
        // Each value is stored through toString, so the number 5 becomes "5" and nested objects
        // become their JSON text; a key that fails is reported and skipped.
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            try {
                String key = (String) iterator.next();
                setRequestHeader(key, jsonObject.get(key).toString());
            } catch (JSONException e) {
                MXPReportHandler.getInstance().reportThrowable(e);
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
    public void setBodyData(String value) {
        this.bodyData = value;
    }

    /**
     * Values of 1000 or more are treated as milliseconds and integer-divided, so 1500 gives 1
     * second while 999 stays 999 seconds. The same timeout goes to connect, read and write, and
     * the client is replaced, so this must run before requestAsynchronous to take effect.
     */
    @Override
    public void setDefaultTimeOutSeconds(int timeoutSec) {
        if (1000 <= timeoutSec) {
            this.timeoutSec = timeoutSec / 1000;
        } else {
            this.timeoutSec = timeoutSec;
        }
        client = client.newBuilder()
                .connectTimeout(this.timeoutSec, TimeUnit.SECONDS)
                .readTimeout(this.timeoutSec, TimeUnit.SECONDS)
                .writeTimeout(this.timeoutSec, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void setDownloadDestinationPath(String path, String name) {
        // Keeps the current uniqueId.
        setDownloadDestinationPath(this.uniqueId, path, name);
    }

    @Override
    public void setDownloadDestinationPath(int uniqueId, String path, String name) {
        this.uniqueId = uniqueId;
        this.strDownloadFilePath = path;
        this.strDownloadFileName = name;
    }

    @Override
    public void setUploadFile(String filePath, String fileName, String key) {
        setUploadFile(this.uniqueId, filePath, fileName, key, null);
    }

    @Override
    public void setUploadFile(String filePath, String fileName, String key, String mimeType) {
        setUploadFile(this.uniqueId, filePath, fileName, key, mimeType);
    }

    /**
     * Appends one file to the parallel upload lists. When no MIME type is given, one is guessed
     * from filePath joined with fileName, falling back to application/octet-stream, so an entry
     * added here never has a null type.
     */
    @Override
    public void setUploadFile(int uniqueId, String filePath, String fileName, String key, String mimeType) {

        if (mimeType == null || "".equals(mimeType)) {
            String fullPath = filePath + File.separator + fileName;
            mimeType = FileUtils.getMimeType(fullPath);
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
        }

        this.uniqueId = uniqueId;
        this.filePathList.add(filePath);
        this.fileNameList.add(fileName);
        this.fileKeyList.add(key);
        this.mimeTypeList.add(mimeType);
    }

    @Override
    public void setUploadFiles(ArrayList<String> filePathList, ArrayList<String> fileNameList,
                               ArrayList<String> fileKeyList, ArrayList<String> mimeTypeList) {
        setUploadFiles(this.uniqueId, filePathList, fileNameList, fileKeyList, mimeTypeList);
    }

    /**
     * Replaces all four lists with the caller's own list objects, which later setUploadFile calls
     * then append to; entries at the same index describe one file, and no MIME default is applied
     * here.
     */
    @Override
    public void setUploadFiles(int uniqueId, ArrayList<String> filePathList,
                               ArrayList<String> fileNameList, ArrayList<String> fileKeyList,
                               ArrayList<String> mimeTypeList) {
        this.uniqueId = uniqueId;
        this.filePathList = filePathList;
        this.fileNameList = fileNameList;
        this.fileKeyList = fileKeyList;
        this.mimeTypeList = mimeTypeList;
    }

    @Override
    public void setUploadValue(String key, String value) {
        // A repeated key adds another form field instead of replacing the first.
        uploadValues.add(new JsonKeys(key, value));
    }

    /**
     * Sets the flag read by the download loop and the upload builder, then cancels the enqueued
     * call if there is one. requestAsynchronous does not clear the flag; only onFailure or a
     * download's finally block resets it.
     */
    @Override
    public void requestCommCancel() {
        bCommCancel = true;
        if (okHttpCall != null) {
            okHttpCall.cancel();
        }
    }

    /**
     * Methods other than GET, POST, PUT and DELETE, including null, leave the builder untouched,
     * so OkHttp's default GET is used and the body is dropped; GET ignores the body as well.
     */
    private Request.Builder setMethod(Request.Builder builder, RequestBody body) {
        LogUtil.log(TAG, "setMethod() : this.method=" + this.method);
        if ("GET".equalsIgnoreCase(this.method)) {
            return builder.get();
        } else if ("POST".equalsIgnoreCase(this.method)) {
            return builder.post(body);
        } else if ("PUT".equalsIgnoreCase(this.method)) {
            return builder.put(body);
        } else if ("DELETE".equalsIgnoreCase(this.method)) {
            return builder.delete(body);
        } else {
            return builder;
        }
    }

    /**
     * Runs before the cookie step in getRequest and uses addHeader, so a Cookie header set here
     * and a stored session cookie are sent as two separate Cookie headers.
     */
    private Request.Builder setHeader(Request.Builder builder) {

        Iterator headerEntry = this.headers.entrySet().iterator();
        while (headerEntry.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) headerEntry.next();
            builder = builder.addHeader((String) mapEntry.getKey(), (String) mapEntry.getValue());
            LogUtil.log(TAG, "setHeader() : headerEntry.getKey()=" + (String) mapEntry.getKey() + ", headerEntry.getValue()=" + (String) mapEntry.getValue());
        }

        return builder;
    }

    private String getUrl() {
        LogUtil.log(TAG, "getUrl() : this.requestUrl=" + this.requestUrl + ", this.requestDomain=" + this.requestDomain + ", this.requestPort=" + this.requestPort + ", ");
        // 전체 URL이 있다면 전체 URL을, 없다면 Domain/Port/URI를 설정 한다.
        if (this.requestUrl != null && !"".equals(this.requestUrl)) {
            return this.requestUrl;
        }
        if (this.requestPort != null && !"".equals(this.requestPort) && !"-1".equals(this.requestPort)) {
            return this.requestDomain + ":" + this.requestPort + this.requestUri;
        }
        return this.requestDomain + this.requestUri;
    }

    /**
     * Looks up the stored cookie by the full request URL string and sends it as a Cookie header
     * when one exists.
     */
    private Request.Builder addHeader(Request.Builder builder, String requestUrl) {
        LogUtil.log(TAG, "addHeader() : url=" + requestUrl);

        // Cookie설정
        String strCookie = null;
        if ((strCookie = SessionManager.getCookie(requestUrl)) != null) {
            LogUtil.log(TAG, "addHeader() : cookie attached");
            builder.addHeader("Cookie", strCookie);
        }
        return builder;
    }

    /**
     * Flattens OkHttp's multimap into one value per name; later values of a repeated header
     * overwrite earlier ones, and null names or values are skipped.
     */
    private HashMap<String, String> parseResponseHeader(Response response) {
        HashMap<String, String> headerMap = new HashMap<String, String>();

        for (Map.Entry<String, List<String>> entryMap : response.headers().toMultimap().entrySet()) {
            for (String value : entryMap.getValue()) {
                if (entryMap.getKey() != null && value != null) {
                    LogUtil.log(TAG, "parseResponseHeader() : entryMap.getKey()=" + entryMap.getKey() + ", value=" + value);
                    headerMap.put(entryMap.getKey(), value);
                }
            }
        }

        return headerMap;
    }

    /**
     * Files count only when all four lists are non-empty, but form values alone are enough to
     * choose the upload path.
     */
    private boolean isUpload() {
        if ((filePathList.size() > 0 && fileNameList.size() > 0 && fileKeyList.size() > 0 && mimeTypeList.size() > 0) || uploadValues.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * A blank path turns download off, but an empty name does not, because onResponse then fills
     * in the name from the response.
     */
    private boolean isDownload() {
        if (this.strDownloadFilePath != null && !this.strDownloadFilePath.trim().equals("") && this.strDownloadFileName != null) {
            return true;
        }

        return false;
    }

    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Order of steps: method and body, then stored headers, URL and session cookie; the URL is
     * computed once and used both for the request and for the cookie lookup.
     */
    private Request getRequest(Request.Builder builder, RequestBody body) {

        Request.Builder tmpBuilder = setHeader(setMethod(builder, body));

        String requestUrl = getUrl();
        Request request = addHeader(tmpBuilder.url(requestUrl), requestUrl).build();

        return request;
    }

    /**
     * Builds a multipart form from the stored fields and files, wraps it in ProgressRequestBody to
     * report send progress, and enqueues it the same way as a plain request. A file that is
     * missing or cannot be opened gives responseCode 1 through requestFailed, and the method
     * returns without sending.
     */
    private void requestUpload() throws UnsupportedEncodingException, FileNotFoundException {
        MultipartBody.Builder formBuilder = new MultipartBody.Builder(BOUNDARY).setType(MultipartBody.FORM);
        for (JsonKeys jsonKeys : uploadValues) {
            // Once cancelled, the remaining fields are skipped, but the form is still built and
            // sent below.
            if (bCommCancel == true) continue;

            LogUtil.log(TAG, "uploadValue.getKey()=" + jsonKeys.getFirst() + ", uploadValue.getValue()=" + jsonKeys.getSecond());
            formBuilder.addFormDataPart(jsonKeys.getFirst(), jsonKeys.getSecond());
        }

        Uri uri = null;

        // Loops for the size of fileNameList and reads the other three lists at the same index, so
        // those lists must be at least as long; a cancel breaks out, leaving only the files added
        // so far.
        for (int i = 0; i < fileNameList.size(); i++) {
            if (bCommCancel == true) break;

            String strUploadFilePath = filePathList.get(i);
            String strUploadFileName = fileNameList.get(i);
            String strUploadFileKey = fileKeyList.get(i);
            String strMimeType = mimeTypeList.get(i);

            // Entries with a null path or name are skipped without any report.
            if (strUploadFilePath != null && strUploadFileName != null) {
                // A content URI is opened only through a persisted permission matching the decoded
                // path or path/name; without one the upload fails with code 1.
                if (strUploadFilePath.startsWith("content://")) {
                    uri = null;
                    try {
                        for (UriPermission uriPhoto : MXPApplication.getContext().getContentResolver().getPersistedUriPermissions()) {
                            String tmpUri = Uri.decode(uriPhoto.getUri().toString());
                            if ((strUploadFilePath.equals(tmpUri)) || ((strUploadFilePath + "/" + strUploadFileName).equals(tmpUri))) {
                                uri = uriPhoto.getUri();
                            }
                        }

                        if (uri != null) {
                            // The opened stream goes into the form part and is not closed here.
                            InputStream inputStream = MXPApplication.getContext().getContentResolver().openInputStream(uri);
                            formBuilder.addFormDataPart(strUploadFileKey, strUploadFileName,
                                    InputStreamRequestBody.create(MediaType.parse(strMimeType), inputStream));
                        } else {
                            if (httpCallBack != null) {
                                resultMap.put("responseCode", 1);
                                httpCallBack.requestFailed(resultMap);
                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultMap.put("responseCode", 1);
                        if (httpCallBack != null) {
                            httpCallBack.requestFailed(resultMap);
                        }
                        return;
                    }
                } else {
                    // A plain path joins directory and name through File, and OkHttp reads the
                    // file when it writes the body.
                    File uploadFile = new File(strUploadFilePath, strUploadFileName);
                    if (uploadFile.exists()) {
                        formBuilder.addFormDataPart(strUploadFileKey, strUploadFileName, RequestBody.create(uploadFile, MediaType.parse(strMimeType)));
                    } else {
                        if (httpCallBack != null) {
                            LogUtil.log("OK_HTTP", "uploadFile is not exist : " + uploadFile.getAbsolutePath());
                            resultMap.put("responseCode", 1);
                            httpCallBack.requestFailed(resultMap);
                        }
                        return;

                    }
                }

                LogUtil.log(TAG, "strUploadFileKey=" + strUploadFileKey + ", strUploadFileName=" + strUploadFileName + ", strUploadMimeType=" + strMimeType);
            }
        }
        Request.Builder builder = new Request.Builder();
        MultipartBody multipartBody = formBuilder.build();
        RequestBody progressRequest = new ProgressRequestBody(multipartBody, new ProgressRequestBody.ProgressListener() {

            @Override
            public void onProgress(int bytesWritten, int contentLength) {
                LogUtil.log(TAG, "onRequestProgress() : bytesWritten=" + bytesWritten + ", contentLength=" + contentLength);
                // Forwards upload progress with the current uniqueId, the bytes written so far and
                // the content length.
                httpCallBack.requestSendDataSize(resultMap, uniqueId, bytesWritten, contentLength);
            }
        });

        Request request = getRequest(builder, progressRequest);
        // okHttpCall is kept for requestCommCancel, and the outcome arrives in this object's
        // onResponse or onFailure.
        okHttpCall = client.newCall(request);
        okHttpCall.enqueue(this);
    }

    /**
     * Sends the request as requestAsynchronous does and waits until it completes. The map holds
     * the status and response, or the responseCode of the failure.
     */
    @Override
    public HashMap<String, Object> requestSynchronous() {
        // A single count, released by either outcome.
        final CountDownLatch completed = new CountDownLatch(1);
        requestAsynchronous(new MHttpCallback() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                completed.countDown();
            }

            @Override
            public void onFailure(HashMap<String, Object> result) {
                completed.countDown();
            }
        });
        try {
            // Has no timeout of its own and ends only when the listener is called; an interrupt
            // restores the thread's flag and returns whatever resultMap holds at that moment.
            completed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Returns the shared resultMap, not a copy, so a later request on this object clears and
        // refills it.
        return resultMap;
    }

    /**
     * Sends the request as requestAsynchronous(RequestListener) does and hands the result map to
     * the callback.
     */
    @SuppressWarnings("unchecked")
    public void requestAsynchronous(final MHttpCallback callback) {
        // Progress callbacks are dropped; only success and failure reach the MHttpCallback.
        requestAsynchronous(new RequestInfo.RequestListener() {
            @Override
            public void requestSuccessed(HashMap<?, ?> data) {
                callback.onSuccess((Map<String, Object>) data);
            }

            @Override
            public void requestFailed(HashMap<?, ?> data) {
                callback.onFailure((HashMap<String, Object>) data);
            }

            @Override
            public void requestSendDataSize(HashMap<?, ?> data, int current, int total, int type) {
            }

            @Override
            public void requestReceiveDataSize(HashMap<?, ?> data, int current, int total, int type) {
            }
        });
    }

    @Override
    public void requestAsynchronous(RequestInfo.RequestListener requestListener) {

        // The map is reused across requests, so the previous request's results disappear here,
        // including for any caller still holding the map.
        if (resultMap != null) {
            resultMap.clear();
        }
        this.httpCallBack = requestListener;
        resultMap.put("callBackManager", callbackManager);

        // Upload takes precedence: when files or form values are set, bodyData is ignored and the
        // multipart path is used.
        if (isUpload()) {
            try {
                requestUpload();
            } catch (UnsupportedEncodingException e) {
                resultMap.put("responseCode", 10);
                httpCallBack.requestFailed(resultMap);
            } catch (FileNotFoundException e) {
                resultMap.put("responseCode", 1);
                httpCallBack.requestFailed(resultMap);
            }
        } else {
            Request.Builder builder = new Request.Builder();
            RequestBody body;
            LogUtil.log(TAG, "requestAsynchronous() : this.bodyData=" + this.bodyData);
            if (this.bodyData != null) {
                // The body has no media type, so no Content-Type is sent unless it was set as a
                // header; getBytes uses the platform default charset, which is UTF-8 on Android.
                body = RequestBody.create(this.bodyData.getBytes(), null);
            } else {
                // An empty body is still created because OkHttp's POST and PUT require one;
                // setMethod leaves it out for GET.
                body = RequestBody.create(new byte[]{}, null);
            }

            Request request = getRequest(builder, body);
            okHttpCall = client.newCall(request);
            okHttpCall.enqueue(this);
        }
    }
}

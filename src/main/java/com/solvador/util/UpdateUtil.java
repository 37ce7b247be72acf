/*
 * Handles resource patches: it picks a storage root from a storage-type string, fetches files and
 * patch data over HTTP through MHttpManager, and unpacks archives on background threads. The
 * directory roots and the delegator are static, so every instance, UnzipThread included, shares
 * what the latest initDirs call and the delegator-taking constructor set. Directory helpers need
 * some instance to have run initDirs first, since storageDir is null until then. checkPatch drives
 * the update flow: it posts device and version data, then routes the reply to page reloads,
 * delegator dialogs or ResourceUpdateIF callbacks, mostly ending with delegator.reRunR2Client.
 */
package com.solvador.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.resourceUpdate.ResourceUpdate;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.exception.FileExistsException;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.util.crypto.FileCrypter;
import com.solvador.report.MXPReportHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {
    /**
     * Set by every constructor except the no-argument one, and by init; initDirs, the asset
     * helpers and the request methods all dereference it, and checkPatch and postRequest cast it
     * to MxpActivity.
     */
    private Context	context	          = null;
    private String	storageType       = null;
    private String	cachedName;
    /**
     * Static, so the last initDirs call on any instance decides where every instance and
     * UnzipThread read and write.
     */
    public static File	storageDir;
    /**
     * Recomputed on every initDirs call, whatever the storage type.
     */
    public static File	externalDir;
    /**
     * Set only by the delegator-taking constructor; the checkPatch listener and reloadPage
     * dereference it.
     */
    public static MxpBaseDelegator	delegator;
    public static boolean	updating;
    /**
     * Replaced by a new MHttpManager on each download, checkPatch and postRequest call.
     */
    protected MHttpManager	httpManager	= null;

    /**
     * Subdirectory of storageDir that archives are unpacked into.
     */
    public static String	webDirName	= "www";
    /**
     * Subdirectory holding downloaded archives under a root; clearTempDir removes it under both
     * roots.
     */
    public static String	tempDirName	= "tempDir";

    private static int	codeDefault	      = 100;
    private static int	codeAccepted	  = 200;
    private static int	codeRejected	  = 201;
    private static String	appIdKey	  = "appId";
    private static int	codeRedirect	  = 202;
    private static String	customDataKey	= "customData";
    private static int	codeCount	      = 203;

    private static String	patchCountKey	     = "patchCount";
    private static int	codeIgnore	             = 300;
    private static String	ignoreConfirmKey	 = "ignoreConfirm";
    private static int	codeInfo	             = 301;
    private static String	patchInformationKey	 = "patchInformation";
    private static int	codeUrl	               = 400;
    private static String	patchUrlKey	         = "patchUrl";
    private static int	codeVersion	           = 500;
    private static String	patchVersionKey	     = "patchVersion";
    private static int	codeStatus	           = 600;
    private static String	statusKey	         = "status";
    private static String	patchNameKey	     = "patchName";

    private static String	platformNameKey	     = "platformName";
    private static String	platformTypeKey	     = "platformType";
    private static String	platformVersionKey	 = "platformVersion";
    private static String	deviceModelKey	     = "deviceModel";
    private static String	currentKey	         = "current";
    private static String	progressKey	         = "progress";
    private static String	updateFileCountKey	 = "updateFileCount";
    private static String	targetFileNameKey	 = "targetFileName";
    private static String	totalKey	         = "total";
    private static String	appPatchKey	         = "appPatch";
    private static String	bodyKey	             = "body";
    private static int	isAutoCleanable;

    /**
     * Constructor
     */
    public UpdateUtil() {
    }

    /**
     * Stores the delegator statically before initDirs and takes the context from the delegator's
     * activity, so the later casts to MxpActivity hold.
     */
    public UpdateUtil(MxpBaseDelegator parm_delegator, String storageType) {
        UpdateUtil.setDelegator(parm_delegator);
        this.context = parm_delegator.getMxpActivity();
        this.storageType = storageType;
        this.initDirs();
    }

    private static synchronized void setDelegator(MxpBaseDelegator delegator) {
        UpdateUtil.delegator = delegator;
    }

    /**
     * Leaves the static delegator as it was, so the checkPatch listener and reloadPage depend on
     * an earlier delegator-based construction.
     */
    public UpdateUtil(Context context, String storageType) {
        this.context = context;
        this.storageType = storageType;
        this.initDirs();
    }

    /**
     * Re-targets an existing instance and recomputes the shared static directories for every
     * instance.
     */
    public final void init(MxpActivity context, String storageType) {
        this.context = context;
        this.storageType = storageType;
        this.initDirs();
    }

    /**
     * Synchronized on the class, like setDelegator, for writes to the shared static flag.
     */
    protected static synchronized void setUpdating(boolean updating) {
        UpdateUtil.updating = updating;
    }

    /*---------------------------------------------------------------
     *  Directory
     *---------------------------------------------------------------*/

    /**
     * Storage directory initialization
     */
    private void initDirs() {
        // Null and "file" both select the internal files directory, and "sdcard" and "sdcardFile"
        // pick the same external directory; an unrecognised value leaves storageDir as an earlier
        // call set it. The empty child name makes each File the directory itself.
        if (this.storageType == null || this.storageType.equals("file")) {
            storageDir = new File(this.context.getFilesDir(), "");
        } else if (this.storageType.equals("database")) {
            // Uses the path Context.getDatabasePath returns for a database named "db" as the root.
            storageDir = new File(this.context.getDatabasePath("db"), "");
        } else if (this.storageType.equals("cache")) {
            storageDir = new File(this.context.getCacheDir(), "");
        } else if (this.storageType.equals("sdcard")) {
            storageDir = new File(this.context.getExternalFilesDir(null), "");
        } else if (this.storageType.equals("sdcardFile")) {
            storageDir = new File(this.context.getExternalFilesDir(null), "");
        }

        externalDir = new File(this.context.getExternalFilesDir(null), "");
    }

    /**
     * Copies an asset into the temporary zip file
     */
    private File copyAssetToFile(String zipFileName) {

        // saveStreamToTempZip closes the opened stream; null comes back only when the asset cannot
        // be opened.
        try {
            return this.saveStreamToTempZip(this.context.getAssets().open(zipFileName));
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            LogUtil.log("UpdateUtil", e);
            return null;
        }
    }

    /**
     * Files file acquisition
     *
     * @param target_file_name
     * @return file
     */
    public final File getFilesFile(String target_file_name) {
        // Always resolves against the app files directory, not storageDir, whatever the storage
        // type.
        return new File(this.context.getFilesDir(), target_file_name);
    }

    /**
     * ExternalFile file acquisition
     *
     * @param target_file_name
     * @return file
     */
    private static File getExternalFile(String target_file_name) {
        // Resolves against the shared static externalDir, so initDirs must have run first.
        return new File(externalDir, target_file_name);
    }

    /**
     * Saves the stream to temp.zip in the files directory
     *
     * @param in
     * @return
     */
    private File saveStreamToTempZip(InputStream in) {

        // Opening with append false overwrites any existing temp.zip; failures are reported and
        // logged and the File is still returned.
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(this.context.getFilesDir(), "temp.zip");
            fos = new FileOutputStream(file, false);

            byte[] buffer = new byte[1024];
            int packet = in.read(buffer);
            // Stops at end of stream, where read returns -1, and also on a zero-byte read.
            while (packet > 0) {
                fos.write(buffer, 0, packet);
                packet = in.read(buffer);
            }
        } catch (FileNotFoundException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a failing close of one stream still lets the other
            // close; the caller's input stream is closed here too.
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {
            }
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }

        return file;
    }

    /**
     * Temporary file deletion
     *
     * @return boolean
     */
    public final boolean clearTempDir() {
        // The result is that of the last existing directory deleted, and false when neither
        // exists. deleteRecursively throws instead of returning false, so a failure under
        // storageDir skips the external directory.
        boolean result = false;
        File output_filesdir = new File(storageDir, tempDirName);
        File output_externaldir = new File(externalDir, tempDirName);

        try {
            if (output_filesdir.exists()) {
                result = this.deleteRecursively(output_filesdir);
            }

            if (output_externaldir.exists()) {
                result = this.deleteRecursively(output_externaldir);
            }
        } catch (FileExistsException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * File deletion
     *
     * @param file_name
     */
    private static void deleteFiles(String file_name) {
        // File.delete removes only files or empty directories, and both results are ignored.
        File file_in_context = new File(storageDir, file_name);
        File file_in_external = new File(externalDir, file_name);

        file_in_context.delete();
        file_in_external.delete();
    }

    /**
     * Initializing a directory with the same name
     *
     * @param dir_name
     * @return boolean
     */
    public final boolean resetDirectory(String dir_name) {
        // Deletes the named entry under both roots, then recreates it as empty directories unless
        // the name ends in ".zip": "www" is emptied and recreated, "patch.zip" only removed. mkdir
        // runs even after a failed delete, and the result is that of the last deletion, false when
        // nothing existed.
        boolean result = false;
        File dir_in_context = new File(storageDir, dir_name);
        File dir_in_external = new File(externalDir, dir_name);

        try {
            if (dir_in_context.exists()) {
                result = this.deleteRecursively(dir_in_context);
            }
            if (dir_in_external.exists()) {
                result = this.deleteRecursively(dir_in_external);
            }
        } catch (FileExistsException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
        if (!dir_name.endsWith(".zip")) {
            dir_in_context.mkdir();
            dir_in_external.mkdir();
        }

        return result;
    }

    /**
     * Delete File Recursively
     *
     * @param fileOrDirectory
     * @return boolean
     */
    private boolean deleteRecursively(File fileOrDirectory) throws FileExistsException {
        // Depth-first: children go first because File.delete refuses a non-empty directory. A null
        // listFiles result counts as no children.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    this.deleteRecursively(child);
                }
            }
        }

        // Never returns false: a failed delete throws FileExistsException with the file name,
        // which ends the whole walk.
        if (fileOrDirectory.delete()) {
            return true;
        } else {
            throw new FileExistsException("could not delete: " + fileOrDirectory.getName());
        }
    }

    /**
     * spaceShortfall
     * Returns the bytes missing for the given size; negative when more space is available
     *
     * @param avoidDelete
     * @return long
     */
    public static long spaceShortfall(long avoidDelete) {

        StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = fs.getBlockSizeLong();
        long availableBlocks = fs.getAvailableBlocksLong();
        // Free bytes are available blocks times block size on the data partition: 1,000 blocks of
        // 4,096 bytes give 4,096,000, so asking for 5,000,000 returns 904,000 and asking for
        // 4,000,000 returns -96,000.
        return -((availableBlocks * blockSize) - avoidDelete);
    }

    /**
     * download
     *
     * @param urlstring
     * @param dirname
     * @param filename
     * @param callback
     * @param callbackManager
     * @param headers
     * @param option
     */
    public final void download(String urlstring, String dirname, String filename, RequestInfo.RequestListener callback, CallBackManager callbackManager, JSONObject headers, String option) {
        // mkdir creates only the last path level, so the parent of dirname must exist; its result
        // is not checked.
        try {
            File directory = new File(dirname);

            if (!directory.exists()) {
                directory.mkdir();
            }

            // Blocks the calling thread for 100 ms; an interrupt is reported and no request is
            // sent.
            Thread.sleep(100);

            URL url = new URL(urlstring);
            int defaultport = url.getPort();

            if (url.getPort() == -1) {
                defaultport = url.getDefaultPort();
            } else {
                defaultport = url.getPort();
            }

            urlstring = url.getProtocol() + "://" + url.getHost() + ":" + defaultport + url.getPath();

            String query = url.getQuery();

            // option goes in URL-encoded as customData, joined with & after an existing query or
            // with ? otherwise: query x=1 and option "a b" give ?x=1&customData=a+b.
            if (query != null) {
                urlstring += "?" + query;
                if (option != null) {
                    urlstring += "&" + customDataKey + "=" + URLEncoder.encode(option, "UTF-8");
                }
            } else if (option != null) {
                urlstring += "?" + customDataKey + "=" + URLEncoder.encode(option, "UTF-8");
            }

            // GET with a 10-second timeout, the response saved as dirname/filename; caller headers
            // are applied after the defaults.
            httpManager = new MHttpManager();
            httpManager.setCallbackManager(callbackManager);
            httpManager.setRequestMethod("GET");
            httpManager.setRequestURL(urlstring);
            httpManager.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setDownloadDestinationPath(dirname, filename);
            httpManager.setDefaultTimeOutSeconds(10);

            if (headers != null) {
                httpManager.setRequestHeaders(headers);
            }

            // Returns before the transfer finishes, and results arrive through callback; on the
            // exceptions caught below the callback is never called.
            httpManager.requestAsynchronous(callback);
        } catch (MalformedURLException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
    }

    /**
     * download without callback manager, headers or custom data
     *
     * @param urlstring
     * @param dirname
     * @param filename
     * @param callback
     */
    public final void download(String urlstring, String dirname, String filename, RequestInfo.RequestListener callback) {
        // Same request as the longer overload, without a callback manager, caller headers or
        // customData.
        try {
            File directory = new File(dirname);

            if (!directory.exists()) {
                directory.mkdir();
            }

            Thread.sleep(100);

            URL url = new URL(urlstring);
            // Falls back to the protocol's default port when the URL names none, as in the longer
            // overload.
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();

            urlstring = url.getProtocol() + "://" + url.getHost() + ":" + port + url.getPath();

            String query = url.getQuery();

            if (query != null) {
                urlstring += "?" + query;
            }

            httpManager = new MHttpManager();
            httpManager.setRequestMethod("GET");
            httpManager.setRequestURL(urlstring);
            httpManager.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setDownloadDestinationPath(dirname, filename);
            httpManager.setDefaultTimeOutSeconds(10);
            httpManager.requestAsynchronous(callback);
        } catch (MalformedURLException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            e.printStackTrace();
        }
    }

    /**
     * CheckPatch
     *
     * @param urlstring
     * @param callback
     * @throws org.json.JSONException
     */
    public final void checkPatch(String urlstring, ResourceUpdateIF callback) throws JSONException {
        // Posts device and version data as JSON with a 5-second timeout and returns at once; the
        // reply is handled in the listener below.
        final ResourceUpdateIF rCallback = callback;
        httpManager = new MHttpManager();

        if (urlstring != null && !"".equals(urlstring)) {
            httpManager.setRequestMethod("POST");
            httpManager.setRequestURL(urlstring);
            httpManager.setRequestHeader("Content-Type", "application/json");
            httpManager.setRequestHeader("Accept-Charset", "utf-8");
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setDefaultTimeOutSeconds(5);

            // The preference names double as the JSON keys sent to the server.
            PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
            String appVersion = prefManager.getString2(PrefManager.PatchKey.appVersion.name());
            String patchVersion = prefManager.getString2(PrefManager.PatchKey.currentPatchVersion.name());

            JSONObject jsonData = new JSONObject();
            jsonData.put(platformNameKey, DeviceUtil.getPlatformName());
            jsonData.put(platformTypeKey, DeviceUtil.getDeviceType());
            jsonData.put(platformVersionKey, DeviceUtil.getOsVersion());
            jsonData.put(deviceModelKey, DeviceUtil.getModel());
            jsonData.put(PrefManager.PatchKey.appVersion.name(), appVersion);
            jsonData.put(appIdKey, MxpBaseProperties.appId);
            jsonData.put(PrefManager.PatchKey.currentPatchVersion.name(), patchVersion);

            // The listener assumes the static delegator is set; every branch that finds a blank or
            // about:blank web view reloads the page.
            RequestInfo.RequestListener _callback = new RequestInfo.RequestListener() {
                @Override
                public final void requestSuccessed(HashMap<?, ?> result) {
                    JSONObject jsonObjectResult = new JSONObject();

                    try {
                        // A result with no responseCode goes to the else branch below and is
                        // handled like a transport failure.
                        if (result.containsKey("responseCode")) {
                            int responseCode = Integer.parseInt(result.get("responseCode").toString());

                            // For a code HttpUtil does not accept, a blank page is reloaded
                            // without a callback; otherwise the callback gets fail code 100.
                            if ((!HttpUtil.isSuccessHttpCode(responseCode))) {
                                String url = UpdateUtil.delegator.getAppView().getUrl();

                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                } else {
                                    notifyFailure(rCallback);
                                }
                                delegator.reRunR2Client();
                                return;
                            } else if (!result.containsKey("response")) {
                                return;
                            }

                            String strResult = result.get("response").toString();

                            // An empty body reloads a blank page but, unlike the error path, sends
                            // no callback.
                            if (strResult == null || "".equals(strResult)) {
                                String url = UpdateUtil.delegator.getAppView().getUrl();

                                if (url == null || "about:blank".equals(url)) {
                                    reloadPage();
                                }
                                delegator.reRunR2Client();
                                return;
                            }

                            JSONObject jsonObjectResponse = new JSONObject(strResult);

                            // Expected shape is {body:{appPatch:{patchCount, ignoreConfirm?,
                            // patchInformation:[...]}}}.
                            if (jsonObjectResponse.has(bodyKey)) {
                                JSONObject jsonObjectBody = jsonObjectResponse.getJSONObject(bodyKey);

                                if (jsonObjectBody.has(appPatchKey)) {
                                    JSONObject jsonObjectAppPatch = jsonObjectBody.getJSONObject(appPatchKey);
                                    // patchCount is read as a string and parsed; a non-numeric
                                    // value throws and lands in the catch below.
                                    int count = Integer.parseInt(jsonObjectAppPatch.getString(patchCountKey));
                                    // "y" or "Y" skips confirmation; a missing key means the
                                    // dialog is shown.
                                    boolean ignore = (jsonObjectAppPatch.has(ignoreConfirmKey) && "Y".equals(jsonObjectAppPatch.getString(ignoreConfirmKey).toUpperCase(Locale.ENGLISH)));

                                    // No patches: reload if blank, then success callback with 0.
                                    if (count <= 0) {
                                        String url = UpdateUtil.delegator.getAppView().getUrl();

                                        if (url == null || "about:blank".equals(url)) {
                                            reloadPage();
                                        }
                                        if (rCallback != null) {
                                            rCallback.sendSuccessCallback(0);
                                        }

                                        delegator.reRunR2Client();
                                        return;
                                    }

                                    JSONArray array = jsonObjectAppPatch.getJSONArray(patchInformationKey);

                                    // Patches found: the list and count go to the delegator, which
                                    // either skips confirmation or shows dialog type 1; this
                                    // branch returns without calling reRunR2Client.
                                    if (ignore) {
                                        delegator.ignoreConfirm(array, count, rCallback);
                                    } else {
                                        delegator.createDialog(1, array, count, rCallback);
                                    }

                                    return;

                                } else {

                                    // A body without appPatch is treated as a malformed reply:
                                    // fail code 500.
                                    String url = UpdateUtil.delegator.getAppView().getUrl();

                                    if (url == null || "about:blank".equals(url)) {
                                        reloadPage();
                                    }

                                    if (rCallback != null) {
                                        rCallback.sendFailCallback(500);
                                    }

                                    delegator.reRunR2Client();
                                    return;
                                }
                            }

                            // A response without body also yields fail code 500.
                            String url = UpdateUtil.delegator.getAppView().getUrl();

                            if (url == null || "about:blank".equals(url)) {
                                reloadPage();
                            }

                            if (rCallback != null) {
                                rCallback.sendFailCallback(500);
                            }

                            delegator.reRunR2Client();
                            return;

                        } else {
                            // Same handling as requestFailed.
                            String url = UpdateUtil.delegator.getAppView().getUrl();

                            if (url == null || "about:blank".equals(url)) {
                                reloadPage();
                            } else {
                                notifyFailure(rCallback);
                            }

                            delegator.reRunR2Client();
                            return;

                        }

                    } catch (Throwable e) {
                        // Any Throwable, including JSON errors and NumberFormatException, is
                        // reported and falls through to reRunR2Client below.
                        MXPReportHandler.getInstance().reportThrowable(e);
                        e.printStackTrace();
                    }

                    delegator.reRunR2Client();
                }

                @Override
                public final void requestFailed(HashMap<?, ?> result) {
                    // Transport failure: a blank page is reloaded, otherwise the callback gets
                    // fail code 100.
                    String url = UpdateUtil.delegator.getAppView().getUrl();

                    if (url == null || "about:blank".equals(url)) {
                        reloadPage();
                    } else {
                        notifyFailure(rCallback);
                    }
                    delegator.reRunR2Client();
                }

                @Override
                public final void requestSendDataSize(HashMap<?, ?> result, int totalDataSize, int sentDataSize, int rate) {
                }

                @Override
                public final void requestReceiveDataSize(HashMap<?, ?> result, int totalDataSize, int receivedDataSize, int rate) {
                }
            };

            httpManager.setBodyData(jsonData.toString());

            // The request is started from the UI thread through the activity.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    httpManager.requestAsynchronous(_callback);
                }
            };

            ((MxpActivity) context).runOnUiThread(runnable);
        } else {
            // No URL: the delegator gets dialog type 2 with no patch list and no count.
            delegator.createDialog(2, null, 0, rCallback);
        }
    }

    /**
     * Code 100 marks HTTP or transport failures, against 500 for malformed replies in checkPatch.
     */
    private static void notifyFailure(ResourceUpdateIF rCallback) {
        if (rCallback != null) {
            rCallback.sendFailCallback(100);
        }
    }

    /**
     * Sends a POST request with device and patch information
     *
     * @param urlstr
     * @param callback
     * @param callbackManager
     * @param headers
     * @param bodyData
     * @throws JSONException
     */
    public final boolean postRequest(String urlstr, RequestInfo.RequestListener callback, CallBackManager callbackManager, JSONObject headers, String bodyData) throws JSONException {
        // Returns false without sending for a null or empty URL. bodyData is first set as the body
        // and later also embedded under customData in the JSON passed to setBodyData last.
        httpManager = new MHttpManager();
        httpManager.setCallbackManager(callbackManager);

        if (urlstr != null && !"".equals(urlstr)) {
            httpManager.setRequestMethod("POST");
            httpManager.setRequestURL(urlstr);
            httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
            httpManager.setRequestHeader("Accept-Charset", "UTF-8");
            httpManager.setRequestHeader("Content-Type", "application/json");

            if (headers != null) {
                httpManager.setRequestHeaders(headers);
            }

            if (bodyData != null) {
                httpManager.setBodyData(bodyData);
            }

            PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
            String appVersion = prefManager.getString2(PrefManager.PatchKey.appVersion.name());
            String patchVersion = prefManager.getString2(PrefManager.PatchKey.currentPatchVersion.name());

            JSONObject jsonData = new JSONObject();
            // Unlike checkPatch, platformName is the literal "android" rather than DeviceUtil's
            // value.
            jsonData.put(platformNameKey, "android");
            jsonData.put(platformTypeKey, DeviceUtil.getDeviceType());
            jsonData.put(platformVersionKey, DeviceUtil.getOsVersion());
            jsonData.put(deviceModelKey, DeviceUtil.getModel());
            jsonData.put(PrefManager.PatchKey.appVersion.name(), appVersion);
            jsonData.put(appIdKey, MxpBaseProperties.appId);
            jsonData.put(PrefManager.PatchKey.currentPatchVersion.name(), patchVersion);

            if (bodyData != null) {
                jsonData.put(customDataKey, bodyData);
            } else {
                // A missing bodyData is sent as the string "null", not JSON null.
                jsonData.put(customDataKey, "null");
            }

            httpManager.setBodyData(jsonData.toString());

            final RequestInfo.RequestListener _callback = callback;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    httpManager.requestAsynchronous(_callback);
                }
            };

            ((MxpActivity) context).runOnUiThread(runnable);
            // true means the request was scheduled on the UI thread, not that it succeeded.
            return true;
        }
        return false;
    }

    /**
     * Decrypts an encrypted resource file
     *
     * @param decryptor
     * @param fileIn
     * @param fileOut
     */
    public static void decryptFile(FileCrypter decryptor, File fileIn, File fileOut) throws
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            IllegalBlockSizeException, BadPaddingException, IOException, NullPointerException, MXPCreCommonException {
        // Every exception from the decryptor propagates to the caller unchanged.
        decryptor.decryptFile(fileIn, fileOut);
    }

    /**
     * downloadAsync
     *
     * @param filename
     * @param callback
     */
    public final void downloadAsync(String filename, RequestInfo.MessageListener callback) {
        // Unpacks tempDir/filename from the files directory into storageDir/www through
        // UnzipThread and returns at once.
        Thread currentThread = new UnzipThread(this, filename, callback);
        // A daemon thread does not keep the process's JVM alive.
        currentThread.setDaemon(true);
        currentThread.start();
    }

    /**
     * unzip
     *
     * @param filename
     * @param callback
     */
    public final void unzipPatch(String filename, ResourceUpdate.RequestPatchExcute callback) {
        Thread unzipThread = null;

        final ResourceUpdate.RequestPatchExcute _callback = callback;
        final String _filename = filename;

        // Same unpacking as UnzipThread, but an IOException is reported through the callback's
        // callbackContext with code 300 and the "mxp_resourceupdate_error_unzip" message.
        unzipThread = new Thread() {
            @Override
            public void run() {
                ZipUtil zipper = new ZipUtil();
                // Input comes from the app files directory and output goes under storageDir.
                File filesDir = getFilesFile(tempDirName + File.separator + _filename);
                File outputDir = new File(storageDir, webDirName);

                try {
                    zipper.decompress(filesDir, outputDir, _callback);

                } catch (IOException e) {

                    MXPReportHandler.getInstance().reportThrowable(e);
                    e.printStackTrace();

                    JSONObject content = new JSONObject();

                    try {
                        content.put("code", 300);
                        content.put("message", StringResolver.getInstance().lookupString("mxp_resourceupdate_error_unzip"));
                        _callback.callbackContext.error(content);
                    } catch (JSONException e1) {
                        MXPReportHandler.getInstance().reportThrowable(e1);
                        e1.printStackTrace();
                    }
                }
            }
        };

        unzipThread.setDaemon(true);
        unzipThread.start();
    }

    /**
     * Needs the static delegator set by the delegator-taking constructor.
     */
    public static void reloadPage() {
        delegator.loadPage(true, true);
    }

    public final void copyAssets(String path) throws IOException {

        AssetManager assetManager = context.getAssets();
        String assets[] = assetManager.list(path);

        // AssetManager.list returns an empty array for a file path, so that path is copied as a
        // file; otherwise the directory is created and each child handled. "www" holding
        // index.html and js creates storageDir/www, copies www/index.html and recurses into
        // www/js.
        if (assets.length == 0) {
            copyAssetFile(path);
        } else {
            String fullPath = storageDir.toString() + "/" + path;
            File dir = new File(fullPath);
            // mkdir creates one level only, which is enough because recursion creates parents
            // first.
            if (!dir.exists()) {
                dir.mkdir();
            }
            for (int i = 0; i < assets.length; ++i) {
                this.copyAssets(path + "/" + assets[i]);
            }
        }
    }

    /**
     * Overwrites storageDir/filename; open and copy failures are reported and rethrown, close
     * failures only logged.
     */
    private void copyAssetFile(String filename) throws IOException {

        AssetManager assetManager = this.context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;

        try {
            newFileName = storageDir.toString() + "/" + filename;
            in = assetManager.open(filename);
            out = new FileOutputStream(newFileName);

            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, ending the copy.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            MXPReportHandler.getInstance().reportThrowable(e);
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.log("UpdateUtil", "resource update copy file error");
                    LogUtil.log("UpdateUtil", e);
                    MXPReportHandler.getInstance().reportThrowable(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.log("UpdateUtil", "resource update copy file error");
                    LogUtil.log("UpdateUtil", e);
                    MXPReportHandler.getInstance().reportThrowable(e);
                }
            }
        }
    }

}

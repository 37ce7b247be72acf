/*
 * Launches barcode scanning and encoding intents, and posts barcode-generation requests to a
 * configured server whose response is saved as a file. Scan and encode intents are resolved inside
 * the host app's own package and carry the caller's callback as a Serializable extra. Server URLs
 * are read per request type from the Configuration2 instance fetched in the constructor. The
 * directory that requestBarcode writes into can later be emptied and removed by
 * deleteBarcodeFiles, which looks under the app's external files directory at "/barcode".
 */
package com.wellevel.mxp.module.barcode;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.wellevel.mxp.module.comm.callback.RequestInfo.RequestListener;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class MBarcode {
    private static int ONE_D_MODE = 1;
    private static int QR_MODE = 2;
    private static String CALLBACK_KEY;
    private static String FILE_NAME_KEY;
    private MBarcodeCallBack callBack;
    private Configuration2 config;
    private Activity activity;
    private String filePath;

    /**
     * The configuration is fetched once here, and getRegistUrl later reads server URLs from it.
     */
    public MBarcode(Activity activity) {
        this.callBack = null;
        this.config = null;
        this.activity = null;
        this.activity = activity;
        this.config = ConfigurationProvider.getInstance(activity);
    }

    private void startScan(MBarcodeCallBack callBack, int mode) {
        this.callBack = callBack;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Mode 1 selects one-dimensional scanning and 2 selects QR; any other value adds no
        // SCAN_MODE extra.
        if(mode == 1) {
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
        } else if(mode == 2) {
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        }

        // Setting the package makes the intent resolve only to a component inside this app.
        intent.setPackage(this.activity.getPackageName());
        // The callback goes through the Serializable overload of putExtra, which is why
        // MBarcodeCallBack extends Serializable.
        intent.putExtra(CALLBACK_KEY, this.callBack);
        this.activity.startActivity(intent);
    }

    private void startEncode(MBarcodeCallBack callback, int mode, String fileName, String data) {
        this.callBack = callback;
        Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
        // Mode 1 asks for CODE_128 output; mode 2 sends the data as text; other modes set neither
        // extra.
        if(mode == 1) {
            intent.putExtra("ENCODE_FORMAT", BarcodeFormat.CODE_128.name());
        } else if(mode == 2) {
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
        }

        intent.putExtra("ENCODE_DATA", data);
        intent.putExtra(FILE_NAME_KEY, fileName);
        intent.setPackage(this.activity.getPackageName());
        intent.putExtra(CALLBACK_KEY, this.callBack);
        this.activity.startActivity(intent);
    }

    /**
     * Type 1 reads barcodeRegistServerUrl and type 2 reads qrcodeRegistServerUrl, both under the
     * "barcode" module; any other type returns null, which requestBarcode passes straight to
     * setRequestURL.
     */
    private String getRegistUrl(int type) {
        String url = null;
        switch(type) {
            case 1:
                url = this.config.getModuleProperty(confKey.barcode.name(), confKey.barcodeRegistServerUrl.name());
                break;
            case 2:
                url = this.config.getModuleProperty(confKey.barcode.name(), confKey.qrcodeRegistServerUrl.name());
        }

        return url;
    }

    /**
     * Builds a JSON POST body, makes sure the download directory exists, and fires the request
     * asynchronously; the listener gets the outcome. For example, type 1 with data "ABC" sends
     * keys Contents="ABC" and CodeType="CODE128", while type 2 sends only Contents.
     */
    public final void requestBarcode(String path, int type, String fileName, String data, RequestListener listener) {
        MHttpManager httpManager = new MHttpManager();
        httpManager.setRequestMethod("POST");
        httpManager.setRequestURL(this.getRegistUrl(type));

        try {
            JSONObject e = new JSONObject();
            e.put("Contents", data);
            if(type == 1) {
                e.put("CodeType", "CODE128");
            }

            httpManager.setBodyData(e.toString());
        } catch (JSONException exception) {
            MXPReportHandler.getInstance().reportThrowable(exception);
            LogUtil.log("MBarcode", exception);
        }

        httpManager.setRequestHeader("Content-Type", "application/json");
        httpManager.setRequestHeader("User-Agent", MxpBaseProperties.userAgent);
        File file = new File(path);
        // A failed mkdirs is logged, and the request still goes ahead with the same destination.
        if(!file.exists()) {
            boolean success = file.mkdirs();

            if(!success) {
                LogUtil.log("MBarcode" , "Couldn't make dir " + file);
            }
        }

        // The response is written to path/fileName; BBarcode later rebuilds this same path for its
        // success reply.
        httpManager.setDownloadDestinationPath(path, fileName);
        httpManager.requestAsynchronous(listener);
    }

    /**
     * Returns false if the directory is missing, if listing it fails, or if any file deletion
     * fails. Otherwise the result is whether the directory itself was deleted. Entries that are
     * not regular files do not change result, so a subdirectory met before any successful deletion
     * returns false. A subdirectory left in place also makes the final root.delete fail.
     */
    public final boolean deleteBarcodeFiles () {
        // This is the same directory that BBarcode's remoteEncode passes to requestBarcode.
        File root = new File ( activity.getExternalFilesDir(null) + "/barcode"); // get /barcode dir file
        if ( !root.exists() )
            return false;

        boolean result = false;

        File[] files = root.listFiles(); // get files in /barcode dir
        if ( files == null )
            return false;
        for ( File file : files ) {
            if (file.isFile()) {
                result = file.delete();
            }

            if(!result) {
                return false;
            }
        }

        result = root.delete(); // delete /barcode file

        return result;
    }

    static {
        // These extra keys are used by startScan and startEncode; "FILE_NAME" matches the literal
        // that BBarcode puts on its encode intents.
        CALLBACK_KEY = "CALLBACK";
        FILE_NAME_KEY = "FILE_NAME";
    }

    /**
     * The constants are used through name() as configuration keys: barcode is the module, and the
     * other two are property names.
     */
    enum confKey {
        barcode,
        barcodeRegistServerUrl,
        qrcodeRegistServerUrl
    }
}

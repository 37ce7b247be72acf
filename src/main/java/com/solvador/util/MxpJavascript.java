/*
 * Lazily creates one shared instance that reads the asset "mxp.mtd" in its constructor and keeps
 * it as a string for getEngineJavaScript. Only the Context passed on the first getInstance call is
 * stored, and later contexts are ignored. If reading fails, the error is reported, printed and
 * logged, and the string stays null.
 */
package com.solvador.util;

import android.content.Context;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MxpJavascript {

	private static MxpJavascript _instance;

	private final String PROJECT_NAME = "MxpJavascript";
	
	private String engineJavaScript;
	
	private Context ctx;

	
	public static synchronized MxpJavascript getInstance(Context ctx) {
		if (null == _instance)
			_instance = new MxpJavascript(ctx);

		return _instance;
	}

	/**
	 * Copies the asset into a byte array in chunks through a buffer sized by available(); the
	 * input stream is closed in finally on every path, and errors while closing it are ignored.
	 */
	private byte[] readFromFileByByte(String name) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = ctx.getAssets().open(name);
            
            ByteArrayOutputStream osForInputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[inputStream.available()];
            int bufferSize = 0;
            while ((bufferSize = inputStream.read(buffer)) > 0) {
                osForInputStream.write(buffer, 0, bufferSize);
            }
            try {
                osForInputStream.close();
            } catch (Exception e) {
            	MXPReportHandler.getInstance().reportThrowable(e);
            	e.printStackTrace();
            }
            return osForInputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
    }

	private MxpJavascript(Context ctx) {
		this.ctx = ctx;
		try {
			byte[] encodeData = readFromFileByByte("mxp.mtd");
			// Decodes the bytes with the platform default charset.
			engineJavaScript = new String(encodeData);


		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
			LogUtil.log(PROJECT_NAME, e);
		}
	}

	public String getEngineJavaScript() {
		return engineJavaScript;
	}

}

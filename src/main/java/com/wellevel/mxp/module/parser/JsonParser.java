/*
 * Persists one JSON object as text in a file named by a directory and a file name, keeping it in
 * the json field between calls. load reads the whole file into memory before parsing it, and save
 * writes the field's current text in a single write. Every failure is reported to
 * MXPReportHandler, logged, and turned into a false result instead of an exception.
 */
package com.wellevel.mxp.module.parser;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object starts empty and is replaced by a successful load, so save writes "{}" unless
 * load or another member sets it.
 */
public final class JsonParser implements Parser {

	private static final String TAG = "MJsonParser";
	private File file;
	private JSONObject json;

	public JsonParser() {
		json = new JSONObject();
	}

	@Override
	public final boolean validate(String name) {
		// No check is made, so any name passes.
		return true;
	}

	@Override
	public final boolean save(String path, String name) {
		file = new File(path, name);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// getBytes() with no argument encodes with the platform default charset.
				fos.write(json.toString().getBytes());
				return true;
			} catch (IOException ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(TAG, ex);
				return false;
			} finally {
				// A failure to close is reported and logged, but it does not change the true
				// result already returned.
				try {
					fos.close();
				} catch (IOException ex) {
					MXPReportHandler.getInstance().reportThrowable(ex);
					LogUtil.log(TAG, ex);
				}
			}
		} catch (FileNotFoundException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}

	@Override
	public final boolean load(String path, String name, boolean fromAsset) {
		// The content read is accumulated and parsed into json; a true result means the file was
		// readable and held a valid JSON object.
		file = new File(path, name);
		BufferedReader br;
		try {
			// The fromAsset flag is not consulted, so path is always a file-system directory.
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}

		StringBuffer buf = new StringBuffer(1024);
		char[] cbuf = new char[1024];

		try {
			int read = br.read(cbuf);
			while (read != -1) {
				// Only the count actually read is appended, so a 2500-character file arrives as
				// 1024, 1024 and 452 characters before read returns -1.
				buf.append(cbuf, 0, read);
				read = br.read(cbuf);
			}
			try {
				br.close();
			} catch (Exception ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(TAG, ex);
			}
			try {
				// If parsing throws, json keeps its previous object.
				json = new JSONObject(buf.toString());
			} catch (JSONException ex) {
				MXPReportHandler.getInstance().reportThrowable(ex);
				LogUtil.log(TAG, ex);
				return false;
			}
			return true;
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log(TAG, ex);
			return false;
		}
	}
}

package com.solvador.r2client.engine;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.solvador.MXPApplication;
import com.solvador.command.MXPBaseActivity;
import com.solvador.exception.FileExistsException;
import com.solvador.log.LogUtil;
import com.solvador.util.PrefManager;
import com.solvador.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches www.jet file and unzips into inner storage
 * 
 */
public final class R2InitializeTask extends AsyncTask{

	/**
	 * Destination root for copyAssets and copyAssetFile; it must be assigned before either runs.
	 */
	private File baseDir;
	private MXPBaseActivity activity;
	
	
	private String versionTag ;
	

	
	public R2InitializeTask(MXPBaseActivity activity){
		this.activity = activity;	
		
	}
	
	
	
	/**
	 * A background thread. Can safely block
	 */
	protected final Object doInBackground(Object... arg0) {
		try {
			baseDir = new File(activity.getFilesDir(), "");
			String pathOfWww = baseDir.toString() + "/www";
			
			
			File file = new File(pathOfWww);
			// if dir exists, delete recursively
			if (file.exists()) {
				// When www exists but is not a directory, neither extraction nor copying runs.
				if (file.isDirectory()) {
					try {
							deleteRecursively(file);
					} catch (FileExistsException e) {
						e.printStackTrace();
					}
					/*
					 * Try to unzip with progress.
					 */
					try {
						R2DeviceEngineStatus.removeUpdateTimeFile(activity);

						ZipUtil zipUtil = new ZipUtil();

						FileInputStream is = activity.getAssets().openFd("www.jet").createInputStream();

						ZipInputStream zis = null;

						ZipEntry zentry = null;
						int count = 0;
						// This first stream is consumed just to count non-directory entries, so an
						// archive with 2 folders and 5 files gives 5; a fresh stream is opened for
						// extraction.
						zis = new ZipInputStream(is);

						while ((zentry = zis.getNextEntry()) != null) {
							if (!zentry.isDirectory()) {
								count++;
							}
						}

						File jetFilePath = new File(baseDir, "www");
						zipUtil.unzipStream(activity.getAssets().openFd("www.jet").createInputStream(), jetFilePath, null, count);
					}
					catch(Exception e) {
						/*
						 * Unzip failed. try to copy here.
						 */
						copyAssets("www");
					}
				}
			} else {
				copyAssets("www");
			}
			
			// initialize or clear the PatchKeys
			PrefManager pref = PrefManager.getInstance(MXPApplication.getContext());
			// Both keys are written with "0" on every run.
			pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
			pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
			
			if(pref.getString2(PrefManager.PatchKey.appVersion.name()) == null) {
				pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
				pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
			}
			
			
		} 
		catch (IOException e) {		
			// Only IOException is caught here; the task still returns null and onPostExecute runs.
			LogUtil.log("R2InitializeTask", e);
		}
		return null;
	}
	
	
	
	/**
	 * Called on the UI thread before doInBackground
	 */
	protected final void onPreExecute(){
		// Runs on the UI thread, so the popup is built, labelled and shown before any file work
		// starts; showLoadingPopup is called again after the null check, creating a new window and
		// label each time.
		if(LoadingPopup.getPopup() == null){
			LoadingPopup.showLoadingPopup(activity);
		}
		LoadingPopup.showLoadingPopup(activity);
		LoadingPopup.setLoadingText("Initializing...");
		LoadingPopup.showPopupAtCenter();
		
	}
	
	/**
	 * Called on the UI thread after doInBackground
	 */
	protected final void onPostExecute(Object result){
		// Closes the popup and debug panel, then finishes the activity with no result set.
		LoadingPopup.dismissLoadingPopup();
		DebugPanel.hide();
		DebugPanel.setWindowAlpha(false);
		super.onPostExecute(result);
		
		// quietly finish the activity
		activity.finish();
	}




	/**
	 * Same deletion, extraction and preference reset as doInBackground, but IOException propagates
	 * to the caller.
	 */
	private void initWwwResources() throws IOException {
		// copy all the assets file to internal storage
		baseDir = new File(activity.getFilesDir(), "");
		String pathOfWww = baseDir.toString() + "/www";
		File file = new File(pathOfWww);
		// if dir exists, delete recursively
		if (file.exists()) {
			if (file.isDirectory()) {
				try {
						deleteRecursively(file);
				} catch (FileExistsException e) {
					e.printStackTrace();
				}
				/*
				 * Try to unzip with progress.
				 */
				try {
					R2DeviceEngineStatus.removeUpdateTimeFile(activity);

					ZipUtil zipUtil = new ZipUtil();

					FileInputStream is = activity.getAssets().openFd("www.jet").createInputStream();

					ZipInputStream zis = null;

					ZipEntry zentry = null;
					int count = 0;
					zis = new ZipInputStream(is);

					while ((zentry = zis.getNextEntry()) != null) {
						if (!zentry.isDirectory()) {
							count++;
						}
					}

					File jetFilePath = new File(baseDir, "www");
					zipUtil.unzipStream(activity.getAssets().openFd("www.jet").createInputStream(), jetFilePath, null, count);
				}
				catch(Exception e) {
					/*
					 * Unzip failed. try to copy here.
					 */
					copyAssets("www");
				}
			}
		} else {
			copyAssets("www");
		}


		// initialize or clear the PatchKeys
		PrefManager pref = PrefManager.getInstance(MXPApplication.getContext());
		pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
		pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");

		if(pref.getString2(PrefManager.PatchKey.appVersion.name()) == null) {
			pref.putString(PrefManager.PatchKey.appVersion.name(), "0");
			pref.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
		}
	}

	

	private void copyAssets(String path) throws IOException {
		String[] list = activity.getAssets().list(path);
		// AssetManager.list returns an empty array for a plain file, so an empty list is streamed
		// as a file to the same relative path under baseDir. Otherwise the path is a folder: it is
		// created if missing and each child is copied recursively, e.g. www, then www/index.html.
		if (list.length == 0) {
			AssetManager assetManager = activity.getAssets();
			String resStr = baseDir.toString()+"/" + path;
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(path);
				out = new FileOutputStream(resStr);
				// Copies in 1024-byte chunks until read returns -1; a failed open or write is
				// logged and the method returns normally, with both streams closed in finally.
				byte[] buffer = new byte[1024];
				int read = in.read(buffer);
				while (read != -1) {
					out.write(buffer, 0, read);
					read = in.read(buffer);
				}
				out.flush();
			} catch (IOException e) {
				LogUtil.log("R2InitializeTask", "IOException Do Nothing");
				LogUtil.log("R2InitializeTask", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LogUtil.log("R2InitializeTask", "resource update copy file error");
						LogUtil.log("R2InitializeTask", e);
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LogUtil.log("R2InitializeTask", "resource update copy file error");
						LogUtil.log("R2InitializeTask", e);
					}
				}
			}
		} else {
			String fullPath = new File(activity.getFilesDir(), "").toString() + "/"
					+ path;
			File file = new File(fullPath);
			if (!file.exists()) {
				file.mkdir();
			}
			for (int i = 0; i < list.length; ++i) {
				copyAssets(path + "/" + list[i]);
			}
		}
	}

	/**
	 * Copies one asset to the same relative path under baseDir, with no check for subfolders.
	 */
	private void copyAssetFile(String filename) {
		AssetManager assetManager = activity.getAssets();
		String resStr = baseDir.toString()+"/" + filename;

		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(filename);
			out = new FileOutputStream(resStr);
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
			out.flush();
		} catch (IOException e) {
			LogUtil.log("R2InitializeTask", "IOException Do Nothing");
			LogUtil.log("R2InitializeTask", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LogUtil.log("R2InitializeTask", "resource update copy file error");
					LogUtil.log("R2InitializeTask", e);
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.log("R2InitializeTask", "resource update copy file error");
					LogUtil.log("R2InitializeTask", e);
				}
			}
		}
	}
	
	

	
	private boolean deleteRecursively(File f) throws FileExistsException {
		
		// Children go first because a directory must be empty to be removed; the first failed
		// delete throws, leaving later siblings in place.
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				deleteRecursively(child);
			}
		}
		if (!f.delete()) {
			throw new FileExistsException("could not delete: " + f.getName());
		}
		return true;
	}

	

	
}

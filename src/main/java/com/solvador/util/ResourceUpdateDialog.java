/*
 * Runs a patch update through its dialogs. The check dialog's OK button calls downloadPatch for
 * index 0, and each DownloadCallback success downloads the next encrypted archive. After the last
 * download, decryptAndUnzipPatch decrypts an archive and unzips it on a background thread; its
 * unzip listener then moves to the next index, or after the last one stores the version and
 * reloads the page. The progress dialog and the static updating flag are shared with
 * DownloadCallback: cancel buttons and error paths set the flag true, which halts the next step,
 * and each ending dismisses the progress dialog and sets it to null. Failures open the retry, stop
 * or no-space alert.
 */
package com.solvador.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

import com.wellevel.mxp.module.comm.callback.RequestInfo;
import com.solvador.MXPApplication;
import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseDelegator;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.util.crypto.FileCrypter;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.crypto.AesCipher;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdateDialog extends UpdateUtil {

	/**
	 * Dialog kinds for buildDialog. DownloadCallback passes the literal 2, so DIALOG_RETRY must
	 * keep that value.
	 */
	private static int DIALOG_CHECK = 1;
	private static int DIALOG_RETRY = 2;
	private static int DIALOG_STOP = 3;
	private static int DIALOG_NO_SPACE = 4;
	private static int DIALOG_EXTRA = 5;
	
    /**
     * Shared with DownloadCallback. It is null once an update has ended, which the posted UI
     * runnables check before touching it, and downloadPatch builds a new one when it finds null.
     */
    ProgressDialog progressDialog = null;
    /**
     * Last alert built by showAlert, kept so dismissAlertDialog can close it.
     */
    private AlertDialog alertDialog = null;
    MxpActivity activity;
    MxpBaseDelegator delegator2;

    /**
     * Builds the progress dialog for the first download; neither the back key nor a touch outside
     * closes it, only its cancel button.
     */
    public ResourceUpdateDialog(MxpActivity _activity) {
    	activity = _activity;
		progressDialog = new ProgressDialog((MXPBaseActivity)activity);
		progressDialog.setTitle(StringResolver.getInstance().lookupString("mxp_resourceupdate_alertTitle_updating"));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		final ResourceUpdateDialog dialog = this;
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, StringResolver.getInstance().lookupString("mxp_resourceupdate_alertBtn_cancel"), new OnClickListener() {
			@Override public void onClick(DialogInterface dialog2, int which) {
				// Cancel stops the transfer through the HTTP manager's flag and sets updating, so
				// a following downloadPatch call skips its download and a finishing last download
				// skips unpacking.
				dialog.httpManager.bCommCancel = true;
                ResourceUpdateDialog.setUpdating(true);

			}
		});
		
    	super.init(activity, "file");
	}
    /**
     * Same progress dialog as the activity constructor, but it also keeps the delegator, which the
     * cancel paths and the unzip listener use to reach the web view.
     */
    public ResourceUpdateDialog(MxpBaseDelegator delegator ) {
        this.delegator2 = delegator;
        this.activity = delegator.getMxpActivity();
        progressDialog = new ProgressDialog((MXPBaseActivity)activity);
        progressDialog.setTitle(StringResolver.getInstance().lookupString("mxp_resourceupdate_alertTitle_updating"));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        final ResourceUpdateDialog dialog = this;
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, StringResolver.getInstance().lookupString("mxp_resourceupdate_alertBtn_cancel"), new OnClickListener() {
            @Override public void onClick(DialogInterface dialog2, int which) {
                dialog.httpManager.requestCommCancel();
                ResourceUpdateDialog.setUpdating(true);
                
                // Cancelling before a page has loaded (no URL or about:blank) reloads it;
                // otherwise the current page stays.
                String url = delegator.getAppView().getUrl();
                if (url == null || "about:blank".equals(url)) {
                    reloadPage();
                }

            }
        });

        super.init(activity, "file");
    }


	/**
	 * Decrypts and unpacks archive index of patchList, then chains to index + 1 from the unzip
	 * listener until patchCount archives are done. checkMap is only passed on to the next call,
	 * and ruif goes to the next call and the success callback.
	 */
	public void decryptAndUnzipPatch(final JSONArray patchList, final int index, final int patchCount, final HashMap<?, ?> checkMap, final ResourceUpdateIF ruif) {
		
		// The encrypted archive is read from externalDir, where downloadPatch saved it, and the
		// plain one is written under storageDir with the same index, e.g. download_enc1.zip
		// becomes download_1.zip.
		File sourceZip = new File(externalDir + File.separator + tempDirName + File.separator + "download_enc" + index + ".zip");
        File destinationZip = new File(storageDir + File.separator + tempDirName + File.separator + "download_" + index + ".zip");
        FileCrypter decryptor = new FileCrypter(new AesCipher());
       
        // room is needed for twice the size of the encrypted archive
        long freeSpace = spaceShortfall(sourceZip.length() << 1L);
        // Unpacking goes on only when spaceShortfall returns a negative number; zero or more opens
        // the no-space dialog. A 10 MB archive asks for 20 MB.
        if(freeSpace < 0 ) {
        	try {

        	    // Decryption runs on the calling thread, so the plain archive is written before
        	    // the unzip thread that reads it is started.
        	    decryptor.decryptFile(sourceZip, destinationZip);

        		
        		JSONObject patchObj = patchList.getJSONObject(index);
                final String patchVersion = patchObj.getString("patchVersion");
                final String patchName = patchObj.getString("patchName");
                
        		// The cancel button is hidden while unpacking, and the message shows the patch
        		// name and position, e.g. (2/3) for index 1 of 3.
        		activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						if (progressDialog == null) return; // the update ended, and let its dialog go, before this ran
						progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
						progressDialog.setMessage(patchName + "\n" + StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_unzipping") + " (" + (index+1) + "/" + patchCount  + ")");
					}
        		});

        		
        		// The arguments are copied into fields so each archive's listener keeps its own
        		// index; currentIndex is what advances to the next archive.
        		RequestInfo.MessageListener messageListener = new RequestInfo.MessageListener() {
            		private ResourceUpdateDialog dialog = ResourceUpdateDialog.this;
            		private int pos = index;
            		private String version = patchVersion;
            		private int count = patchCount;
            		private JSONArray list = patchList;
            		private HashMap<?, ?> params = checkMap;
            		private ResourceUpdateIF callback = ruif;
            		private int currentIndex = pos;

					@Override
					public void onResult(final int totalSize, final int fileSize, String errMsg) {
					    
						// A fileSize of zero or less is treated as a failed unzip. Otherwise
						// progress is the share of bytes unpacked, e.g. 300 of 1200 gives 25.
						if (fileSize > 0){
							dialog.progressDialog.setMax(100);
							dialog.progressDialog.setProgress((int) ((double) totalSize / fileSize * 100));
							// Once all bytes are unpacked, resetDirectory runs on the plain
							// archive and the patch version is saved and pushed into the page. The
							// version is stored after each archive, so a later failure leaves the
							// last finished patch recorded.
							if (totalSize >= fileSize) {
								dialog.resetDirectory(tempDirName + File.separator + "download_" + pos + ".zip");
		                		PrefManager.getInstance(MXPApplication.getContext()).putString(PrefManager.PatchKey.currentPatchVersion.name(), version);		                		
		                		// JSONObject.quote escapes the version into a JavaScript string
		                		// literal, so quotes in it cannot break the statement.
		                		dialog.delegator2.sendJavascript("device.patchVersion = " + JSONObject.quote(version) + ";");

								
		                		// With count 2, index 0 moves on to decrypt index 1, and index 1
		                		// finishes: the temp directory is reset, the progress dialog is
		                		// closed, web view history and cache are cleared on the UI thread,
		                		// success is reported with 0 and the page is reloaded.
		                		if (currentIndex >= count - 1) {

									dialog.resetDirectory(tempDirName);

									dialog.progressDialog.dismiss();
									dialog.progressDialog = null;

									if(dialog.activity != null) {

										dialog.activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {

												delegator.clearHistory();
												delegator.getAppView().clearCache(true);
											}
										});

									}

									if(callback != null) {
										callback.sendSuccessCallback(0);
									}
									reloadPage();
								} else {
									currentIndex++;
									dialog.decryptAndUnzipPatch(list, currentIndex, count, params, callback);
								}
							}
						} else {
							// Without a size there is no progress to show, so the temp directory
							// is reset and the update ends with the stop dialog.
							dialog.resetDirectory(tempDirName);
							dialog.progressDialog.dismiss();
							dialog.progressDialog = null;
							dialog.buildDialog(DIALOG_STOP, null, 0, null);
						}
						
					}
        		};
        		
        		
        		String fileName = "download_" + index + ".zip";
        		// Unzipping runs on a daemon thread, which does not keep the JVM alive; its
        		// results arrive through messageListener.
        		Thread decompXThread = new UnzipThread(this, fileName, messageListener);
        		decompXThread.setDaemon(true);
        		decompXThread.start();
				// The progress dialog is shown only while no cancel or error has set the updating
				// flag.
				if (!ResourceUpdateDialog.updating) {

					progressDialog.show();
				}


			} catch (InvalidKeyException e) {
				// Each catch reports the error and ends the update with the stop dialog; the
				// Throwable catch also takes a JSONException from the patch entry and any runtime
				// error.
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (NoSuchAlgorithmException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (NoSuchPaddingException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (IllegalBlockSizeException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (BadPaddingException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			} catch (Throwable e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
				buildDialog(DIALOG_STOP, null, 0, null);
			}
		} else {
		    buildDialog(DIALOG_NO_SPACE, null, 0, null);
		}
	}
		
	/**
	 * Starts the download of archive index into the temp directory under externalDir as
	 * download_encN.zip. DownloadCallback calls this again for the next index and, after the last,
	 * starts decryptAndUnzipPatch.
	 */
	public void downloadPatch(final JSONArray patchList, final int index, final int patchCount, final ResourceUpdateIF ruif) {
		
		// The progress dialog is null after a retry or stop, so a new one is built. Unlike the
		// activity constructor's dialog, its cancel button also checks delegator2 before
		// reloading.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog((MXPBaseActivity)activity);
			progressDialog.setTitle(StringResolver.getInstance().lookupString("mxp_resourceupdate_alertTitle_updating"));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
            
            final ResourceUpdateDialog dialog = this;
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, StringResolver.getInstance().lookupString("mxp_resourceupdate_alertBtn_cancel"), new OnClickListener() {
				@Override public void onClick(DialogInterface dialog2, int which) {
					dialog.httpManager.bCommCancel = true;
					ResourceUpdateDialog.setUpdating(true);
					
					String url = delegator2 != null ? delegator2.getAppView().getUrl() : null;
	                if (delegator2 != null && (url == null || "about:blank".equals(url))) {
	                    reloadPage();
	                }

				}
			});
		}
		
		String destination = externalDir.toString() + File.separator + tempDirName;
		try {
			JSONObject patchObj = patchList.getJSONObject(index);
            final String patchUrl = patchObj.getString("patchUrl");
            final String patchName = patchObj.getString("patchName");
			
            final ResourceUpdateDialog dialog = this;
    		activity.runOnUiThread(new Runnable() {
				@Override public void run() {
					// The style is set here as well because a dialog rebuilt above has none yet.
					dialog.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.progressDialog.setMessage(patchName + "\n" + StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_downloading") + " (" + (index+1) + "/" + patchCount  + ")");
				}
    		});
    		
    		DownloadCallback listener = new DownloadCallback(this, index, patchCount, patchList, ruif);
			// A set updating flag means a cancel or error happened; no download starts and the
			// flag is reset to false instead.
			if (!ResourceUpdateDialog.updating) {
				download(patchUrl, destination, "download_enc" + index + ".zip", listener);
				progressDialog.show();
			} else {
				setUpdating(false);
			}
			
		} catch (JSONException e) {
			// A malformed patch entry is only reported; no download starts and no dialog opens.
			MXPReportHandler.getInstance().reportThrowable(e);
			e.printStackTrace();
		}
		
	}



	/**
	 * Shows one of the alert kinds on the UI thread and always returns null; types other than 1 to
	 * 4 show nothing. Only the check dialog reads patchList and patchCount.
	 */
	public Dialog buildDialog(int dialogType, final JSONArray patchList, final int patchCount, final ResourceUpdateIF ruif) {


		if (dialogType == DIALOG_CHECK) {
			// Clears the flag so the download started by OK is not skipped.
			ResourceUpdateDialog.setUpdating(false);
			
			final ResourceUpdateDialog dialog = this;
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog2, int which) {
					dialog.downloadPatch(patchList, 0, patchCount, ruif);
				}
			};

			String patchName = null;
			try {
				patchName = patchList.getJSONObject(0).getString("patchName");
			} catch (JSONException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}


			String title = StringResolver.getInstance().lookupString("mxp_resourceupdate_alertTitle_updateAlarm");
			String message;
			// For several patches the first name is shown with the count of the rest, e.g.
			// patchCount 3 formats the name with 2.
			if(patchCount == 1){
				message = patchName + " " + StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_check");
			} else {
				message = StringResolver.getInstance().formatString("mxp_resourceupdate_alertMsg_check",
						patchName, (Integer)(patchCount-1))
						+ " " + StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_check");
			}
			String positive = StringResolver.getInstance().lookupString("mxp_resourceupdate_btn_ok");
			String negative = StringResolver.getInstance().lookupString("mxp_resourceupdate_alertBtn_cancel");
			activity.runOnUiThread(new Runnable() {
				private ResourceUpdateDialog owner = ResourceUpdateDialog.this;

                private String titleText = title, messageText = message, positiveText = positive, negativeText = negative;
                private OnClickListener listener = okListener;
                private ResourceUpdateIF callback = ruif;
				
				@Override public void run() {
					owner.showAlert(titleText, messageText, positiveText, negativeText, listener, callback);
				}
			});
			
			
		} else if (dialogType == DIALOG_RETRY) {
			// A live progress dialog means a transfer was under way; the flag is set so a pending
			// download step halts, and the dialog is closed.
			if (progressDialog != null) {
				ResourceUpdateDialog.setUpdating(true);
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			final ResourceUpdateDialog dialog = this;
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog2, int which) {
					try {
						// OK starts over from checking the patch server, with the same callback.
						dialog.checkPatch(MxpBaseProperties.patchServerUrl, ruif);
					} catch (JSONException e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						e.printStackTrace();
					}
				}
			};
			
			String title = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_fail");
			String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_retry");
			String positive = StringResolver.getInstance().lookupString("mxp_resourceupdate_btn_ok");
			String negative = StringResolver.getInstance().lookupString("mxp_resourceupdate_alertBtn_cancel");
			activity.runOnUiThread(new Runnable() {
                private ResourceUpdateDialog owner = ResourceUpdateDialog.this;

                private String titleText = title, messageText = message, positiveText = positive, negativeText = negative;
                private OnClickListener listener = okListener;
                private ResourceUpdateIF callback = ruif;
				
				@Override public void run() {
					owner.showAlert(titleText, messageText, positiveText, negativeText, listener, callback);
				}
			});
			
		} else if (dialogType == DIALOG_STOP) {

			// Unlike retry, the flag is set even without a progress dialog, and the delegator's
			// own progress dialog is closed too.
			ResourceUpdateDialog.setUpdating(true);
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}


			// delegator2 is only set by the delegator constructor. After the activity
			// constructor it is null, so there is no delegator progress dialog to close.
			if (delegator2 != null && delegator2.getProgressDialog() != null) {
				delegator2.getProgressDialog().dismiss();
				delegator2.setProgressDialog(null);
			}

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog2, int which) {
					ResourceUpdateDialog.setUpdating(false);

                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
					activity.finish();
				}
			};
			
			String title = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_fail");
			String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_stop");
			String positive = StringResolver.getInstance().lookupString("mxp_resourceupdate_btn_ok");
			String negative = "";
			activity.runOnUiThread(new Runnable() {
                private ResourceUpdateDialog owner = ResourceUpdateDialog.this;

                private String titleText = title, messageText = message, positiveText = positive, negativeText = negative;
                private OnClickListener listener = okListener;
                private ResourceUpdateIF callback = ruif;
				
				@Override public void run() {
					// only the negative button is shown, labelled with the OK text
					owner.showAlert(titleText, messageText, negativeText, positiveText, listener, callback);
				}
			});
			

		} else if (dialogType == DIALOG_NO_SPACE) {
		    
		    if (progressDialog != null) {
                ResourceUpdateDialog.setUpdating(true);
                progressDialog.dismiss();
                progressDialog = null;
            }
		    
            // OK clears the flag, closes any progress dialog left and calls finishUpdate, without
            // a fail callback.
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog2, int which) {
                    ResourceUpdateDialog.setUpdating(false);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    finishUpdate();
                }
            };
            
            String title = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_fail");
            String message = StringResolver.getInstance().lookupString("mxp_resourceupdate_error_nospace");
            String positive = StringResolver.getInstance().lookupString("mxp_resourceupdate_btn_ok");
            String negative = "";
            activity.runOnUiThread(new Runnable() {
                private ResourceUpdateDialog owner = ResourceUpdateDialog.this;

                private String titleText = title, messageText = message, positiveText = positive, negativeText = negative;
                private OnClickListener listener = okListener;
                private ResourceUpdateIF callback = ruif;
                
                @Override public void run() {
                    owner.showAlert(titleText, messageText, positiveText, negativeText, listener, callback);
                }
            });
            
		}
		return null;
	}
	
	/**
	 * Builds and shows a non-cancellable alert. The positive button, added only for a non-empty
	 * label, runs okListener; the negative button always ends the update.
	 */
	public void showAlert(String title, String message, String positiveBtn, String negativeBtn, DialogInterface.OnClickListener okListener, final ResourceUpdateIF ruif) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);

		builder.setCancelable(false);
		if (!"".equals(positiveBtn))
			builder.setPositiveButton(positiveBtn, okListener);

		builder.setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog2, int which) {
				dialog2.cancel();
				setUpdating(false);
				
			    String url;
                // The page is reloaded when the delegator's web view has no URL or shows
                // about:blank. Otherwise, including when delegator2 is null, ruif gets the fail
                // code 202; finishUpdate runs in both cases.
                if (delegator2 != null && ((url = delegator2.getAppView().getUrl()) == null || "about:blank".equals(url))) {
                    reloadPage();
                } else {
                    if (ruif != null) ruif.sendFailCallback( 202 );
                }
				
				finishUpdate();
			}
		});
		
		alertDialog = builder.create();
		alertDialog.setTitle(title);
		if (activity != null)
			alertDialog.show();
	}
	/**
	 * Closes the last alert only if one was built and the activity is present and not destroyed;
	 * otherwise it does nothing.
	 */
	public void dismissAlertDialog(){
		if(alertDialog != null&& activity != null && !activity.isDestroyed()){
			alertDialog.dismiss();
		}
	}
	
	/**
	 * Ends an update: asks an MXPBaseActivity to run its R2 client, then clears
	 * isExecutingUpdateResource whatever the activity is, null included.
	 */
	private void finishUpdate() {
        if (activity != null && activity instanceof MXPBaseActivity) {
            ((MXPBaseActivity)activity).runR2Client();
        }

		R2DeviceEngineStatus.isExecutingUpdateResource = false;
	}

}

/*
 * Hosts the signature view in a layout found by resource name at runtime and returns the saved
 * image path to the caller. The intent extras penSize, penColor, title, quality and format set the
 * pen, the header text and the output encoding. If the layout is missing, the activity finishes at
 * once with RESULT_CANCELED and isExistLayout false. The OK button saves the view as PNG when
 * format is 0 and as JPEG otherwise, then finishes with RESULT_OK, fileUri and isExistLayout true.
 * An empty path from saving means failure, and the activity stays open after an alert.
 */
package com.solvador.command.signature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ScreenCaptureUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureManager extends Activity {
	Context context;
	MSignatureView signatureView;
	private String text;
	
	private int penSize;
	private int penColor;
	private String title;
	private int quality;
	private int format;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ScreenCaptureUtil.setScreenCapturable(this);
		super.onCreate(savedInstanceState);
		context = this;
		int id = getResources().getIdentifier("mxp_signature", "layout", getPackageName());
		// getIdentifier returns 0 when no layout of that name exists.
		if(id > 0 ){
			setContentView(id);
			loadSettings();
			bindButtons();
		}else {
			Intent i = new Intent();
			i.putExtra("isExistLayout",false);
			this.setResult(RESULT_CANCELED,i);
			finish();
		}
		
	}

	private void loadSettings(){
		signatureView = (MSignatureView) findViewById(getResources()
				.getIdentifier("mxp_signature", "id", getPackageName()));
		Intent i = getIntent();
		// getExtras() must be non-null; absent int keys read as 0 and an absent title reads as
		// null.
		penSize = i.getExtras().getInt("penSize");
		penColor = i.getExtras().getInt("penColor");
		title = i.getExtras().getString("title");
		quality = i.getExtras().getInt("quality");
		format = i.getExtras().getInt("format");
		signatureView.setPenSize(penSize);
		signatureView.setPenColor(penColor);
		TextView tv = (TextView) findViewById(getResources().getIdentifier("mxp_signature_title", "id", getPackageName()));
		tv.setText(title);
		
	}

	private void bindButtons() {
		ImageButton back = (ImageButton) findViewById(getResources()
				.getIdentifier("mxp_signature_back", "id", getPackageName()));
		ImageButton clear = (ImageButton) findViewById(getResources()
				.getIdentifier("mxp_signature_clear", "id", getPackageName()));
		ImageButton ok = (ImageButton) findViewById(getResources()
				.getIdentifier("mxp_signature_ok", "id", getPackageName()));
		// Back finishes without calling setResult, so the caller gets the default canceled result.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				signatureView.clear();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				String fileUri = saveSignature(signatureView);
				// Failure paths return an empty string and have already shown an alert, so the
				// activity stays open.
				if(!"".equals(fileUri)){
					Intent i = new Intent();
					i.putExtra("fileUri", fileUri);
					i.putExtra("isExistLayout",true);
					SignatureManager.this.setResult(RESULT_OK,i);
					finish();
				}
				
			}
		});
	}

	private String saveSignature(View v) {
		String fileStringUri = "";
		FileOutputStream ostream = null;
		try {
			if(!isSdCardMounted()){
				showAlert(getResources().getIdentifier("mxp_signature_check_SDCard", "string", getPackageName()));
				return fileStringUri;
			}
			String timeStamp = String.valueOf(System.currentTimeMillis());
			String jpgflName = "mxp_signature_" + timeStamp;
			// The drawing cache captures the view as rendered, so an untouched view is saved with
			// its prompt text.
			v.buildDrawingCache();
			Bitmap b = v.getDrawingCache();
			
			String dirPath = String.format("%s%s", getExternalFilesDir(null),
					"/mxp_signature".concat(String.format("%s", "")));
			File dir = new File(dirPath);
			// Creates the mxp_signature folder under the app's external files directory if it does
			// not exist.
			dir.mkdirs();
			
			File file;
			if(format == 0){
				file = new File(dir, jpgflName + ".png");
				ostream = new FileOutputStream(file);
				// PNG is lossless, so quality only changes the output in the JPEG branch.
				b.compress(Bitmap.CompressFormat.PNG, quality, ostream);
				ostream.flush();
			}else {
				file = new File(dir, jpgflName + ".jpg");
				ostream = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.JPEG, quality, ostream);
				ostream.flush();
			}
			fileStringUri = file.getAbsolutePath();
		} catch (Exception e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("SignatureManager",  e);
			showAlert(getResources().getIdentifier("mxp_signature_error", "string", getPackageName()));
		} finally {
			// Runs on every path, including the early not-mounted return, where the stream is
			// still null.
			if (ostream != null) {
				try {
					ostream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fileStringUri;
	}
	
	/**
	 * True only when shared storage is mounted for reading and writing.
	 */
	private static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Takes a string resource id; the OK button only dismisses the dialog.
	 */
	private void showAlert(int message){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    private SignatureManager activity;

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
		    }

		});
		alertbox.setTitle("Alert");
		alertbox.setMessage(message);
		alertbox.show();
	}
}

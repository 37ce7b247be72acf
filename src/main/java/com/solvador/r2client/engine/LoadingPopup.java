/*
 * Builds and controls one full-screen popup, a spinning icon above a status label, kept in static
 * fields that every caller shares. showLoadingPopup must run first, because it stores the activity
 * and creates the label and window that the other methods read. Showing is deferred to the UI
 * thread, while dismissing acts at once. The showPending flag links the two, so a dismiss issued
 * before the deferred show runs keeps the popup from appearing.
 */
package com.solvador.r2client.engine;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.util.DrawableColorUtil;

public final class LoadingPopup {
	
	private static MXPBaseActivity activity;
	private static PopupWindow popup;
	
	/**
	 * Set by showPopupAtCenter and cleared by dismissLoadingPopup; volatile because it is written
	 * on the caller's thread and read on the UI thread inside the posted runnable.
	 */
	private static volatile boolean showPending;
	
	private static TextView loadingText;
	
	public static void showLoadingPopup(MXPBaseActivity activity){
		LoadingPopup.activity = activity;
		
		LinearLayout mainLinearLayout = new LinearLayout(LoadingPopup.activity.getContext());
		LinearLayout.LayoutParams mainLinearLayoutParams = new LinearLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mainLinearLayout.setGravity(Gravity.CENTER);
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mainLinearLayout.setLayoutParams(mainLinearLayoutParams);

		
		LinearLayout.LayoutParams loadingTextParams = new LinearLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		ImageView progressBar = new ImageView(LoadingPopup.activity.getContext());
		progressBar.setImageDrawable(LoadingPopup.activity.getResources().getDrawable(DrawableColorUtil.getDrawableResourceId("refresh.png", LoadingPopup.activity.getContext())));
		RotateAnimation anim;

		// Rotates from 360 to 0 degrees around the image centre, so the icon turns
		// counterclockwise once every 800 ms, repeating forever at constant speed.
		anim = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		anim.setDuration(800);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());

		progressBar.setDrawingCacheEnabled(true);
		progressBar.startAnimation(anim);

		mainLinearLayout.addView(progressBar);
		
		loadingText = new TextView(LoadingPopup.activity.getContext());
		loadingText.setGravity(Gravity.CENTER);
		loadingText.setLayoutParams(loadingTextParams);
		loadingText.setText("Loading...");
		
		
		
		mainLinearLayout.addView(loadingText);
		
		
		
		
		// The window is only created here and shown later by showPopupAtCenter; each call replaces
		// the previous window and label.
		popup = new PopupWindow(mainLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	}


	public static void showPopupAtCenter(){
		showPending = true;
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				// Posting to the app view queues the show behind work already pending there; the
				// popup is centred on that view with no offset.
				activity.getAppView().post(new Runnable() {

					@Override
					public void run() {

						if (showPending) {
							popup.showAtLocation(activity.getAppView(), Gravity.CENTER, 0, 0);
						}
					}
				});
			}
		});
	}
	
	public static void dismissLoadingPopup()
	{
		showPending = false;
		if(popup !=null && popup.isShowing())
		{
			try {
				popup.dismiss();
			} catch (Exception e) {
				//eat it
			}
		}
	}
	
	public static PopupWindow getPopup(){
		return popup;
	}
	
	
	/**
	 * Runs on the UI thread because the label may only be changed there; the label must already
	 * exist from showLoadingPopup.
	 */
	public static void setLoadingText(final String text){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				loadingText.setText(text);
				
			}
		});
		
	}
	
}

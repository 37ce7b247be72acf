/*
 * Builds one side popup, shared through static fields, that offers two debug actions over the host
 * activity's app view. create() must run first. It stores the activity and, only when no popup
 * exists yet, builds a grey layout with a header, a scrolling column of two touchable icons and a
 * bottom logo. It wraps that layout in a PopupWindow 100 dp wide and full height. show2() displays
 * the popup at the right edge, hide() dismisses it, and setWindowAlpha() dims or restores the
 * activity window. The refresh icon reloads the app view and closes the panel; the initialize icon
 * asks for confirmation first.
 */
package com.solvador.r2client.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;

/**
 * All members are static, so every caller shares one popup and one activity reference.
 */
public final class DebugPanel {
	// ****** Static Fields ******

	private static PopupWindow popupWindow = null;

	/**
	 * Set by create(). show2(), setWindowAlpha() and the touch handlers dereference it, so calling
	 * them before create() throws a NullPointerException.
	 */
	private static MXPBaseActivity activity = null;

	// ****** Methods ******

	public static void create(MXPBaseActivity mxp) {
		activity = mxp;
		// The popup is built once. Later calls only replace the stored activity, so views built
		// for an earlier activity keep that activity's context.
		if (getPopupWindow() == null) {
			activity.getAppView().getContext();

			// The braces after each constructor are plain blocks that scope the child views; they
			// do nothing at runtime.
			RelativeLayout layout = new RelativeLayout(activity.getContext()); {
				layout.setBackgroundColor(Color.parseColor("#cccccc"));

				RelativeLayout rTop = new RelativeLayout(activity.getContext()); {
					RelativeLayout.LayoutParams l1P = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 100);
					l1P.addRule(RelativeLayout.ALIGN_PARENT_TOP);

					TextView tv1 = new TextView(activity.getContext());
					tv1.setLayoutParams(l1P);
					tv1.setGravity(Gravity.CENTER);
					tv1.setText("DEBUG");
					tv1.setTypeface(null, Typeface.BOLD);
					tv1.setTextColor(Color.parseColor("#999999"));
					tv1.setBackgroundColor(Color.parseColor("#cccccc"));

					RelativeLayout.LayoutParams l2P = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					l2P.addRule(RelativeLayout.BELOW, tv1.getId());
					// Together with the 10 px height set below, this draws a thin grey divider
					// inset 30 px on each side.
					l2P.setMargins(30, 80, 30, 0);

					TextView tv2 = new TextView(activity.getContext());
					tv2.setLayoutParams(l2P);
					tv2.setHeight(10);
					tv2.setBackgroundColor(Color.parseColor("#999999"));

					rTop.addView(tv1);
					rTop.addView(tv2);
				}

				RelativeLayout rBottom = new RelativeLayout(activity.getContext()); {
					RelativeLayout.LayoutParams lP = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 100);
					lP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					ImageView iv = new ImageView(activity.getContext());
					iv.setImageDrawable(activity.getResources().getDrawable(getDrawableId("logo.png", activity.getContext())));
					iv.setBackgroundColor(Color.parseColor("#cccccc"));

					rBottom.addView(iv, lP);
				}

				FrameLayout.LayoutParams lpScroll = new FrameLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				ScrollView scroll = new ScrollView(activity.getContext());
				// The 100 px top and bottom padding match the 100 px height of the header and logo
				// rows, which sit at the top and bottom of the same parent.
				scroll.setPadding(0, 100, 0, 100);
				scroll.setLayoutParams(lpScroll);

				LinearLayout linear = new LinearLayout(activity.getContext()); {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					linear.setGravity(Gravity.CENTER);
					linear.setOrientation(LinearLayout.VERTICAL);
					linear.setLayoutParams(params);
					linear.setFocusableInTouchMode(true);
					linear.setVerticalScrollBarEnabled(true);

					RelativeLayout r1 = new RelativeLayout(activity.getContext()); {
						r1.setPadding(0, 0, 0, 50);

						RelativeLayout.LayoutParams l1Image = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						l1Image.addRule(RelativeLayout.CENTER_HORIZONTAL);
						ImageView iv1 = new ImageView(activity.getContext());
						iv1.setImageDrawable(activity.getResources().getDrawable(getDrawableId("appbar_refresh_white.png", activity.getContext())));
						iv1.setLayoutParams(l1Image);
						iv1.setBackgroundColor(Color.parseColor("#999999"));
						// Uses raw touch events. DOWN darkens the icon as press feedback, UP
						// restores the colour and acts, and CANCEL only restores it. Returning
						// true consumes DOWN, which is what lets the later UP reach this listener.
						iv1.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setBackgroundColor(Color.DKGRAY);
									break;
								case MotionEvent.ACTION_UP:
									v.setBackgroundColor(Color.parseColor("#999999"));
									// UP acts wherever the finger is lifted, because no check is
									// made against the icon's bounds.
									activity.getAppView().reload();
									hide();
									// Closing the panel also puts the activity window back to full
									// opacity.
									setWindowAlpha(false);
									break;
								case MotionEvent.ACTION_CANCEL:
									v.setBackgroundColor(Color.parseColor("#999999"));
									break;
								}
								return true;
							}
						});

						RelativeLayout.LayoutParams l2Label = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						l2Label.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						TextView tv1 = new TextView(activity.getContext());
						tv1.setGravity(Gravity.CENTER);
						tv1.setLayoutParams(l2Label);
						tv1.setText("refresh");

						r1.addView(iv1);
						r1.addView(tv1);
					}

					RelativeLayout r2 = new RelativeLayout(activity.getContext()); {
						r2.setPadding(0, 0, 0, 50);

						RelativeLayout.LayoutParams l3Image = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						l3Image.addRule(RelativeLayout.CENTER_HORIZONTAL);
						ImageView iv2 = new ImageView(activity.getContext());
						iv2.setImageDrawable(activity.getResources().getDrawable(getDrawableId("appbar_initialize_white.png", activity.getContext())));
						iv2.setLayoutParams(l3Image);
						iv2.setBackgroundColor(Color.parseColor("#999999"));
						iv2.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setBackgroundColor(Color.DKGRAY);
									break;
								case MotionEvent.ACTION_UP:
									v.setBackgroundColor(Color.parseColor("#999999"));
					                // The touch callback already runs on the UI thread, so
					                // runOnUiThread executes the dialog code at once instead of
					                // queueing it.
					                activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					        				alert.setTitle("R2 Initialize");
											alert.setMessage("Trying to initialize this app. If it is finished, this app will be terminated itself. Do you want to continue?");
											// Not cancelable, so the back key or an outside tap
											// cannot dismiss the dialog; the user must pick OK or
											// Cancel.
											alert.setCancelable(false);
					                        alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					                            public void onClick(DialogInterface dialog, int which) {
					                            	// Writes the current time to the update-time file
					                            	// before the task starts. On this path the panel
					                            	// stays open and the window keeps its alpha, unlike
					                            	// Cancel.
					                            	R2DeviceEngineStatus.setUpdateTime(activity);
					                                dialog.cancel();
					                                new R2InitializeTask(activity).execute(0);
					                            }
					                        });
					                        alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					                            public void onClick(DialogInterface dialog, int which) {
					                                dialog.cancel();
					                                // Cancel closes the panel and restores full window
					                                // opacity, matching what refresh does.
					                                hide();
					    							setWindowAlpha(false);
					                            }
					                        });
					                        AlertDialog alertDialog = alert.create();
					                        alertDialog.show();
										}
					    			});
									break;
								case MotionEvent.ACTION_CANCEL:
									v.setBackgroundColor(Color.parseColor("#999999"));
									break;
								}
								return true;
							}
						});

						RelativeLayout.LayoutParams l4Label = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						l4Label.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						TextView tv2 = new TextView(activity.getContext());
						tv2.setGravity(Gravity.CENTER);
						tv2.setLayoutParams(l4Label);
						tv2.setText("initialize");

						r2.addView(iv2);
						r2.addView(tv2);
					}

					// Adding r1 before r2 places refresh above initialize in the vertical column.
					linear.addView(r1);
					linear.addView(r2);
				}

				scroll.addView(linear);

				layout.addView(rTop);
				layout.addView(scroll);
				layout.addView(rBottom);
			}

			DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
			int widthPx = 100;
			// Converts 100 dp to pixels using the display density; for example, a density of 2.0
			// gives 200 px. The float result is truncated by the cast.
			widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthPx, dm);

			popupWindow = new PopupWindow(
					layout , widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}


	/**
	 * Runs on the UI thread, then posts to the app view's queue, so the popup is shown after work
	 * already pending on that view. It does not check for a missing popup, so it fails if create()
	 * has not run.
	 */
	public static void show2() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getAppView().post(new Runnable() {
					@Override
					public void run() {
						popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
						// RIGHT gravity with zero offsets pins the full-height panel to the right
						// edge of the app view's window.
						popupWindow.showAtLocation(activity.getAppView(), Gravity.RIGHT, 0, 0);
					}
				});
			}
		});
	}

	/**
	 * Does nothing when no popup exists. If dismiss() throws, the shared reference is cleared so
	 * the next create() builds a new popup. After a normal dismiss, the same popup is kept for
	 * reuse.
	 */
	public static void hide() {
		PopupWindow pw = getPopupWindow();
		if (pw != null) {
			try {
				pw.dismiss();
			} catch (Exception e) {
				popupWindow = null;
			}
		}
	}

	/**
	 * Returns null until create() builds the popup, and again after a dismiss that threw.
	 */
	public synchronized static PopupWindow getPopupWindow() {
		return popupWindow;
	}

	/**
	 * Can be called from any thread because the change is posted to the UI thread. true sets the
	 * whole activity window to alpha 0.5; false sets it to 1.0.
	 */
	public static void setWindowAlpha(final boolean hasAlpha) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
				if (hasAlpha) {
					lp.alpha = 0.5f;
				} else {
					lp.alpha = 1.0f;
				}
				// The attributes are edited on a copy, so they must be written back for the window
				// to change.
				activity.getWindow().setAttributes(lp);
			}});
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of bm with corners rounded at a 12 px radius. A
	 * rounded rectangle is painted as a mask, then SRC_IN draws bm only where the mask is opaque,
	 * so the corners stay transparent and bm itself is left unchanged.
	 */
	private static Bitmap roundCorners(Bitmap bm) {
		Bitmap dst= Bitmap.createBitmap(bm.getWidth(),bm.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		final int height = bm.getHeight();
		final int width = bm.getWidth();
		// The mask only needs to be opaque. SRC_IN keeps the bitmap's own colours, so this grey
		// never shows in the result.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;
		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent, so the area outside the rounded rectangle
		// stays empty.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);
		// 回傳圖片類別
		return dst;
	} 

	/**
	 * Looks up a drawable resource by file name in the app's own package. For example, "logo.png"
	 * becomes "logo", and "a.b.png" becomes "a.b". If no resource matches, getIdentifier returns
	 * 0, and the callers' getDrawable(0) then throws Resources.NotFoundException.
	 */
	private static int getDrawableId(String drawableName, Context context) {
		// Strip the file extension to get the resource name.
		int pos = drawableName.lastIndexOf('.');
		if (pos != -1) drawableName = drawableName.substring(0, pos);
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}
}

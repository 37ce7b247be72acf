/*
 * Bridges JavaScript calls to a separate web dialog Activity and keeps a shared record of that
 * dialog's header styling. The "open" action turns a page path and an options object into an
 * Intent carrying a WebDialogProperties bundle, copies header settings into HeaderCache, and
 * launches WebDialogActivity for a result. onActivityResult later restores orientation and window
 * flags and, on RESULT_OK, calls the page's close callback with the data stored by
 * "setCloseCallbackData" or "close". The three set-header actions parse JSON, apply it to views on
 * the UI thread while the calling thread waits on a CountDownLatch, and update HeaderCache. The
 * three get-header actions answer from HeaderCache after checking that the matching view exists.
 * HeaderCache and closeCallbackData are static, so every instance of this plugin in the process
 * shares them.
 */
package com.solvador.command.webdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvador.MXPApplication;
import com.solvador.R;
import com.solvador.api.MxpActivity;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.layout.FullScreenManager;
import com.solvador.command.orientation.OrientationController;
import com.solvador.command.webdialog.model.WebDialogButtonProperties;
import com.solvador.command.webdialog.model.WebDialogCustomProperties;
import com.solvador.command.webdialog.model.WebDialogProperties;
import com.solvador.command.webdialog.model.WebDialogTitleProperties;
import com.solvador.log.LogUtil;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.BitmapUtil;
import com.solvador.util.DrawableColorUtil;
import com.solvador.util.UpdateUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BWebDialog extends CordovaPlugin {

	/**
	 * Tags the startActivityForResult call in "open". onActivityResult runs the close callback
	 * only for results carrying this code, while orientation and window flags are restored for any
	 * result.
	 */
	private static int REQUEST_CODE = 3920349;
	/**
	 * Host activity, cast once in initialize. The header actions use its root layout, and the
	 * close action finishes it.
	 */
	MxpActivity activity = null;
	WebView webView = null;
	private LinearLayout layout;
	private String cachedValue;
	/**
	 * Outcome of the latest set-header action. It is cleared on entry and set true by the
	 * UI-thread runnable only after every requested property has been applied and cached. It is
	 * read after the latch is released to choose between success and error.
	 */
	boolean headerUpdated = false;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The casts assume the host Activity is an MxpActivity and the Cordova engine's view is an
		// android.webkit.WebView; otherwise initialization fails with ClassCastException. Both
		// references are kept for the later actions.
		activity = (MxpActivity) cordova.getActivity();
		this.webView = (WebView) webView.getEngine().getView();
		activity.getRootLayout();
		super.initialize(cordova, webView);
	}

	@Override
	public void onNewIntent(Intent data) {
		super.onNewIntent(data);
	}

	/**
	 * Synchronized on the class because the field is static and is written by "open",
	 * "setCloseCallbackData" and "close", while onActivityResult reads it. Passing null clears the
	 * value, and the callback then receives the literal null.
	 */
	private static synchronized void setCloseCallbackData(JSONObject data) {
		closeCallbackData = data;
	}

	/**
	 * Argument appended to the close callback script. Because it is static, one value is shared by
	 * every instance of this plugin in the process, and whatever was set last is what
	 * onActivityResult prints. Example: {"ok":true} with callback name onClose produces
	 * onClose({"ok":true}).
	 */
	private static JSONObject closeCallbackData;

	@Override
	public boolean execute(final String action, final JSONArray args,
						   final CallbackContext callbackContext) throws JSONException {
		// Dispatches on the action name. Each branch answers through callbackContext and returns
		// true, including an unknown action, which gets error(); failures therefore reach
		// JavaScript as error callbacks rather than as a false return. A JSONException thrown
		// while reading args in any branch lands in the outer catch, which reports it and answers
		// error().
		LogUtil.log("BWebDialog", "execute call, action : " + action + ", data : " + args.toString());
		try {
			if (action.equals("open")) {
                // Runs before any header value of this dialog is written into HeaderCache.title,
                // leftButton or rightButton below.
                HeaderCache.init();
                final Intent intent = new Intent(activity, WebDialogActivity.class);
                final WebDialogProperties properties = new WebDialogProperties();
                WebDialogCustomProperties custom = null;

				// The caller's current requested orientation is stored as the default so that
				// onActivityResult can put it back after the dialog Activity returns.
				int requestedOrientation = activity.getRequestedOrientation();
				OrientationController.setDefaultOrientation(requestedOrientation);

				// Cleared for each new dialog so that callback data left from an earlier dialog is
				// not delivered when this one closes. Until something sets it again, the callback
				// receives null.
				setCloseCallbackData(null);
				// Positional arguments: index 0 is the page URI, 1 the options object and 2 the
				// name of the JavaScript close callback. A missing or wrongly typed entry throws
				// JSONException, and the outer catch answers error() before anything is launched.
				String uriString = args.getString(0);
				JSONObject options = args.getJSONObject(1);
				String closeCB = args.getString(2);
				if (!uriString.startsWith("http://") && !uriString.startsWith("https://")) {
					if (!MxpBaseProperties.useResourcePatch && !R2DeviceEngineStatus.isDebuggable) {
						uriString = "file:///android_asset/www/" + uriString;
					} else {
						uriString = "file://" + UpdateUtil.storageDir.toString()
								+ File.separator + UpdateUtil.webDirName + File.separator + uriString;
					}
				}
				LogUtil.log("BWebDialog", "option = " + options.toString());
				// The close callback name travels in the Intent, and both boolean flags are set
				// true for every launch from this action.
				intent.putExtra(WebDialogOptionKeys.urlKey, uriString);
				intent.putExtra(WebDialogOptionKeys.closeCallbackKey, closeCB);
				intent.putExtra(WebDialogOptionKeys.isInvokeKey, true);
				intent.putExtra(WebDialogOptionKeys.webDialogCallKey, true);

				// Plain header texts are copied into both the properties bundle and HeaderCache,
				// so the get actions can report them even without a custom block. A custom
				// headerTitle or button object further down clears its cache map first and
				// replaces these entries.
				if (hasValue(options, WebDialogOptionKeys.headerTitleTextKey))
                {
                    properties.headerTitleText = options.getString(WebDialogOptionKeys.headerTitleTextKey);
                    HeaderCache.title.put(WebDialogOptionKeys.textKey, properties.headerTitleText);
                }
				if (hasValue(options, WebDialogOptionKeys.headerBackButtonTextKey))
                {
                    properties.headerBackButtonText = options.getString(WebDialogOptionKeys.headerBackButtonTextKey);
                    HeaderCache.leftButton.put(WebDialogOptionKeys.textKey, properties.headerBackButtonText);
                }
				if (hasValue(options, WebDialogOptionKeys.headerCloseButtonTextKey))
                {
                    properties.headerCloseButtonText = options
                            .getString(WebDialogOptionKeys.headerCloseButtonTextKey);
                    HeaderCache.rightButton.put(WebDialogOptionKeys.textKey, properties.headerCloseButtonText);
                }
				// Footer texts and headerTextAlign go only into the properties bundle. Nothing
				// about the footer is cached or readable through the get actions.
				if (hasValue(options, WebDialogOptionKeys.footerBackButtonTextKey))
					properties.footerBackButtonText = options
							.getString(WebDialogOptionKeys.footerBackButtonTextKey);
				if (hasValue(options, WebDialogOptionKeys.footerForwardButtonTextKey))
					properties.footerForwardButtonText = options
							.getString(WebDialogOptionKeys.footerForwardButtonTextKey);
				if (hasValue(options, WebDialogOptionKeys.footerSystemBrowserButtonTextKey))
					properties.footerSystemBrowserButtonText = options
							.getString(WebDialogOptionKeys.footerSystemBrowserButtonTextKey);
				if (hasValue(options, WebDialogOptionKeys.headerTextAlignKey))
					properties.headerTextAlign = options.getString(WebDialogOptionKeys.headerTextAlignKey);

				// Each custom section is optional and independent. A present section clears its
				// cache map before filling it, so that widget's cache entries come only from the
				// custom object and not from the plain texts cached above.
				if (hasValue(options, WebDialogOptionKeys.customKey)) {
					JSONObject customOptions = options.getJSONObject(WebDialogOptionKeys.customKey);

					custom = new WebDialogCustomProperties();

					if (hasValue(customOptions, WebDialogOptionKeys.headerTitleKey)) {
                        // Only values that parseTitleProperties actually set are cached, with -1
                        // treated as an unset font size. visible is always cached because the
                        // parser defaults it to "true".
                        HeaderCache.title.clear();
                        custom.headerTitle = parseTitleProperties(customOptions
                                .getJSONObject(WebDialogOptionKeys.headerTitleKey));
                        if (custom.headerTitle.text != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.textKey, custom.headerTitle.text);
                        }
                        if (custom.headerTitle.image != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.imageKey, custom.headerTitle.image);
                        }
                        if (custom.headerTitle.font != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.fontKey, custom.headerTitle.font);
                        }
                        if (custom.headerTitle.fontSize != -1) {
                            HeaderCache.title.put(WebDialogOptionKeys.fontSizeKey, custom.headerTitle.fontSize);
                        }
                        if (custom.headerTitle.textColor != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.textColorKey, custom.headerTitle.textColor);
                        }
                        if (custom.headerTitle.backgroundColor != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.backgroundColorKey,
                                    custom.headerTitle.backgroundColor);
                        }
                        if (custom.headerTitle.visible != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.visibleKey, custom.headerTitle.visible);
                        }
                        if (custom.headerTitle.textAlign != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.textAlignKey, custom.headerTitle.textAlign);
                        }
                        if (custom.headerTitle.autoScrollDirection != null) {
                            HeaderCache.title.put(WebDialogOptionKeys.autoScrollDirectionKey,
                                    custom.headerTitle.autoScrollDirection);
                        }
                    }
					if (hasValue(customOptions, WebDialogOptionKeys.headerLeftButtonKey)) {
                        // Same pattern as the title, with highlightedImage in place of background
                        // colour and auto-scroll direction. useCustomClickEvent is parsed into the
                        // properties but not cached.
                        HeaderCache.leftButton.clear();
                        custom.headerLeftButton = parseButtonProperties(customOptions
                                .getJSONObject(WebDialogOptionKeys.headerLeftButtonKey));
                        if (custom.headerLeftButton.text != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.textKey, custom.headerLeftButton.text);
                        }
                        if (custom.headerLeftButton.image != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.imageKey, custom.headerLeftButton.image);
                        }
                        if (custom.headerLeftButton.font != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.fontKey, custom.headerLeftButton.font);
                        }
                        if (custom.headerLeftButton.fontSize != -1) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.fontSizeKey, custom.headerLeftButton.fontSize);
                        }
                        if (custom.headerLeftButton.textColor != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.textColorKey, custom.headerLeftButton.textColor);
                        }
                        if (custom.headerLeftButton.highlightedImage != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.highlightedImageKey,
                                    custom.headerLeftButton.highlightedImage);
                        }
                        if (custom.headerLeftButton.visible != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.visibleKey, custom.headerLeftButton.visible);
                        }
                        if (custom.headerLeftButton.textAlign != null) {
                            HeaderCache.leftButton.put(WebDialogOptionKeys.textAlignKey, custom.headerLeftButton.textAlign);
                        }
                    }
					if (hasValue(customOptions, WebDialogOptionKeys.headerRightButtonKey)) {
                        // Mirror of the left-button block for the right button, filling
                        // HeaderCache.rightButton.
                        HeaderCache.rightButton.clear();
                        custom.headerRightButton = parseButtonProperties(customOptions
                                .getJSONObject(WebDialogOptionKeys.headerRightButtonKey));
                        if (custom.headerRightButton.text != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.textKey, custom.headerRightButton.text);
                        }
                        if (custom.headerRightButton.image != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.imageKey, custom.headerRightButton.image);
                        }
                        if (custom.headerRightButton.font != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.fontKey, custom.headerRightButton.font);
                        }
                        if (custom.headerRightButton.fontSize != -1) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.fontSizeKey, custom.headerRightButton.fontSize);
                        }
                        if (custom.headerRightButton.textColor != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.textColorKey, custom.headerRightButton.textColor);
                        }
                        if (custom.headerRightButton.highlightedImage != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.highlightedImageKey,
                                    custom.headerRightButton.highlightedImage);
                        }
                        if (custom.headerRightButton.visible != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.visibleKey, custom.headerRightButton.visible);
                        }
                        if (custom.headerRightButton.textAlign != null) {
                            HeaderCache.rightButton.put(WebDialogOptionKeys.textAlignKey, custom.headerRightButton.textAlign);
                        }
                    }

					// headerColor is handled after headerTitle, so it overwrites any
					// backgroundColor the custom title supplied. Both are stored under the same
					// backgroundColor cache key, and the later put wins.
					if (hasValue(customOptions, WebDialogOptionKeys.headerColorKey)) {
                        custom.headerColor = customOptions.getString(WebDialogOptionKeys.headerColorKey);
                        if (HeaderCache.title.containsKey(WebDialogOptionKeys.backgroundColorKey)) {
                            HeaderCache.title.remove(WebDialogOptionKeys.backgroundColorKey);
                        }
                        HeaderCache.title.put(WebDialogOptionKeys.backgroundColorKey, custom.headerColor);
                    }
					// properties.custom stays null when the options carry no custom block.
					properties.custom = custom;
				}

				// An argument whose text is "{}" counts as absent. Because getString on a nested
				// object yields its JSON text, an empty object {} is dropped, while {"id":3} is
				// passed on as the string {"id":3}.
				if (hasValue(options, WebDialogOptionKeys.argumentKey)){
					String argument = options.getString(WebDialogOptionKeys.argumentKey);
					if(argument != null &&  !"{}".equals(argument)){
						properties.argument = argument;
					}
				}

				// autoScrollDirection uses the same "{}" exclusion and is stored as a string.
				if(hasValue(options, WebDialogOptionKeys.autoScrollDirectionKey)){
					String autoScrollDirection = options.getString(WebDialogOptionKeys.autoScrollDirectionKey);
					if(autoScrollDirection != null && !"{}".equals(autoScrollDirection)){
						properties.autoScrollDirection = autoScrollDirection;
					}
				}

				// The string check only decides whether to read the flag. The value itself comes
				// from optBoolean, which accepts a boolean or the strings true/false in any case
				// and otherwise yields false; for example, "yes" gives false.
				if(hasValue(options, WebDialogOptionKeys.useOldThemeKey)){
					String useOldTheme = options.getString(WebDialogOptionKeys.useOldThemeKey);
					if(useOldTheme != null && !"{}".equals(useOldTheme)) {
						properties.useOldTheme = options.optBoolean(WebDialogOptionKeys.useOldThemeKey, false);
					}
				}

				// The request header object is stored as its JSON text, so {"Accept":"text/html"}
				// becomes that exact string.
				if(hasValue(options, WebDialogOptionKeys.reqHeaderValuesKey)){
					properties.reqHeaderValues = options.getJSONObject(WebDialogOptionKeys.reqHeaderValuesKey).toString();
				}

				// The properties object travels as an Intent extra, so its contents are fixed at
				// launch. Later header changes go through the set-header actions instead.
				intent.putExtra(WebDialogOptionKeys.propertiesKey, properties);
				// Passing this plugin to startActivityForResult routes the dialog's result back to
				// this instance's onActivityResult. success() is sent right after the launch, not
				// when the dialog closes; closing is reported separately by running the close
				// callback script.
				cordova.startActivityForResult((CordovaPlugin) this, intent, REQUEST_CODE);
				callbackContext.success();
				return true;

			} else if (action.equals("setCloseCallbackData")) {
				// Stores the first argument for the next close callback. It must be a JSON object,
				// or JSONException sends the reply through the outer catch.
				setCloseCallbackData(args.getJSONObject(0));
				callbackContext.success();
				return true;

			} else if (action.equals("close")) {
				// The host-close notification is posted to the WebView's thread, where getUrl is
				// read, because WebView methods must be called on that thread.
				final MXPBaseActivity baseActivity = (MXPBaseActivity) cordova.getActivity();
				webView.post(new Runnable() {
					@Override
					public void run() {
						MXPApplication.getNativePluginHandler(baseActivity).onWebViewClose(baseActivity, webView, webView.getUrl());
					}
				});
                // The runnable is queued before the optional data is read. If a non-object first
                // argument makes this action answer error() through the outer catch, the
                // notification is still sent, but finish() is not reached.
                if(args.length() > 0) {
                    setCloseCallbackData(args.getJSONObject(0));
                }
                // Close data is stored before finish(), so it is already in place when the
                // dialog's result is delivered.
                activity.finish();
				callbackContext.success();
				return true;

			} else if (action.equals("setHeaderTitleProperties")) {
				headerUpdated = false;
				if(args.length() > 0) {
					// If args are empty or the root layout has no children, nothing is applied.
					// The reply is then an error.
					if(activity.getRootLayout().getChildCount() > 0) {
						// The latch lets the Cordova calling thread block until the UI-thread view
						// changes are done. countDown in the finally block releases it on every
						// exit of the runnable, including an unchecked exception such as a missing
						// view. await then also makes the runnable's write to headerUpdated
						// visible to this thread.
						final CountDownLatch titleLatch = new CountDownLatch(1);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Parsing happens inside the runnable, before any view is
									// touched. A bad value, such as a non-numeric fontSize, is
									// caught below, reported, and turned into error() with the
									// header unchanged.
									WebDialogTitleProperties properties = parseTitleProperties(args.getJSONObject(0));
									LinearLayout rootLayout = activity.getRootLayout();
									TextView title = (TextView) rootLayout.findViewById(WebDialogActivity.getTitleViewId());

									// The title TextView and its HorizontalScrollView are looked
									// up by ids supplied by WebDialogActivity. The cast assumes
									// the title id names a TextView.
									HorizontalScrollView scrollView = (HorizontalScrollView)rootLayout.findViewById(WebDialogActivity.getTitleScrollViewId());

									// ErrorPacket.isWiderThanScreen is asked about the title as it
									// is now, before any new text is set. When text is also given,
									// the same check and startMarquee call run again after setText
									// below.
									if (properties.autoScrollDirection != null) {
										if(ErrorPacket.isWiderThanScreen(title, activity)){
											ErrorPacket.startMarquee(title, properties.autoScrollDirection);
										}
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.autoScrollDirectionKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.autoScrollDirectionKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.autoScrollDirectionKey, properties.autoScrollDirection);
									}

									// attachToScrollView runs before setText, and the width test
									// runs after it, so the test sees the new text.
									if (properties.text != null) {
										ErrorPacket.attachToScrollView(title, scrollView);
										title.setText(properties.text);

										if(ErrorPacket.isWiderThanScreen(title, activity)){
											ErrorPacket.startMarquee(title, properties.autoScrollDirection);
										}
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.textKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.textKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.textKey, properties.text);
									}

									if (properties.image != null) {
										// getDrawableId turns the image name into a drawable
										// resource id. A name with no matching drawable gives id
										// 0, which leaves the title with no background.
										title.setBackgroundResource(getDrawableId(properties.image, activity));
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.imageKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.imageKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.imageKey, properties.image);
									}

									if (properties.font != null) {
										// Typeface.create looks up a family by name and falls back
										// to the default family when the name is unknown, so a
										// misspelled font does not fail the call. The font name is
										// cached either way.
										title.setTypeface(Typeface.create(properties.font, Typeface.NORMAL));
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.fontKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.fontKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.fontKey, properties.font);
									}

									// Sizes are applied in dp. Zero and negative values are
									// skipped entirely, neither applied nor cached.
									if (properties.fontSize > 0) {
										title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, properties.fontSize);
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.fontSizeKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.fontSizeKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.fontSizeKey, properties.fontSize);
									}

									// The colour string is converted by
									// DrawableColorUtil.parseColor, and the original string is
									// what goes into the cache.
									if (properties.textColor != null) {
										title.setTextColor(DrawableColorUtil.parseColor(properties.textColor));
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.textColorKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.textColorKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.textColorKey, properties.textColor);
									}

									if (properties.backgroundColor != null) {
										// The background colour goes on the header layout, the
										// title's great-grandparent, and is cached, only when that
										// view is a RelativeLayout. Otherwise the colour is ignored.
										if(title.getParent().getParent().getParent() instanceof RelativeLayout) {
											((RelativeLayout) title.getParent().getParent().getParent())
													.setBackgroundColor(DrawableColorUtil.parseColor(properties.backgroundColor));
											if(HeaderCache.title.containsKey(WebDialogOptionKeys.backgroundColorKey)) {
												HeaderCache.title.remove(WebDialogOptionKeys.backgroundColorKey);
											}
											HeaderCache.title.put(WebDialogOptionKeys.backgroundColorKey, properties.backgroundColor);
										}
									}

									if (properties.visible == null) {
										title.setVisibility(View.VISIBLE);
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.visibleKey, "true");
									} else {
										// "true" in any letter case shows the title. Any other
										// text, for example "no" or "b", makes it INVISIBLE, which
										// keeps its space in the header. The raw string is cached
										// as given.
										if (properties.visible.toLowerCase().equals("true"))
											title.setVisibility(View.VISIBLE);
										else
											title.setVisibility(View.INVISIBLE);
										if(HeaderCache.title.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.visibleKey, properties.visible);
									}

									// Only left, center and right, matched case-sensitively,
									// change the gravity. Any other value leaves the gravity as it
									// was but is still cached and reported by
									// getHeaderTitleProperties.
									if (properties.textAlign != null) {
										if (properties.textAlign.equals("left"))
											title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
										else if (properties.textAlign.equals("center"))
											title.setGravity(Gravity.CENTER);
										else if (properties.textAlign.equals("right"))
											title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

										if(HeaderCache.title.containsKey(WebDialogOptionKeys.textAlignKey)) {
											HeaderCache.title.remove(WebDialogOptionKeys.textAlignKey);
										}
										HeaderCache.title.put(WebDialogOptionKeys.textAlignKey, properties.textAlign);
									}
									// Reached only when every block above ran without throwing.
									headerUpdated = true;

								} catch (JSONException ex) {
									MXPReportHandler.getInstance().reportThrowable(ex);
									LogUtil.log("BWebDialog", ex);
									headerUpdated = false;
								} finally {
									titleLatch.countDown();
								}
							}

						});

						// Wait for the UI thread to apply the properties before reporting the result.
						try{
							titleLatch.await();
						} catch (InterruptedException e) {
							// An interrupted wait counts as failure, even though the queued
							// runnable may still complete later and apply and cache its changes.
							headerUpdated = false;
						}
					}
				}

				// headerUpdated is reset at the start of this action, so this reads the result
				// of this call's runnable.
				if(headerUpdated) {
					callbackContext.success();
					return true;
				} else {
					callbackContext.error();
					return true;
				}

			} else if (action.equals("setHeaderLeftButtonProperties")) {
				// Same reset-apply-wait structure as the title action, driving the header left
				// button and HeaderCache.leftButton.
				headerUpdated = false;
				if(args.length() > 0) {
					if(activity.getRootLayout().getChildCount() > 0) {
						final CountDownLatch buttonLatch = new CountDownLatch(1);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WebDialogButtonProperties properties;
								try {
									properties = parseButtonProperties(args.getJSONObject(0));
									LinearLayout rootLayout = activity.getRootLayout();
									// Two views take part. The button found by
									// getHeaderLeftButtonId receives text, size, colour and
									// images. The inner element found by
									// getHeaderLeftButtonInnerButtonId has its visibility follow
									// whether there is text to show. layoutType is
									// R.layout.imgbutton whenever the button view is found.
									Button button = (Button) rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId());
									int layoutType = button != null ? R.layout.imgbutton : R.layout.button;
									View buttonElement = rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonInnerButtonId());
									// With useCustomClickEvent true, WebDialogEventHandler
									// attaches its custom left click listener to the inner element
									// before any other property is applied.
									if(properties.useCustomClickEvent)
										WebDialogEventHandler.addCustomLeftClickListener(buttonElement);

									if (properties.text != null) {
										buttonElement.setVisibility(View.VISIBLE);
										button.setText(properties.text);
										// The background depends on visible: exactly lower-case
										// "b" gives the transparent drawable, and any other value
										// gives the normal left-button background. visible is
										// never null here, because parseButtonProperties defaults
										// it to "true".
										rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setBackgroundResource(getDrawableId(properties.visible.equals("b")? WebDialogActivity.getTransparentButtonDrawableId():WebDialogActivity.getHeaderLeftButtonBackgroundDrawableId(), activity));

										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.textKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.textKey, properties.text);
									}

									if (properties.image != null) {
										// The plain image is set first. When a highlighted image
										// is also given, it is replaced by a StateListDrawable
										// built from the two asset bitmaps. The negative
										// state_pressed entry matches whenever the button is not
										// pressed and the positive one while it is, so exactly one
										// bitmap shows at a time.
										button.setBackgroundResource(getDrawableId(properties.image, activity));

										if (properties.highlightedImage != null) {
											StateListDrawable states = new StateListDrawable();
											Drawable normal =new BitmapDrawable(activity.getResources(),
													BitmapUtil.getInstance(activity).getAssetImageBitmap(properties.image));
											Drawable pressed = new BitmapDrawable(activity.getResources(),
													BitmapUtil.getInstance(activity).getAssetImageBitmap(properties.highlightedImage));
											states.addState(new int[]{ - android.R.attr.state_pressed }, normal);
											states.addState(new int[]{ android.R.attr.state_pressed }, pressed);
											button.setBackground(states);
										}

										// With an image, the inner element shows only when text
										// was also given. When layoutType is R.layout.button, it
										// is always hidden.
										if(layoutType == R.layout.button) {
											buttonElement.setVisibility(View.GONE);
										} else if(layoutType == R.layout.imgbutton){
											if (properties.text != null)
												buttonElement.setVisibility(View.VISIBLE);
											else
												buttonElement.setVisibility(View.GONE);
										}

										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.imageKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.imageKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.imageKey, properties.image);
									}

									// The font is recorded in HeaderCache.leftButton only; this
									// action does not change the button's typeface.
									if (properties.font != null) {
										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.fontKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.fontKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.fontKey, properties.font);
									}

									// As for the title, the size is applied in dp, and zero or
									// negative sizes are ignored.
									if (properties.fontSize > 0) {
										button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, properties.fontSize);
										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.fontSizeKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.fontSizeKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.fontSizeKey, properties.fontSize);
									}

									if (properties.textColor != null) {
										button.setTextColor(DrawableColorUtil.parseColor(properties.textColor));
										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textColorKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.textColorKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.textColorKey, properties.textColor);
									}

									// The branch for a missing visible value restores the normal
									// background and shows both views, caching "true".
									if (properties.visible == null) {
										rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setVisibility(View.VISIBLE);
										rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setBackgroundResource(getDrawableId(WebDialogActivity.getHeaderLeftButtonBackgroundDrawableId(), activity));
										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.visibleKey, "true");
										rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonInnerButtonId()).setVisibility(View.VISIBLE);
									} else {
										// Three visibility cases, matched in any letter case.
										// "false" makes the button and inner element INVISIBLE.
										// "b" shows them with a single-space label on the
										// transparent background, giving a blank but present
										// button. Anything else shows both. The raw string is
										// cached, so "B" is reported back as "B".
										if (properties.visible.toLowerCase().equals("false")) {
											rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setVisibility(View.INVISIBLE);
											rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonInnerButtonId()).setVisibility(View.INVISIBLE);
										} else {
											if(properties.visible.toLowerCase().equals("b")) {
												button.setText(" ");
												rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setBackgroundResource(getDrawableId(WebDialogActivity.getTransparentButtonDrawableId(), activity));
											}
											rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonId()).setVisibility(View.VISIBLE);
											rootLayout.findViewById(WebDialogActivity.getHeaderLeftButtonInnerButtonId()).setVisibility(View.VISIBLE);
										}
										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.visibleKey, properties.visible);
									}

									// Alignment follows the same case-sensitive left/center/right
									// rule as the title, applied to the button's text gravity.
									if (properties.textAlign != null) {
										if (properties.textAlign.equals("left"))
											button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
										else if (properties.textAlign.equals("center"))
											button.setGravity(Gravity.CENTER);
										else if (properties.textAlign.equals("right"))
											button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

										if(HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textAlignKey)) {
											HeaderCache.leftButton.remove(WebDialogOptionKeys.textAlignKey);
										}
										HeaderCache.leftButton.put(WebDialogOptionKeys.textAlignKey, properties.textAlign);
									}
									headerUpdated = true;

								} catch (JSONException ex) {
									MXPReportHandler.getInstance().reportThrowable(ex);
									LogUtil.log("BWebDialog", ex);
									headerUpdated = false;
								} finally {
									buttonLatch.countDown();
								}
							}
						});

						try{
							buttonLatch.await();
						} catch (InterruptedException e) {
							// As with the title, an interrupted wait reports error(), while the UI
							// runnable may still finish afterwards.
							headerUpdated = false;
						}
					}
				}

				if(headerUpdated) {
					callbackContext.success();
					return true;
				} else {
					callbackContext.error();
					return true;
				}
			} else if (action.equals("setHeaderRightButtonProperties")) {
				// Mirror of the left-button action for the right button, using the right-button
				// ids, background drawable, custom click listener and HeaderCache.rightButton.
				headerUpdated = false;
				if(args.length() > 0) {
					if(activity.getRootLayout().getChildCount() > 0) {
						final CountDownLatch buttonLatch = new CountDownLatch(1);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								WebDialogButtonProperties properties;
								try {
									properties = parseButtonProperties(args.getJSONObject(0));
									LinearLayout rootLayout = activity.getRootLayout();
									Button button = (Button) rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId());
									View buttonElement = rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonInnerButtonId());
									int layoutType = button != null ? R.layout.imgbutton : R.layout.button;
									if (properties.useCustomClickEvent)
										WebDialogEventHandler.addCustomRightClickListener(buttonElement);

									if (properties.text != null) {
										buttonElement.setVisibility(View.VISIBLE);
										button.setText(properties.text);

										// Background rule as for the left button: exactly "b"
										// selects the transparent drawable, and otherwise the
										// right-button background is used.
										rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setBackgroundResource(getDrawableId(properties.visible.equals("b")? WebDialogActivity.getTransparentButtonDrawableId():WebDialogActivity.getHeaderRightButtonBackgroundDrawableId(), activity));

										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.textKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.textKey, properties.text);
									}

									if (properties.image != null) {
										button.setBackgroundResource(getDrawableId(properties.image, activity));

										// Pressed and unpressed bitmaps are combined the same way
										// as for the left button.
										if (properties.highlightedImage != null) {
											StateListDrawable states = new StateListDrawable();
											Drawable normal = new BitmapDrawable(activity.getResources(),
													BitmapUtil.getInstance(activity).getAssetImageBitmap(properties.image));
											Drawable pressed = new BitmapDrawable(activity.getResources(),
													BitmapUtil.getInstance(activity).getAssetImageBitmap(properties.highlightedImage));
											states.addState(new int[]{ - android.R.attr.state_pressed }, normal);
											states.addState(new int[]{ android.R.attr.state_pressed }, pressed);
											button.setBackground(states);
										}

										if(layoutType == R.layout.button) {
											buttonElement.setVisibility(View.GONE);
										} else if(layoutType == R.layout.imgbutton){
											if (properties.text != null)
												buttonElement.setVisibility(View.VISIBLE);
											else
												buttonElement.setVisibility(View.GONE);
										}

										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.imageKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.imageKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.imageKey, properties.image);

									}

									// As on the left, the font is only cached and not applied to
									// the button.
									if (properties.font != null) {
										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.fontKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.fontKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.fontKey, properties.font);

									}

									if (properties.fontSize > 0) {
										button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, properties.fontSize);
										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.fontSizeKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.fontSizeKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.fontSizeKey, properties.fontSize);
									}

									if (properties.textColor != null) {
										button.setTextColor(DrawableColorUtil.parseColor(properties.textColor));
										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textColorKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.textColorKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.textColorKey, properties.textColor);
									}

									if (properties.visible == null) {
										rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setVisibility(View.VISIBLE);
										rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setBackgroundResource(getDrawableId(WebDialogActivity.getHeaderRightButtonBackgroundDrawableId(), activity));
										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.visibleKey, "true");
										rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonInnerButtonId()).setVisibility(View.VISIBLE);
									} else {
										// Same three visibility cases as the left button: "false"
										// hides, "b" blanks, anything else shows; the raw string
										// is cached.
										if (properties.visible.toLowerCase().equals("false")) {
											rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setVisibility(View.INVISIBLE);
											rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonInnerButtonId()).setVisibility(View.INVISIBLE);
										} else {
											if(properties.visible.toLowerCase().equals("b")) {
												button.setText(" ");
												rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setBackgroundResource(getDrawableId(WebDialogActivity.getTransparentButtonDrawableId(), activity));
											}
											rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonId()).setVisibility(View.VISIBLE);
											rootLayout.findViewById(WebDialogActivity.getHeaderRightButtonInnerButtonId()).setVisibility(View.VISIBLE);
										}
										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.visibleKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.visibleKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.visibleKey, properties.visible);
									}

									if (properties.textAlign != null) {
										if (properties.textAlign.equals("left"))
											button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
										else if (properties.textAlign.equals("center"))
											button.setGravity(Gravity.CENTER);
										else if (properties.textAlign.equals("right"))
											button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

										if(HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textAlignKey)) {
											HeaderCache.rightButton.remove(WebDialogOptionKeys.textAlignKey);
										}
										HeaderCache.rightButton.put(WebDialogOptionKeys.textAlignKey, properties.textAlign);
									}
									headerUpdated = true;

								} catch (JSONException ex) {
									MXPReportHandler.getInstance().reportThrowable(ex);
									LogUtil.log("BWebDialog", ex);
									headerUpdated = false;
								} finally {
									buttonLatch.countDown();
								}
							}

						});

						try{
							buttonLatch.await();
						} catch (InterruptedException e) {
							headerUpdated = false;
						}
					}
				}

				if(headerUpdated) {
					callbackContext.success();
					return true;
				} else {
					callbackContext.error();
					return true;
				}

			} else if(action.equals("getHeaderTitleProperties")) {
				// Answers from HeaderCache, not from the live view; the view lookup only checks
				// that the dialog header exists. An empty cache or a missing title view gives
				// error(). Only keys present in the cache are copied, so a cache holding just text
				// and visibility yields an object with those two entries.
				TextView title = (TextView)activity.getRootLayout().findViewById(WebDialogActivity.getTitleViewId());
				if(title != null && !HeaderCache.title.isEmpty()) {
					JSONObject widgetProperties = new JSONObject();
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.textKey))
						widgetProperties.put(WebDialogOptionKeys.textKey, HeaderCache.title.get(WebDialogOptionKeys.textKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.visibleKey))
						widgetProperties.put(WebDialogOptionKeys.visibleKey, HeaderCache.title.get(WebDialogOptionKeys.visibleKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.fontSizeKey))
						widgetProperties.put(WebDialogOptionKeys.fontSizeKey, HeaderCache.title.get(WebDialogOptionKeys.fontSizeKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.imageKey))
						widgetProperties.put(WebDialogOptionKeys.imageKey, HeaderCache.title.get(WebDialogOptionKeys.imageKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.fontKey))
						widgetProperties.put(WebDialogOptionKeys.fontKey, HeaderCache.title.get(WebDialogOptionKeys.fontKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.textColorKey))
						widgetProperties.put(WebDialogOptionKeys.textColorKey, HeaderCache.title.get(WebDialogOptionKeys.textColorKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.backgroundColorKey))
						widgetProperties.put(WebDialogOptionKeys.backgroundColorKey, HeaderCache.title.get(WebDialogOptionKeys.backgroundColorKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.textAlignKey))
						widgetProperties.put(WebDialogOptionKeys.textAlignKey, HeaderCache.title.get(WebDialogOptionKeys.textAlignKey));
					if (HeaderCache.title.containsKey(WebDialogOptionKeys.autoScrollDirectionKey))
						widgetProperties.put(WebDialogOptionKeys.autoScrollDirectionKey, HeaderCache.title.get(WebDialogOptionKeys.autoScrollDirectionKey));
					callbackContext.success(widgetProperties);
					return true;
				} else {
					callbackContext.error();
					return true;
				}
			} else if(action.equals("getHeaderLeftButtonProperties")) {
				// The view found by the left-button id is cast to TextView, which Button extends.
				// Button getters return highlightedImage but no background colour or auto-scroll
				// direction, and never useCustomClickEvent, which is not cached.
				TextView button = (TextView)activity.getRootLayout().findViewById(WebDialogActivity.getHeaderLeftButtonId());
				if(button != null && !HeaderCache.leftButton.isEmpty()) {
					JSONObject widgetProperties = new JSONObject();
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textKey))
						widgetProperties.put(WebDialogOptionKeys.textKey, HeaderCache.leftButton.get(WebDialogOptionKeys.textKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.visibleKey))
						widgetProperties.put(WebDialogOptionKeys.visibleKey, HeaderCache.leftButton.get(WebDialogOptionKeys.visibleKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.fontSizeKey))
						widgetProperties.put(WebDialogOptionKeys.fontSizeKey, HeaderCache.leftButton.get(WebDialogOptionKeys.fontSizeKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.imageKey))
						widgetProperties.put(WebDialogOptionKeys.imageKey, HeaderCache.leftButton.get(WebDialogOptionKeys.imageKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.fontKey))
						widgetProperties.put(WebDialogOptionKeys.fontKey, HeaderCache.leftButton.get(WebDialogOptionKeys.fontKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textColorKey))
						widgetProperties.put(WebDialogOptionKeys.textColorKey, HeaderCache.leftButton.get(WebDialogOptionKeys.textColorKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.highlightedImageKey))
						widgetProperties.put(WebDialogOptionKeys.highlightedImageKey, HeaderCache.leftButton.get(WebDialogOptionKeys.highlightedImageKey));
					if (HeaderCache.leftButton.containsKey(WebDialogOptionKeys.textAlignKey))
						widgetProperties.put(WebDialogOptionKeys.textAlignKey, HeaderCache.leftButton.get(WebDialogOptionKeys.textAlignKey));

					callbackContext.success(widgetProperties);
					return true;
				} else {
					callbackContext.error();
					return true;
				}
			} else if(action.equals("getHeaderRightButtonProperties")) {
				// Same lookup and copy as the left-button getter, reading HeaderCache.rightButton.
				TextView button = (TextView)activity.getRootLayout().findViewById(WebDialogActivity.getHeaderRightButtonId());
				if(button != null && !HeaderCache.rightButton.isEmpty()) {
					JSONObject widgetProperties = new JSONObject();
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textKey))
						widgetProperties.put(WebDialogOptionKeys.textKey, HeaderCache.rightButton.get(WebDialogOptionKeys.textKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.visibleKey))
						widgetProperties.put(WebDialogOptionKeys.visibleKey, HeaderCache.rightButton.get(WebDialogOptionKeys.visibleKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.fontSizeKey))
						widgetProperties.put(WebDialogOptionKeys.fontSizeKey, HeaderCache.rightButton.get(WebDialogOptionKeys.fontSizeKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.imageKey))
						widgetProperties.put(WebDialogOptionKeys.imageKey, HeaderCache.rightButton.get(WebDialogOptionKeys.imageKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.fontKey))
						widgetProperties.put(WebDialogOptionKeys.fontKey, HeaderCache.rightButton.get(WebDialogOptionKeys.fontKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textColorKey))
						widgetProperties.put(WebDialogOptionKeys.textColorKey, HeaderCache.rightButton.get(WebDialogOptionKeys.textColorKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.highlightedImageKey))
						widgetProperties.put(WebDialogOptionKeys.highlightedImageKey, HeaderCache.rightButton.get(WebDialogOptionKeys.highlightedImageKey));
					if (HeaderCache.rightButton.containsKey(WebDialogOptionKeys.textAlignKey))
						widgetProperties.put(WebDialogOptionKeys.textAlignKey, HeaderCache.rightButton.get(WebDialogOptionKeys.textAlignKey));

					callbackContext.success(widgetProperties);
					return true;
				} else {
					callbackContext.error();
					return true;
				}
			} else {
				// Unknown action names end here with an error reply.
				callbackContext.error();
				return true;
			}

		} catch (JSONException ex) {
			// Catches JSONException from argument parsing in any branch that runs on this thread.
			// Exceptions inside the UI runnables are handled there instead.
			MXPReportHandler.getInstance().reportThrowable(ex);
			LogUtil.log("BWebDialog", ex);
			callbackContext.error();
			return true;
		}
	}

	/**
	 * A key counts as having a value only when it is present and its string form is neither "null"
	 * nor empty. getString converts non-string values, so {"size":0} and {"flag":false} count as
	 * present, while {"text":""} and {"text":null} do not.
	 */
	private static boolean hasValue(JSONObject obj, String key) throws JSONException {
		return obj.has(key) && !"null".equals(obj.getString(key)) != false && !"".equals(obj.getString(key));
	}

	/**
	 * Copies each title key that hasValue accepts into a new WebDialogTitleProperties. Keys that
	 * are missing, null or empty leave the field unset, except visible, which defaults to "true".
	 * fontSize is read with getInt, so "18" or 18.7 give 18, while "big" throws JSONException to
	 * the caller.
	 */
	private WebDialogTitleProperties parseTitleProperties(JSONObject titleInfo) throws JSONException {
		WebDialogTitleProperties mProperties = new WebDialogTitleProperties();

		if (hasValue(titleInfo, WebDialogOptionKeys.textKey)) {
			mProperties.text = titleInfo.getString(WebDialogOptionKeys.textKey);
		}

		if (hasValue(titleInfo, WebDialogOptionKeys.imageKey)) {
			mProperties.image = titleInfo.getString(WebDialogOptionKeys.imageKey);
		}

		if (hasValue(titleInfo, WebDialogOptionKeys.fontKey)) {
			mProperties.font = titleInfo.getString(WebDialogOptionKeys.fontKey);
		}



		if (hasValue(titleInfo, WebDialogOptionKeys.fontSizeKey)) {
			mProperties.fontSize = titleInfo.getInt(WebDialogOptionKeys.fontSizeKey);
		}

		if (hasValue(titleInfo, WebDialogOptionKeys.textColorKey)) {
			mProperties.textColor = titleInfo.getString(WebDialogOptionKeys.textColorKey);
		}

		if (hasValue(titleInfo, WebDialogOptionKeys.backgroundColorKey)) {
			mProperties.backgroundColor = titleInfo.getString(WebDialogOptionKeys.backgroundColorKey);
		}


		if (hasValue(titleInfo, WebDialogOptionKeys.textAlignKey)) {
			mProperties.textAlign = titleInfo.getString(WebDialogOptionKeys.textAlignKey);
		}

		if(hasValue(titleInfo, WebDialogOptionKeys.autoScrollDirectionKey)) {
			mProperties.autoScrollDirection = titleInfo.getString(WebDialogOptionKeys.autoScrollDirectionKey);
		}

		if (hasValue(titleInfo, WebDialogOptionKeys.visibleKey)) {
			mProperties.visible = titleInfo.getString(WebDialogOptionKeys.visibleKey);
		} else {
			mProperties.visible = "true";
		}

		return mProperties;
	}


	/**
	 * Same rules as parseTitleProperties for the button fields, plus highlightedImage and
	 * useCustomClickEvent. useCustomClickEvent is read with getBoolean, which accepts true/false
	 * or their string forms in any case and throws JSONException otherwise, failing the whole
	 * parse.
	 */
	final WebDialogButtonProperties parseButtonProperties(JSONObject buttonInfo)
			throws JSONException {
		WebDialogButtonProperties mProperties = new WebDialogButtonProperties();

		if (hasValue(buttonInfo, WebDialogOptionKeys.textKey)) {
			mProperties.text = buttonInfo.getString(WebDialogOptionKeys.textKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.imageKey)) {
			mProperties.image = buttonInfo.getString(WebDialogOptionKeys.imageKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.fontKey)) {
			mProperties.font = buttonInfo.getString(WebDialogOptionKeys.fontKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.fontSizeKey)) {
			mProperties.fontSize = buttonInfo.getInt(WebDialogOptionKeys.fontSizeKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.highlightedImageKey)) {
			mProperties.highlightedImage = buttonInfo.getString(WebDialogOptionKeys.highlightedImageKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.textColorKey)) {
			mProperties.textColor = buttonInfo.getString(WebDialogOptionKeys.textColorKey);
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.textAlignKey)) {
			mProperties.textAlign = buttonInfo.getString(WebDialogOptionKeys.textAlignKey);
		}

		// Defaulting visible to "true" is what lets the set-button actions call equals on it
		// without a null check.
		if (hasValue(buttonInfo, WebDialogOptionKeys.visibleKey)) {
			mProperties.visible = buttonInfo.getString(WebDialogOptionKeys.visibleKey);
		} else {
			mProperties.visible = "true";
		}

		if (hasValue(buttonInfo, WebDialogOptionKeys.useCustomClickEventKey)) {
			mProperties.useCustomClickEvent = buttonInfo.getBoolean(WebDialogOptionKeys.useCustomClickEventKey);
		}

		return mProperties;
	}

	// Not called here; the "open" action parses the custom options inline.
	private WebDialogCustomProperties parseCustomProperties(JSONObject customInfo)
			throws JSONException {
		// Follows the same clearing and override order as the inline custom block in "open": each
		// present section clears its cache map, and headerColor is written last so that it
		// replaces any title background colour.
		WebDialogCustomProperties mProperties = new WebDialogCustomProperties();

		if (hasValue(customInfo, WebDialogOptionKeys.headerTitleKey)) {
            HeaderCache.title.clear();
			JSONObject headerTitleInfo = customInfo.getJSONObject(WebDialogOptionKeys.headerTitleKey);
            mProperties.headerTitle = parseTitleProperties(headerTitleInfo);
            if (mProperties.headerTitle.text != null) {
                HeaderCache.title.put(WebDialogOptionKeys.textKey, mProperties.headerTitle.text);
            }
            if (mProperties.headerTitle.image != null) {
                HeaderCache.title.put(WebDialogOptionKeys.imageKey, mProperties.headerTitle.image);
            }
            if (mProperties.headerTitle.font != null) {
                HeaderCache.title.put(WebDialogOptionKeys.fontKey, mProperties.headerTitle.font);
            }
            if (mProperties.headerTitle.fontSize != -1) {
                HeaderCache.title.put(WebDialogOptionKeys.fontSizeKey, mProperties.headerTitle.fontSize);
            }
            if (mProperties.headerTitle.textColor != null) {
                HeaderCache.title.put(WebDialogOptionKeys.textColorKey, mProperties.headerTitle.textColor);
            }
            if (mProperties.headerTitle.backgroundColor != null) {
                HeaderCache.title.put(WebDialogOptionKeys.backgroundColorKey,
                        mProperties.headerTitle.backgroundColor);
            }
            if (mProperties.headerTitle.visible != null) {
                HeaderCache.title.put(WebDialogOptionKeys.visibleKey, mProperties.headerTitle.visible);
            }
            if (mProperties.headerTitle.textAlign != null) {
                HeaderCache.title.put(WebDialogOptionKeys.textAlignKey, mProperties.headerTitle.textAlign);
            }
            if (mProperties.headerTitle.autoScrollDirection != null) {
                HeaderCache.title.put(WebDialogOptionKeys.autoScrollDirectionKey,
                        mProperties.headerTitle.autoScrollDirection);
            }
        }

		if (hasValue(customInfo, WebDialogOptionKeys.headerLeftButtonKey)) {
            HeaderCache.leftButton.clear();
			JSONObject headerLeftButtonInfo = customInfo.getJSONObject(WebDialogOptionKeys.headerLeftButtonKey);
            mProperties.headerLeftButton = parseButtonProperties(headerLeftButtonInfo);
            if (mProperties.headerLeftButton.text != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.textKey, mProperties.headerLeftButton.text);
            }
            if (mProperties.headerLeftButton.image != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.imageKey, mProperties.headerLeftButton.image);
            }
            if (mProperties.headerLeftButton.font != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.fontKey, mProperties.headerLeftButton.font);
            }
            if (mProperties.headerLeftButton.fontSize != -1) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.fontSizeKey, mProperties.headerLeftButton.fontSize);
            }
            if (mProperties.headerLeftButton.textColor != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.textColorKey, mProperties.headerLeftButton.textColor);
            }
            if (mProperties.headerLeftButton.highlightedImage != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.highlightedImageKey,
                        mProperties.headerLeftButton.highlightedImage);
            }
            if (mProperties.headerLeftButton.visible != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.visibleKey, mProperties.headerLeftButton.visible);
            }
            if (mProperties.headerLeftButton.textAlign != null) {
                HeaderCache.leftButton.put(WebDialogOptionKeys.textAlignKey, mProperties.headerLeftButton.textAlign);
            }
        }

		if (hasValue(customInfo, WebDialogOptionKeys.headerRightButtonKey)) {
            HeaderCache.rightButton.clear();
			JSONObject headerRightButtonInfo = customInfo.getJSONObject(WebDialogOptionKeys.headerRightButtonKey);
            mProperties.headerRightButton = parseButtonProperties(headerRightButtonInfo);
            if (mProperties.headerRightButton.text != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.textKey, mProperties.headerRightButton.text);
            }
            if (mProperties.headerRightButton.image != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.imageKey, mProperties.headerRightButton.image);
            }
            if (mProperties.headerRightButton.font != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.fontKey, mProperties.headerRightButton.font);
            }
            if (mProperties.headerRightButton.fontSize != -1) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.fontSizeKey, mProperties.headerRightButton.fontSize);
            }
            if (mProperties.headerRightButton.textColor != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.textColorKey, mProperties.headerRightButton.textColor);
            }
            if (mProperties.headerRightButton.highlightedImage != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.highlightedImageKey,
                        mProperties.headerRightButton.highlightedImage);
            }
            if (mProperties.headerRightButton.visible != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.visibleKey, mProperties.headerRightButton.visible);
            }
            if (mProperties.headerRightButton.textAlign != null) {
                HeaderCache.rightButton.put(WebDialogOptionKeys.textAlignKey, mProperties.headerRightButton.textAlign);
            }
        }

		if (hasValue(customInfo, WebDialogOptionKeys.headerColorKey)) {
            mProperties.headerColor = customInfo.getString(WebDialogOptionKeys.headerColorKey);
            if (HeaderCache.title.containsKey(WebDialogOptionKeys.backgroundColorKey)) {
                HeaderCache.title.remove(WebDialogOptionKeys.backgroundColorKey);
            }
            HeaderCache.title.put(WebDialogOptionKeys.backgroundColorKey, mProperties.headerColor);
        }
		return mProperties;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Orientation and window flags are restored for every result that reaches this plugin,
		// before the request code is checked, using the default stored by "open".
		OrientationController orientationController = new OrientationController(activity);
		orientationController.setOrientation(OrientationController.defaultOrientation);
		new FullScreenManager(activity).applyWindowFlags();

		// Only a RESULT_OK result for REQUEST_CODE triggers the callback. The callback name comes
		// from the result intent's "closeCB" extra and is called with closeCallbackData. String
		// concatenation turns a null value into the text null, giving for example onClose(null).
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			String closeCB = intent.getStringExtra("closeCB");
			activity.sendJavascript(closeCB + "(" + closeCallbackData + ")");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Builds the same script as onActivityResult from the given intent's "closeCB" extra and the
	 * shared closeCallbackData.
	 */
	private void sendCloseCallback(Intent intent) {
		String closeCB = intent.getStringExtra("closeCB");
		activity.sendJavascript(closeCB + "(" + closeCallbackData + ")");

	}

	/**
	 * Strips the text after the last dot and looks up the rest as a drawable in the app package.
	 * "back.png" gives the id of drawable back, "icon" is used as is, and "a.b.png" looks up
	 * "a.b". getIdentifier returns 0 when nothing matches.
	 */
	private static int getDrawableId(String drawableName, Context context) {
		int extIdx = drawableName.lastIndexOf('.');
		String fileName;
		if (extIdx != -1) {
			fileName = drawableName.substring(0, extIdx);
		} else {
			fileName = drawableName;
		}
		return context.getResources().getIdentifier(fileName, "drawable",
				context.getPackageName());
	}

}

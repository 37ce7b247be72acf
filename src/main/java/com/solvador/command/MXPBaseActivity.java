/*
 * Base activity that builds a Cordova web view, loads plugin entries from an XML resource and
 * passes lifecycle, menu, intent, permission and activity-result events to the native plugin
 * handler held by the application. onCreate reads the plugin list and default preferences; init
 * then builds the engine, the web view and its clients, and cordovaWebviewInit hands the loaded
 * entries to that view. When the app is debuggable, one R2DeviceEngine runs on its own thread, and
 * its instance lives in static state on R2DeviceEngineStatus. onResume or runR2Client creates it,
 * and onPause, onStop and onDestroy tear it down under their own conditions. The activity also
 * restarts a lock timer on user interaction, deletes a WebView GPU cache directory until a delete
 * succeeds, and logs the previous process exit reason on Android R and later.
 */
package com.solvador.command;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvador.MXPApplication;
import com.solvador.api.MXPCordovaWebViewImpl;
import com.solvador.api.MXPSystemWebViewEngine;
import com.solvador.api.MxpActivity;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.lock.LockAppPlugin;
import com.solvador.command.lock.LockTimeoutManager;
import com.solvador.command.multiwebview.MMultiWebviewManager;
import com.solvador.command.multiwebview.model.WebviewConfig;
import com.solvador.command.webdialog.WebDialogActivity;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogUtil;
import com.solvador.r2client.R2ClientErrors;
import com.solvador.r2client.engine.R2DeviceEngine;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MxpBaseActivity is created to be extended by other activity classes
 * in order to load web pages into containing webviews. It forwards the
 * activity lifecycle to the native plugin handler.
 *
 * MxpBaseActivity also includes some body style configurations like useSplashImage, useUIConfiguration.
 */
@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MXPBaseActivity extends MxpActivity {

	/**
	 * Path relative to the parent of the files directory; deleteWebGPUCache appends it to that
	 * parent to find the cache directory.
	 */
	private static final String APP_WEBVIEW_GPUCACHE_PATH = "/app_webview/GPUCache";

	public R2DeviceEngine r2ClientManager;
	/**
	 * Thread that runs the engine started by onResume or runR2Client; each teardown path
	 * interrupts it and sets it back to null.
	 */
	private Thread r2Thread;
	private final String PROJECT_NAME = "MXPBaseActivity";
	/**
	 * Delegate for the splash image, page loading, header and footer layouts, error display and
	 * one permission request code; it is built with this activity at construction.
	 */
	private MxpAppDelegator adapter = new MxpAppDelegator(this);

	/**
	 * Set to false by setHeaderLayout and setFooterLayout, so a layout supplied from outside is
	 * not replaced by UI settings read from properties.
	 */
	private boolean useUIConfiguration = true;
	/**
	 * Default shared preferences, assigned in onCreate; onUserInteraction reads the lock settings
	 * from here, so it relies on onCreate having already run.
	 */
	private SharedPreferences pref = null;
	/**
	 * Set by prepareR2 from FLAG_DEBUGGABLE; every R2 step in the lifecycle methods is skipped
	 * while this is false.
	 */
	public boolean isDebuggable = false;

	/**
	 * @return boolean to check if UI configurations needs to be read from properties
	 */
	public boolean getUseUIConfiguration() {
		return useUIConfiguration;
	}

	@Override
	public void onUserInteraction()
	{
		//Reset the Timer Once User Interacts
		if(isLockEnable()) {
			//Reset the Timer, If "mxp_lock_mode" is turned ON
			//and Lock is not displayed.
			//Also make sure that preference values are not empty
			//and timeout is >0, if 0, then timer should not run at all
			if (pref.getBoolean("mxp_lock_mode", false) == true
					&& LockAppPlugin.isLocked == false
					&& pref.getInt("mxp_lock_timeout", 0) > 0
					&& !"".equals(pref.getString("mxp_lock_passcode", ""))
					) {
				// Cancels the shared timer and then starts it again, so the lock countdown
				// restarts from the latest touch.
				LockTimeoutManager.getInstance(this).cancelTimer();
				LockTimeoutManager.getInstance(this).startTimer();
			}
		}
		super.onUserInteraction();
	}

	/**
	 * @desc Forwards HTML5 load errors to the adapter.
	 */
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		adapter.onReceivedError(errorCode, description, failingUrl);
	}

	/**
	 * @desc Receives messages sent through the Cordova interface.
	 * Action is a string which will tell the type of message.
	 * Data is an optional argument which is an Object
	 * such as a string or a number, etc.
	 */
	@Override
	public Object onMessage(String action, Object data) {
		// Only the "onReceivedError" action is handled here, and it returns null whether or not
		// the data was a JSONObject; other actions go to the Cordova superclass.
		if ("onReceivedError".equals(action)) {
			// Casts the current Cordova view to MXPWebView so the error can be passed to its own
			// client.
			MXPWebView appView = (MXPWebView) this.appView.getView();

			JSONObject obj = null;
			if (data instanceof JSONObject) {
				obj = (JSONObject) data;
			}
			if (obj != null) {

				// optInt and optString turn missing keys into 0 and the empty string, so a partial
				// JSON object still reaches the client.
				int errorCode = obj.optInt("errorCode");
				String description = obj.optString("description");
				String failingUrl = obj.optString("url");

				appView.getClient().onReceivedError(appView, errorCode,
						description, failingUrl);
			}
		} else {
			return super.onMessage(action, data);
		}
		return null;
	}

	/**
	 * @desc Loads the plugins, notifies the native plugin handler and
	 *       logs the last app exit info.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs the Cordova base setup first; the plugin list loaded below replaces the entries
		// that setup produced.
		super.onCreate(savedInstanceState);
		// reads plugins.xml file to load plugins.
		pluginEntries = (ArrayList<PluginEntry>) loadPlugins();
		pref = PreferenceManager.getDefaultSharedPreferences(MXPBaseActivity.this);

		MXPApplication.getNativePluginHandler(this).getPushServiceInfo();
		MXPApplication.getNativePluginHandler(this).onAppCreate(this, savedInstanceState);
		// Attempts the GPU cache deletion on each create until a stored flag records a successful
		// delete.
		deleteWebGPUCache();

		/*
		 * Check for system exit info (including crash)
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

			String packName = this.getApplicationInfo().packageName;
			ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ApplicationExitInfo> applicationExitInfoList = am.getHistoricalProcessExitReasons(packName, 0, 1);
			if (applicationExitInfoList != null && applicationExitInfoList.size() > 0) {
				ApplicationExitInfo info = applicationExitInfoList.get(0);
				LogUtil.log(packName, "----- MXP : Last App Exit Info (not current crash) -----");
				// The numeric reason becomes an ExitReason name, and the millisecond timestamp is
				// formatted in the device time zone.
				LogUtil.log(packName, "Reason : " + getReasonFromFlag(info.getReason()));
				LogUtil.log(packName, "Timestamp : " + getDateStringFromTimestamp(info.getTimestamp()));
				String description = info.getDescription();
				if (description != null && !"".equals(description)) {
					LogUtil.log(packName, "Description : " + description);
				}
				LogUtil.log(packName, "----- Exit Info Done -----");
			}

		}
	}

	/**
	 * @desc Logs that res/xml/plugins.xml is missing.
	 */
	private void pluginConfigurationMissing() {
		LogUtil.log(TAG, "=====================================================================================");
		LogUtil.log(TAG,
				"ERROR: plugin.xml is missing.  Add res/xml/plugins.xml to your project.");
		LogUtil.log(TAG,
				"https://git-wip-us.apache.org/repos/asf?p=incubator-MXPCore-android.git;a=blob;f=framework/res/xml/plugins.xml");
		LogUtil.log(TAG,
				"=====================================================================================");
	}
	
	/**
	 * @desc Reads res/xml/plugins.xml into a list of plugin entries.
	 */
	private ArrayList<PluginEntry> loadPlugins() {
        // Accepts two layouts. A plugin element with name, value and onload attributes is added at
        // once. Inside a feature element, param children named service and package supply the two
        // parts. For example, a feature holding param service=A and then param package=b.C adds
        // PluginEntry("A", "b.C", false) when the second param is read.
        ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

        // getIdentifier returns 0 when res/xml/plugins.xml does not exist; the empty list then
        // lets the activity continue with no plugins.
        int id = this.getResources().getIdentifier("plugins", "xml", this.getPackageName());
        if (id == 0) {
            pluginConfigurationMissing();
            //We have the error, we need to exit without crashing!
            return pluginEntries;
        }
        XmlResourceParser pluginConfig = this.getResources().getXml(id);
        // Starting at -1 means the first pass matches neither branch and only calls next(), which
        // moves the parser to its first event.
        int eventType = -1;
        String service = "", pluginClass = "";
        boolean onload = false;
        // A param element is considered only while a feature element is open; params outside a
        // feature are ignored.
        boolean insideFeature = false;

        // Read the plugins XML file so that we can load them into our list of plugins
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                String strNode = pluginConfig.getName();

                if (strNode.equals("plugin")) {
                    service = pluginConfig.getAttributeValue(null, "name");
                    pluginClass = pluginConfig.getAttributeValue(null, "value");
                    onload = "true".equals(pluginConfig.getAttributeValue(null, "onload"));
                    pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                }
                else if (strNode.equals("feature")) {
                	pluginConfig.getAttributeValue(null, "name");
                    insideFeature = true;
                }
                
                else if (strNode.equals("param") && insideFeature)
                {
                    String paramType = pluginConfig.getAttributeValue(null,"name");
                    if(paramType.equals("service"))
                    {
                    	service = pluginConfig.getAttributeValue(null, "value");
                    }
                    else if(paramType.equals("package"))
                    {
                    	pluginClass = pluginConfig.getAttributeValue(null, "value");
                    }

                    /**
                     * If all the mandatory to register the plugin is set then register the plugin
                     */
                    if(service.length() > 0  && pluginClass.length() >0)
                    {
                        onload = "true".equals(pluginConfig.getAttributeValue(null, "onload"));
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                        service ="";
                        pluginClass = "";
                    }
                }
                
            }
            else if (eventType == XmlResourceParser.END_TAG)
            {
                // Closing a feature clears any half-filled service or class, so an incomplete
                // feature cannot merge with the next one.
                String strNode = pluginConfig.getName();
                if(strNode.equals("feature"))
                		{
                	insideFeature = false;
                	service ="";
                	pluginClass = "";
                		}
            }
            // Parse and IO errors are reported and logged, and the loop goes on calling next()
            // until END_DOCUMENT.
            try {
                eventType = pluginConfig.next();
            } catch (XmlPullParserException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("MXPBaseActivity", e);
            } catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("MXPBaseActivity", e);
            }
        }
		return pluginEntries;
    }

    /**
     * Attaches the given clients to the view, then turns on cookies for the app and third-party
     * cookies for this view. CookieManager is a process-wide singleton, so setAcceptCookie affects
     * every WebView in the app.
     */
    public void init( MXPWebView wv, SystemWebViewClient webViewClient, SystemWebChromeClient webChromeClient){
 	/*
 	 * Setting the Webclients to the WebView.
 	 */
 	wv.setWebViewClient(webViewClient);
 	wv.setWebChromeClient(webChromeClient);
 	/**
 	 * For cookie sharing.
 	 */
 	if( wv != null){
     CookieManager.getInstance().setAcceptCookie(true);
 	    CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(wv, true);
 	}
 }

	@Override
	public void init() {
		// Order matters: the engine and view are made first, createViews stores the view as
		// appView, cordovaWebviewInit initialises it with the plugin list, and only then are the
		// Mxp clients set and the handler notified.
		CordovaWebView appView = this.makeWebView();
		createViews(appView);
		cordovaWebviewInit(appView);
		MXPWebView wv = (MXPWebView)appView.getView();
		// The cast to MXPSystemWebViewEngine holds because makeWebViewEngine names that class as
		// the engine.
		WebViewClient webViewClient = new MxpWebViewClient(
			(MXPSystemWebViewEngine) appView.getEngine());
		WebChromeClient webChromeClient = new MxpChromeClient(
				(MXPSystemWebViewEngine) appView.getEngine());
		init(wv,
				(SystemWebViewClient) webViewClient,
				(SystemWebChromeClient) webChromeClient);
		// Each array has one element, and index 0 pairs the view with its two clients.
		MXPApplication.getNativePluginHandler(this).onWebViewCreate(this, new WebView[]{wv}, new WebViewClient[]{webViewClient}, new WebChromeClient[]{webChromeClient});
    
		// load splash image 
		if ( adapter.getUseSplashImage()){
			appView.getView().setLayoutParams(
					new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT));
		}else{ 
		// mandate MXP page load
		appView.getView().setLayoutParams(
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT, 1.0F));
	}
	
	// Registers the root view with the multi-webview manager as session "MXPRoot"; onDestroy
	// clears the sessions under the same splash-image condition.
	if (adapter.getUseSplashImage()) {
		WebviewConfig webviewConfig = new WebviewConfig.Builder("MXPRoot").build();
		AppIntentHelper sessionHelper = new AppIntentHelper(webviewConfig, (MXPWebView)this.appView.getView());
		MMultiWebviewManager.getInstance().addSession(sessionHelper);
	}

    }

	public void cordovaWebviewInit(CordovaWebView appView) {
		// The view is initialised only once, but onCordovaInit runs on every call so the interface
		// is bound to the current plugin manager.
		if (!appView.isInitialized()) {
			appView.init(cordovaInterface, pluginEntries, preferences);
		}
		cordovaInterface.onCordovaInit(appView.getPluginManager());
	}

	public void createViews(CordovaWebView appView) {
		// Stored as appView so that onMessage, getAppView and the R2 code work on this view.
		this.appView = appView;
		appView.getView().setId(100);
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		appView.getView().setLayoutParams(layoutParams);
		// Requests focus so the view receives key and touch input without a first tap.
		appView.getView().requestFocusFromTouch();
	}

	@Override
	public CordovaWebView makeWebView() {
		return new MXPCordovaWebViewImpl(makeWebViewEngine());
	}

	@Override
	public CordovaWebViewEngine makeWebViewEngine() {
		// Cordova reads the "webview" preference to choose the engine class, so both preferences
		// must be set before createEngine runs.
		preferences.set("webview", MXPSystemWebViewEngine.class.getCanonicalName());
		preferences.set("LoadUrlTimeoutValue", MxpBaseProperties.loadContentsTimeout);
		return CordovaWebViewImpl.createEngine(this, preferences);
	}
	
	@Override
	protected CordovaInterfaceImpl makeCordovaInterface() {
		// Sends Cordova messages into this activity's onMessage, so an "onReceivedError" posted
		// through the interface reaches the handling above.
		return new CordovaInterfaceImpl(this) {
            @Override
            public final Object onMessage(String id, Object data) {
                return MXPBaseActivity.this.onMessage(id, data);
            }
        };
	}

	/**
	 * @desc Shows the splash image through the adapter.
	 */
	public void loadSplashImage() {
		adapter.addSpalshImage();
	}

	/**
	 * @desc Loads the MXP page through the adapter.
	 */
	public void loadMXPPage() {
		adapter.loadMXPPage();
	}

	public void initUpdatePatch() {
		adapter.initUpdatePatch();
	}

	@Override
	protected void onResume() {
		// The plugin handler hears about the foreground state before the Cordova superclass
		// resumes.
		MXPApplication.getNativePluginHandler(this).onAppForeground(this);
		super.onResume();

		if (isDebuggable) {
			// A single engine is shared across activities through R2DeviceEngineStatus. A new one
			// is created only when none exists and no resource update is running; otherwise the
			// existing engine is pointed at this activity and its view.
			if (R2DeviceEngineStatus.getR2ClientManager() == null) {
				if(R2DeviceEngineStatus.isExecutingUpdateResource == false) {
					try {
						// The run and busy flags are reset before the engine is built, and the
						// status keeps the first activity it was given as mxp.
						R2DeviceEngineStatus.serverRunFlag = true;
						R2DeviceEngineStatus.isBusy = false;
						if (R2DeviceEngineStatus.mxp == null) {
							R2DeviceEngineStatus.mxp = this;
						}
						R2DeviceEngineStatus.setR2ClientManager(new R2DeviceEngine(MXPBaseActivity.this));
						R2DeviceEngineStatus.getR2ClientManager().mxp = this;
						R2DeviceEngineStatus.setTargetView(getAppView());
						R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(getAppView());
						// The engine is run as a Runnable on r2Thread.
						r2Thread = new Thread(R2DeviceEngineStatus.getR2ClientManager());
						r2Thread.start();
					} catch (Exception e) {
						MXPReportHandler.getInstance().reportThrowable(e);
						e.printStackTrace();
					}
				}
			} else {
				R2DeviceEngineStatus.getR2ClientManager().mxp = this;
				R2DeviceEngineStatus.setTargetView(getAppView());
				R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(getAppView());
			}
		}
	}

	@Override
	protected void onPause() {
		MXPApplication.getNativePluginHandler(this).onAppBackground(this);
		// A WebDialogActivity pausing leaves the engine running; any other debuggable activity
		// stops it.
		if(this.isDebuggable && !this.getClass().equals(WebDialogActivity.class)) {
			R2DeviceEngineStatus.setServerRunFlag(false);
			try {
			    if(R2DeviceEngineStatus.getR2ClientManager() != null) {
					// When dimming is on, an alert with the R2_CONNECTION_ERROR code and message
					// is shown before the engine stops and the dimming is removed.
					if(R2DeviceEngineStatus.dimmingOn) {
						String errorMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
						errorMsg += "\n";
						errorMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
						R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMsg);
					}
			    	R2DeviceEngineStatus.getR2ClientManager().stop();
				    R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);
					// An IOException from either close skips the rest of the try block, but the
					// thread interrupt and the clearing below still run.
					if(R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
					}
					if(R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
					}				
			    }
			}catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
			if(r2Thread != null) r2Thread.interrupt();
		    // Clearing the shared engine lets the next onResume build a fresh one.
		    R2DeviceEngineStatus.setR2ClientManager(null);
		    r2Thread = null;
		}
		
		super.onPause();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getActivePackagesCompat() {
		final ActivityManager activityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		final Iterator<ActivityManager.RunningTaskInfo> taskInfo = activityManager
				.getRunningTasks(1).iterator();
		if (taskInfo.hasNext()) {
			return taskInfo.next().topActivity.getPackageName();
		}
		return "";
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private String getActivePackages() {
		final ActivityManager activityManager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return processInfo.processName;
			}
		}
		return "";
	}

	private boolean isApplicationForeground() {
		// Compares the package name with the foreground process name, so a process whose name
		// differs from the package name does not count as this app.
		return this.getPackageName().equals(getActivePackages());
	}

	@Override
	protected void onStop() {
		// Unlike onPause, there is no WebDialogActivity check here; the engine is torn down only
		// when this app is not the foreground process.
		if(this.isDebuggable && isApplicationForeground() == false) {
			R2DeviceEngineStatus.setServerRunFlag(false);
			try {
			    if(R2DeviceEngineStatus.getR2ClientManager() != null) {
					if(R2DeviceEngineStatus.dimmingOn) {
						String errorMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
						errorMsg += "\n";
						errorMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
						R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMsg);
					}
			    	R2DeviceEngineStatus.getR2ClientManager().stop();
				    R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);
					if(R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
					}
					if(R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
					}				
			    }
			}catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
			if(r2Thread != null) r2Thread.interrupt();
		    R2DeviceEngineStatus.setR2ClientManager(null);
		    r2Thread = null;
		}
		super.onStop();
	}

	/**
	 * expose this for plugin invocations
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent before the handler is told
		// about it.
		this.setIntent(intent);
		MXPApplication.getNativePluginHandler(this).onAppIntent(this, intent);
	}

	/**
	 * Stops the R2 debug client and clears the web view sessions.
	 */
	@Override
	public void onDestroy() {
		// The superclass is destroyed first, then the handler is notified, and the R2 teardown
		// follows the same rules as onPause.
		super.onDestroy();
		MXPApplication.getNativePluginHandler(this).onAppDestroy(this);
		
		if(this.isDebuggable && !this.getClass().equals(WebDialogActivity.class)) {
			R2DeviceEngineStatus.setServerRunFlag(false);
			try {
			    if(R2DeviceEngineStatus.getR2ClientManager() != null) {
					if(R2DeviceEngineStatus.dimmingOn) {
						String errorMsg = "Error Code : " + R2ClientErrors.R2_CONNECTION_ERROR.getCode();
						errorMsg += "\n";
						errorMsg += R2ClientErrors.R2_CONNECTION_ERROR.getMessage();
						R2DeviceEngineStatus.getR2ClientManager().showAlertDialogOnErrorUSB(errorMsg);
					}
			    	R2DeviceEngineStatus.getR2ClientManager().stop();
				    R2DeviceEngineStatus.getR2ClientManager().adjustDimming(false);
					if(R2DeviceEngineStatus.getR2ClientManager().clientSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().clientSocket.close();
					}
					if(R2DeviceEngineStatus.getR2ClientManager().serverSocket != null) {
						R2DeviceEngineStatus.getR2ClientManager().serverSocket.close();
					}				
			    }
			}catch (IOException e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
			if(r2Thread != null) r2Thread.interrupt();
		    R2DeviceEngineStatus.setR2ClientManager(null);
		    r2Thread = null;
		}
		if ( adapter.getUseSplashImage()){
			MMultiWebviewManager.getInstance().clearSessions();
		}
    }
    

	/**
	 * Called by the system when the device configuration changes while your
	 * activity is running.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reattaches the debug touch listener to the current view before the superclass handles
		// the change.
		if(this.isDebuggable && R2DeviceEngineStatus.getR2ClientManager() != null) {
			R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(this.getAppView());		
		}
		super.onConfigurationChanged(newConfig);
		MXPApplication.getNativePluginHandler(this).onAppOrientationChange(this, newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// If the handler returns true, default menu creation runs; if it returns false, true is
		// returned without calling super. The two menu methods below follow the same pattern.
		if (MXPApplication.getNativePluginHandler(this).onMenuCreate(this, menu)) {
			return super.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (MXPApplication.getNativePluginHandler(this).onMenuPrepare(this, menu)) {
			return super.onPrepareOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MXPApplication.getNativePluginHandler(this).onMenuSelect(this, item)) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The superclass runs first so Cordova plugins receive the result before the native
		// handler.
		super.onActivityResult(requestCode, resultCode, intent);
		MXPApplication.getNativePluginHandler(this).onActivityResult(this, requestCode, resultCode, intent);
	}


	public MxpBaseDelegator getMxpBaseDelegator(){
		return adapter;
	}

  /**
   * This method is for internal usage only. It is used to set hybrid layout externally
   *
   * @param mainActivity boolean. sets spalsh image to the page
   */

	public void setMainActivity(boolean mainActivity) {
		// One flag sets both the main-activity state and the splash-image use on the delegate.
		adapter.setMainActivity(mainActivity);
		adapter.setUseSplashImage(mainActivity);
	}

    /**
	 * This method is for internal usage only. It is used to set hybrid layout externally
	 *
	 * @param useSplashImage boolean. sets spalsh image to the page
     */

	public void setUseSplashImage(boolean useSplashImage) {
		adapter.setUseSplashImage(useSplashImage);
	}

	/**
	 * This method is for internal usage only. It is used to set hybrid layout externally
	 *
	 * @param headerLayout RelativeLayout.
     */

	public void setHeaderLayout(RelativeLayout headerLayout){
		// UI configuration is switched off so settings read from properties do not override the
		// supplied header.
		setUseUIConfiguration(false);
		adapter.setHeaderLayout(headerLayout);
	}

	/**
	 * This method is for internal usage only. It is used to set hybrid layout externally
	 *
	 * @param footerLayout RelativeLayout.
     */

	public void setFooterLayout( RelativeLayout footerLayout){
		setUseUIConfiguration(false);
		adapter.setFooterLayout(footerLayout);
	}

	/**
	 * This method is for internal usage only. It is used to set hybrid layout externally
	 *
	 * @param mxpWebview MXPWebView.
     */
	public void setCurrentAppView(MXPWebView mxpWebview){
		// Replaces appView with the given view's Cordova view and updates the delegate, so both
		// keep pointing at the same view.
		this.appView = mxpWebview.getCordovaWebView();
		adapter.setAppView(mxpWebview);
	}

	/**
	 * Registers a plugin service, by its class name, with the web view's plugins at run time.
	 */
	public void addService(String service, String className, CordovaWebView webView) {
		// Adds the service to the plugin manager of the given web view, not necessarily to
		// appView.
		webView.getPluginManager().addService(service, className);
	}

	public boolean isUseUIConfiguration() {
		return useUIConfiguration;
	}

	/**
	 * This method is for internal usage only. It is used to set hybrid layout externally
	 *
	 * @param useUIConfiguration boolean.
     */

	public void setUseUIConfiguration(boolean useUIConfiguration) {
		this.useUIConfiguration = useUIConfiguration;
	}

	private boolean isLockEnable(){
		// Returns true only when the "lock" module key exists and its "enable" property equals
		// "true" after trimming and lower-casing; for example, " TRUE " counts as enabled.
		Configuration2 configuration = ConfigurationProvider.getInstance(this);
		boolean isModuleKeyExist = configuration.hasModuleKey("lock");
		boolean isLockEnabled = "true".equals(configuration.getModuleProperty("lock","enable").trim().toLowerCase());

		if(isModuleKeyExist && isLockEnabled){
			return true;
		}

		return false;
	}

	public int getGingerBreadLandscape(String fieldName) {
		// Finds a static final field of ActivityInfo by name through reflection and returns its
		// value, or -1 when no field matches or it cannot be read. For example,
		// "SCREEN_ORIENTATION_SENSOR_LANDSCAPE" returns that constant's int.
		Field[] declaredFields = ActivityInfo.class.getDeclaredFields();

		for (Field field : declaredFields) {
			final int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers) && field.getName().equals(fieldName)) {
				try {
					return (Integer) field.get(null);
				} catch (IllegalArgumentException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
				} catch (IllegalAccessException e) {
					MXPReportHandler.getInstance().reportThrowable(e);
				}
			}
		}
		return -1;
	}

	private int getScreenOrientation() {
		// The natural orientation is portrait when rotation 0 or 180 shows a tall screen, or 90 or
		// 270 shows a wide one. For example, a phone at ROTATION_90 measuring 1920x1080 takes the
		// first branch and gives LANDSCAPE. A tablet at ROTATION_90 measuring 800x1280 takes the
		// else branch and gives PORTRAIT.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			switch(rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}
	public int lockScreenOrientation() {
		// Maps the rotation as for a device whose natural orientation is portrait, without the
		// size check that getScreenOrientation uses. It only returns the value and does not apply
		// it to the activity.
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();
		int rotationScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		switch (rotation) {
			case Surface.ROTATION_0:
				rotationScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				rotationScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				rotationScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				rotationScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
		}

		return rotationScreenOrientation;
	}
	
	public void prepareR2() {
		PrefManager mPrefmanager = PrefManager.getInstance(MXPApplication.getContext());
		// onResume, onPause, onStop and onDestroy do nothing R2-related until this sets
		// isDebuggable.
		this.isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		// The build time is stored only when no value has been saved before, so later calls keep
		// the first stored value.
		if(mPrefmanager.getString2(PrefManager.PatchKey.appBuildtime.name()) == null) {
			mPrefmanager.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this));
		}
		if(isDebuggable == true){
			R2DeviceEngineStatus.setIsDebuggable(true);                
		}
	}
	
	public void runR2Client() {
		if(isDebuggable == true) {
			// Creates and starts a new engine whether or not one already exists in
			// R2DeviceEngineStatus, unlike onResume, which checks first.
			R2DeviceEngineStatus.setServerRunFlag(true);    
			try {
				R2DeviceEngineStatus.setR2ClientManager(new R2DeviceEngine(MXPBaseActivity.this));
				r2Thread = new Thread(R2DeviceEngineStatus.getR2ClientManager());
				r2Thread.start();
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		} 
	}
	
	public void setHybridlayoutWebviewOnTouchListener(MXPWebView appViewWebview) {
		// Needs an engine to exist in R2DeviceEngineStatus whenever the app is debuggable.
		if(this.isDebuggable == true) {
			R2DeviceEngineStatus.getR2ClientManager().setDebugViewTouchListener(appViewWebview);		
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// One request code goes to the delegate; every other code goes to the Cordova superclass.
		if(requestCode == 119915 ){
			adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void deleteWebGPUCache(){
		PrefManager prefManager = PrefManager.getInstance(MXPApplication.getContext());
		String isGPUCacheDeleted = prefManager.getString2(PrefManager.WebViewGPUCache.deleteGPUCache.name());

		// Deletion is tried while the flag is missing or not "true". A failed delete stores
		// "false", so the next create tries again, and a missing directory stores nothing.
		if(isGPUCacheDeleted == null || !isGPUCacheDeleted.equals("true"))
		{
			try {
				// For example, when the files directory is <data>/files, the resulting path is
				// <data>/app_webview/GPUCache.
				String GPUCachePath =  getFilesDir().getParent() + APP_WEBVIEW_GPUCACHE_PATH;
				File appWebviewGPUCacheDir = new File(GPUCachePath);
				if (appWebviewGPUCacheDir.isDirectory())
				{
					boolean isDeleted = deleteDir(appWebviewGPUCacheDir);
					prefManager.putString(PrefManager.WebViewGPUCache.deleteGPUCache.name(), String.valueOf(isDeleted));
				}
			}
			catch (Exception e)
			{
				LogUtil.log(PROJECT_NAME, e);
			}
		}

	}

	private boolean deleteDir(File dir) {
		// Deletes depth-first and stops at the first failure, leaving the remaining entries in
		// place. A plain file is deleted directly, and null returns false.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				boolean success = deleteDir(new File(dir, child));
				if (!success) {
					return false;
				}
			}
		}
		return dir != null && dir.delete();
	}


	private String getDateStringFromTimestamp(long timestamp) {
		Date date = new Date(timestamp);
		// The timestamp is in milliseconds since the epoch and is formatted in the default time
		// zone; for example, 0 gives "1970-01-01 00:00:00" when that zone is UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		return sdf.format(date);
	}

	private String getReasonFromFlag(int flag) {
		// Scans the enum one value at a time; a code with no match returns "UNKNOWN", the same
		// name as code 0.
		for (ExitReason reason : ExitReason.values()) {
			if (reason.getValue() == flag) {
				return reason.name();
			}
		}
		return "UNKNOWN";
	}

    public Context getContext() {
        return this;
    }

	/**
	 * The values match the ApplicationExitInfo REASON_ codes 0 to 13; any higher code is logged as
	 * UNKNOWN by getReasonFromFlag.
	 */
	private enum ExitReason {
		UNKNOWN(0),
		EXIT_SELF(1),
		SIGNALED(2),
		LOW_MEMORY(3),
		CRASH(4),
		CRASH_NATIVE(5),
		ANR(6),
		INITIALIZATION_FAILURE(7),
		PERMISSION_CHANGE(8),
		EXCESSIVE_RESOURCE_USAGE(9),
		USER_REQUESTED(10),
		USER_STOPPED(11),
		DEPENDENCY_DIED(12),
		OTHER(13);

		private int value;

		ExitReason(int value) {
			this.value = value;
		}

		final int getValue() {
			return value;
		}
	}
}

/*
 * Fans Android activity, application, WebView, JavaScript dialog, bridge, key, menu, log, push and
 * local-notification callbacks out to ordered lists of plugins, so the host can call one object
 * that implements every plugin interface. The constructor fills the lists with built-in plugins,
 * some of them gated by module flags from the configuration. It then calls loadConfiguration,
 * which creates class names listed in MxpBaseProperties by reflection and adds each to the list of
 * the group it was listed under. Most callbacks walk one list in order and stop at the first
 * plugin that returns false, and they report and skip any plugin that throws. Push bridge queries
 * and transaction-log calls are answered by the first plugin of the needed subtype, while a few
 * push calls run on every bridge-capable plugin and keep the last result.
 */
package com.solvador.nativeapi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvador.ApplicationHandlerIntf;
import com.solvador.command.MXPBaseActivity;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.lock.LockAppPlugin;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.command.localnotification.MLocalNotification;
import com.solvador.command.plugin.AppLifecyclePlugin;
import com.solvador.command.plugin.ExceptionReportPlugin;
import com.solvador.command.plugin.JsDialogPlugin;
import com.solvador.command.plugin.WebViewPagePlugin;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogConsoleHandler;
import com.solvador.log.LogFileHandler;
import com.solvador.log.profile.ProfileConsoleHandler;
import com.solvador.log.profile.ProfileLogFileHandler;
import com.solvador.nativeapi.app.MXPAppContextPluginIF;
import com.solvador.nativeapi.keycode.MXPKeyPluginIF;
import com.solvador.nativeapi.localnotification.MXPLocalNotificationPluginIF;
import com.solvador.nativeapi.log.MXPLogPluginIF;
import com.solvador.nativeapi.log.MXPLogTransactionIF;
import com.solvador.nativeapi.menu.MXPMenuPluginIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeCallbackIF;
import com.solvador.nativeapi.push.MXPPushPluginForBridgeIF;
import com.solvador.nativeapi.push.MXPPushPluginIF;
import com.solvador.nativeapi.webview.MXPHybridEnginePluginIF;
import com.solvador.nativeapi.webview.MXPWebViewPluginIF;
import com.solvador.report.MXPReportHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONObject;

public class MXPNativePluginHandler implements MXPAppContextPluginIF,MXPKeyPluginIF,MXPLocalNotificationPluginIF , MXPLogPluginIF, MXPLogTransactionIF , MXPMenuPluginIF  , MXPPushPluginForBridgeIF, MXPPushPluginIF , MXPHybridEnginePluginIF , MXPWebViewPluginIF
{
	/**
	 * Receives activity and application lifecycle events; list order is chain order, so the
	 * constructor and loadConfiguration decide which plugin can stop the others.
	 */
	private Vector<MXPAppContextPluginIF> mAppPlugins = new Vector<MXPAppContextPluginIF>();
	/**
	 * Filled only from the configured key-code list; with none configured, onKeyDown and
	 * dispatchKeyEvent return true.
	 */
	private Vector<MXPKeyPluginIF> mKeyPlugins = new Vector<MXPKeyPluginIF>();
	/**
	 * Log plugins, which may be replaced by their profiling variants; the transaction methods also
	 * search this list for the first transaction-capable entry.
	 */
	private Vector<MXPLogPluginIF> mLogPlugins = new Vector<MXPLogPluginIF>();
	/**
	 * Filled only from the configured menu list, so the menu chains are empty unless that list
	 * names menu plugins.
	 */
	private Vector<MXPMenuPluginIF> mMenuPlugins = new Vector<MXPMenuPluginIF>();
	/**
	 * Holds the loading plugin when enabled, then the page plugin, then configured ones;
	 * addWebviewPlugin puts client plugins ahead of all of them.
	 */
	private Vector<MXPWebViewPluginIF> mWebViewPlugins = new Vector<MXPWebViewPluginIF>();
	/**
	 * JavaScript dialog and bridge plugins; the built-in dialog plugin is added first so that
	 * configured bridge plugins can be slotted in ahead of it.
	 */
	private Vector<MXPHybridEnginePluginIF> mJsPlugins = new Vector<MXPHybridEnginePluginIF>();
	/**
	 * Push plugins; the bridge-facing calls only use entries that also implement
	 * MXPPushPluginForBridgeIF.
	 */
	private Vector<MXPPushPluginIF> mPushPlugins = new Vector<MXPPushPluginIF>();
	/**
	 * Holds the local-notification plugin only when that module is enabled, and it is the same
	 * instance that is also in mAppPlugins.
	 */
	private Vector<MXPLocalNotificationPluginIF> mLocalNotificationPlugins = new Vector<MXPLocalNotificationPluginIF>();
	
	/**
	 * Configured app plugins that also implement ApplicationHandlerIntf; they get the application
	 * callbacks before the app chain runs and cannot stop it.
	 */
	private Vector<ApplicationHandlerIntf> mApplicationHandlers = new Vector<ApplicationHandlerIntf>();
	
	/**
	 * The order of the adds below is the dispatch order: with every module enabled, mAppPlugins
	 * becomes [lock, lifecycle, exception report, local notification, loading] before
	 * loadConfiguration appends configured plugins or puts one at the front.
	 */
	public  MXPNativePluginHandler(Context mappContext)
	{
		AppLifecyclePlugin lLifecycle = new AppLifecyclePlugin();
		lLifecycle.setContext(mappContext);
		
		ExceptionReportPlugin lExceptionReport = new ExceptionReportPlugin();
		lExceptionReport.setContext(mappContext);
		
		JsDialogPlugin lJsDialogs = new JsDialogPlugin();
		lJsDialogs.setContext(mappContext);
				
		WebViewPagePlugin lWebViewPages = new WebViewPagePlugin();
		lWebViewPages.setContext(mappContext);
		
		
		// Added before the lifecycle plugin so that, when enabled, it sees every app event first.
		if(isLockEnable(mappContext)) {
			LockAppPlugin lLockApp = new LockAppPlugin();
			mAppPlugins.add(lLockApp);
		}
		
		mAppPlugins.add(lLifecycle);
		mAppPlugins.add(lExceptionReport);

		// One instance serves two roles: it receives app callbacks through mAppPlugins and
		// local-notification callbacks through mLocalNotificationPlugins.
		if(isLocalNotificationEnable(mappContext)) {
			MLocalNotification mlocalNoti = new MLocalNotification();
			mlocalNoti.setContext(mappContext);
			mAppPlugins.add(mlocalNoti);
			mLocalNotificationPlugins.add(mlocalNoti);	
		}
				
		// Also shared by two lists; getLoadingPlugins later finds this instance by scanning
		// mWebViewPlugins.
		if(isLoadingEnable(mappContext)) {
			MXPLoadingPlugins mXPLoadingPlugins = new MXPLoadingPlugins();
			mXPLoadingPlugins.setContext(mappContext);
			mAppPlugins.add(mXPLoadingPlugins);
			mWebViewPlugins.add(mXPLoadingPlugins);
		}
		
		// Added after the loading plugin, so the loading plugin can end a page chain by returning
		// false before the page plugin runs.
		mWebViewPlugins.add(lWebViewPages);
		
		// At this point it is the only JS plugin, which loadConfiguration relies on when it
		// inserts bridge plugins at size()-1.
		mJsPlugins.add(lJsDialogs);
						
		// Must run after the built-ins are in place, because the bridge insertion and the front
		// insertion for app plugins both depend on what the lists already hold.
		loadConfiguration(mappContext);
		
	}
	
	/**
	 * <b>addWebviewPlugin()</b><br>
	 * Adds a webview plugin at the front of the chain.<br>
	 * <p>
	 * If a plugin returns <b>false</b>, no further plugins are processed.
	 * 
	 * @param mMXPWebViewPlugins  Webview for Plugin used by client developers 
	 */
	
	public void addWebviewPlugin(MXPWebViewPluginIF mMXPWebViewPlugins) {
		// Index 0 puts the newest client plugin ahead of the built-ins and of earlier client
		// plugins, so adding A and then B gives [B, A, ...].
		mWebViewPlugins.add(0, mMXPWebViewPlugins);
	}
	
	/**
	 * <b>addJsPlugin()</b><br>
	 * Adds a JS plugin at the end of the chain.<br>
	 * <p>
	 * If a plugin returns <b>false</b>, no further plugins are processed.
	 * 
	 * @param mMXPJSPlugin JS for Plugin used by client developers
	 */
	
	public void addJsPlugin(MXPHybridEnginePluginIF mMXPJSPlugin) {
		// Appended after the built-in dialog plugin, so any plugin earlier in the list that
		// returns false keeps this one from running.
		mJsPlugins.add(mMXPJSPlugin);
	}
	
	/**
	 * <b>removeWebviewPlugin()</b><br>
	 * Remove Webview for plugin.<br>
	 */
	
	public boolean removeWebviewPlugin(MXPWebViewPluginIF mMXPWebViewPlugins) {
		// Vector.remove(Object) drops the first element equal to the argument and returns false
		// when none matches; the remaining entries keep their order.
		return mWebViewPlugins.remove(mMXPWebViewPlugins);
	}
	
	/**
	 * <b>removeJsPlugin()</b><br>
	 * Remove JS for Plugin.<br>
	 * 
	 * @param mMXPJSPlugin JS for Plugin used by client developers 
	 */
	
	public boolean removeJsPlugin(MXPHybridEnginePluginIF mMXPJSPlugin) {
		// Same matching rule as removeWebviewPlugin; the return value tells whether a matching
		// plugin was found and removed.
		return mJsPlugins.remove(mMXPJSPlugin);
	}
	
	/**
	 * Returns the first MXPLoadingPlugins in the WebView list, or null when the loading module is
	 * disabled and no configured or client plugin is of that type.
	 */
	public MXPLoadingPlugins getLoadingPlugins() {
		if(mWebViewPlugins != null && !mWebViewPlugins.isEmpty()) {
			for(MXPWebViewPluginIF mWebViewPluginIF : mWebViewPlugins) {
				if(mWebViewPluginIF instanceof MXPLoadingPlugins) {
					return (MXPLoadingPlugins) mWebViewPluginIF;
				}
			}
		}
		return null;
	}
	
	/**
	 * Enabled only when the module key exists and its enable property, trimmed and lower-cased,
	 * equals "true", so " TRUE " counts while "yes" or "1" does not.
	 */
	private boolean isLockEnable(Context context)
	{
		Configuration2 conf =  ConfigurationProvider.getInstance(context);
		

		boolean lhasLock = conf.hasModuleKey("lock");


		String lockE = conf.getModuleProperty("lock", "enable").trim()
				.toLowerCase();

		return (lhasLock && "true".equals(lockE));
	}
	
	/**
	 * Same test as isLockEnable, applied to the localNotification module.
	 */
	private boolean isLocalNotificationEnable(Context context)
	{
		Configuration2 conf =  ConfigurationProvider.getInstance(context);
		

		boolean lhasLock = conf.hasModuleKey("localNotification");


		String lockE = conf.getModuleProperty("localNotification", "enable").trim()
				.toLowerCase();

		return (lhasLock && "true".equals(lockE));
	}
	
	/**
	 * Same test for the loading module; each of these helpers fetches the configuration again
	 * through ConfigurationProvider.getInstance.
	 */
	private boolean isLoadingEnable(Context context)
	{
		Configuration2 conf =  ConfigurationProvider.getInstance(context);
		

		boolean lhasLock = conf.hasModuleKey("loading");


		String lockE = conf.getModuleProperty("loading", "enable").trim()
				.toLowerCase();

		return (lhasLock && "true".equals(lockE));
	}
	
	/**
	 * Maps a log handler class name to its profiling variant.
	 *
	 * @param aPluginClassName log plugin class name
	 * @return the profiling handler class name, or the given name if there is none
	 */
	private String processLogProfilePlugin(String aPluginClassName)
	{
		// Matching is by exact fully qualified class name, so a subclass of either handler keeps
		// its own name and is not swapped.
		String lreturn = aPluginClassName;


		if(LogConsoleHandler.class.getName().equals(aPluginClassName))
		{
			lreturn = ProfileConsoleHandler.class.getName();
		}
		else if(LogFileHandler.class.getName().equals(aPluginClassName))
		{
			lreturn = ProfileLogFileHandler.class.getName();
		}
		

		return lreturn;
	}
	
	/**
	 * Each configured group is an array of class names; every entry is built with its public
	 * no-argument constructor, given the context when it extends MXPNativePlugin, and added only
	 * to the list of its own group, even if it also implements other plugin interfaces.
	 */
	private void loadConfiguration(Context mappContext)
	{
		if(MxpBaseProperties.nativePluginApp != null)
		{
			MXPNativePluginIF lm;


			// An entry that fails to load, cast or construct is reported and skipped, and later
			// entries in the same group still load.
			for(String  pl: MxpBaseProperties.nativePluginApp)
			{
				try 
				{
					lm = (MXPNativePluginIF)Class.forName(pl).newInstance();
					
					if(lm instanceof MXPNativePlugin)
					{
						((MXPNativePlugin) lm).setContext(mappContext);
					}
					
					// Checked separately from the next test, so a plugin implementing both
					// interfaces ends up in both mApplicationHandlers and mAppPlugins.
					if(lm instanceof ApplicationHandlerIntf)
					{
						mApplicationHandlers.add((ApplicationHandlerIntf)lm);
					}
					
					if(lm instanceof MXPAppContextPluginIF)
					{
						// Any name ending with this suffix, in any package, goes to the very
						// front, ahead of the lock plugin; several such names end up in reverse
						// configuration order.
						if (pl.endsWith("MXPMAMPlugin")) {
							mAppPlugins.add(0,(MXPAppContextPluginIF)lm);
						}else {
							mAppPlugins.add((MXPAppContextPluginIF)lm);
						}
					}
				}
				catch (Throwable e) 
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		// Bridge Plugin
		if(MxpBaseProperties.nativePluginBridge != null)
		{
			MXPNativePluginIF lm;


			// Traced with configured names A and B: the list goes from [dialog] to [A, dialog] to
			// [A, B, dialog], so configured order is kept and the dialog plugin stays behind them.
			for(String  pl: MxpBaseProperties.nativePluginBridge)
			{
				try 
				{
					// Entries that do not implement MXPHybridEnginePluginIF are created and given
					// the context, then dropped without being registered anywhere.
					lm = (MXPNativePluginIF)Class.forName(pl).newInstance();
					
					// set application context.
					if(lm instanceof MXPNativePlugin)
					{
						((MXPNativePlugin) lm).setContext(mappContext);
					}
					
					// register plugins.
					if(lm instanceof MXPHybridEnginePluginIF)
					{
						// insert before the last plugin so the built-in JS dialog plugin stays at the end.
						mJsPlugins.add(mJsPlugins.size()-1, (MXPHybridEnginePluginIF)lm);
					}
				}
				catch (Throwable e) 
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
			
		}
		
		
		// The key, log, menu, push and WebView groups all follow the same create, set-context and
		// type-check steps; only the target list differs.
		if (MxpBaseProperties.nativePluginKeyCode != null) {
			MXPNativePluginIF lm;
			
			for (String es : MxpBaseProperties.nativePluginKeyCode) {
				try {
					lm = (MXPNativePluginIF) Class.forName(es).newInstance();

					if (lm instanceof MXPNativePlugin) {
						((MXPNativePlugin) lm).setContext(mappContext);
					}

					if (lm instanceof MXPKeyPluginIF) {
						mKeyPlugins.add((MXPKeyPluginIF) lm);
					}
				} catch (Throwable e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		if (MxpBaseProperties.nativePluginLog != null) {
			MXPNativePluginIF lm;


			for (String es : MxpBaseProperties.nativePluginLog) {
				try {
					lm = (MXPNativePluginIF) Class.forName(es).newInstance();

					if (lm instanceof MXPNativePlugin) {
						((MXPNativePlugin) lm).setContext(mappContext);
					}

					if (lm instanceof MXPLogPluginIF) {
						// at log level 6 the profiling variant of the handler is used instead.
						if ((MxpBaseProperties.ConsoleLogLevel == 6)
								|| (MxpBaseProperties.FileLogLevel == 6)) {
							// The first instance only served the type check and is replaced here;
							// level 6 on either the console or the file setting swaps whichever of
							// the two known handlers are configured.
							lm = (MXPNativePluginIF) Class.forName(processLogProfilePlugin(es)).newInstance();
						}
					
						// Names that processLogProfilePlugin leaves unchanged are created a second
						// time at level 6, so such a plugin's constructor runs twice; if the new
						// object is not a log plugin, this cast throws and the entry is reported
						// and skipped.
						mLogPlugins.add((MXPLogPluginIF) lm);
					}
				} catch (Throwable e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		if (MxpBaseProperties.nativePluginMenu != null) {
			MXPNativePluginIF lm;


			for (String es : MxpBaseProperties.nativePluginMenu) {
				try {
					lm = (MXPNativePluginIF) Class.forName(es).newInstance();

					if (lm instanceof MXPNativePlugin) {
						((MXPNativePlugin) lm).setContext(mappContext);
					}

					if (lm instanceof MXPMenuPluginIF) {
						mMenuPlugins.add((MXPMenuPluginIF) lm);
					}
				} catch (Throwable e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		if(MxpBaseProperties.nativePluginPush != null)
		{
			MXPNativePluginIF lm;
			
			for(String  pl: MxpBaseProperties.nativePluginPush)
			{
				try 
				{
					lm = (MXPNativePluginIF)Class.forName(pl).newInstance();
					
					if(lm instanceof MXPNativePlugin)
					{
						((MXPNativePlugin) lm).setContext(mappContext);
					}
					
					if(lm instanceof MXPPushPluginIF)
					{
						mPushPlugins.add((MXPPushPluginIF)lm);
					}
				}
				catch (Throwable e) 
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		if (MxpBaseProperties.nativePluginWebview != null) {
			MXPNativePluginIF lm;

			for (String es : MxpBaseProperties.nativePluginWebview) {
				try {
					lm = (MXPNativePluginIF) Class.forName(es).newInstance();

					if (lm instanceof MXPNativePlugin) {
						((MXPNativePlugin) lm).setContext(mappContext);
					}

					if (lm instanceof MXPWebViewPluginIF) {
						// Appended after the built-in page plugin, whereas addWebviewPlugin
						// inserts client plugins at the front.
						mWebViewPlugins.add((MXPWebViewPluginIF) lm);
					}
				} catch (Throwable e) {
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Chain rule shared by the dispatch methods below: start at true, call plugins in list order,
	 * and return false at the first false; a plugin that throws is reported and skipped, leaving
	 * the result of the plugin before it. For [A true, B false, C], C is never called and the
	 * result is false; an empty list gives true.
	 */
	@Override
	public boolean onPageLink(MXPBaseActivity activity, WebView webview, String url) {
		boolean lretplug = true;
		
		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;
		
		while (itp.hasNext()) 
		{
			// next() sits outside the try, so if a plugin adds or removes a WebView plugin during
			// this loop, the Vector iterator's ConcurrentModificationException escapes this method
			// instead of being reported.
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPageLink(activity, webview, url);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		// True here means no plugin asked to stop, which includes the case of an empty list.
		return lretplug;
	}

	/**
	 * Same chain over mWebViewPlugins; the favicon bitmap is passed to each plugin unchanged.
	 */
	@Override
	public boolean onPageLoadingStart(MXPBaseActivity activity, WebView webview, String url, Bitmap favicon) {
		boolean lretplug = true;
		
		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPageLoadingStart(activity, webview, url, favicon);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Runs when a page finishes; a loading plugin earlier in the list that returns false hides the
	 * event from the page plugin and the configured ones.
	 */
	@Override
	public boolean onPageLoadingFinish(MXPBaseActivity activity, WebView webview, String url) {
		boolean lretplug = true;
		
		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPageLoadingFinish(activity, webview, url);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	/**
	 * The error code, description and failing URL go to each plugin as given; the result follows
	 * the stop-at-false rule.
	 */
	@Override
	public boolean onPageLoadingError(MXPBaseActivity activity, WebView webview, int errorCode, String description, String failingUrl) {
		boolean lretplug = true;
		
		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPageLoadingError(activity, webview, errorCode, description, failingUrl);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * JS chain order is configured bridge plugins, then the dialog plugin, then client plugins
	 * from addJsPlugin, so a bridge plugin returning false keeps the dialog plugin from handling
	 * the alert.
	 */
	@Override
	public boolean onAlertExecute(MXPBaseActivity activity, WebView webview, String url, String message,
			JsResult result) {
		boolean lretplug = true;
		
		Iterator<MXPHybridEnginePluginIF> itp = mJsPlugins.iterator();
		MXPHybridEnginePluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAlertExecute(activity, webview, url, message, result);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Same chain for confirm dialogs; every plugin that runs receives the same JsResult object.
	 */
	@Override
	public boolean onConfirmExecute(MXPBaseActivity activity, WebView webview, String url, String message,
			JsResult result) {
		boolean lretplug = true;
		
		Iterator<MXPHybridEnginePluginIF> itp = mJsPlugins.iterator();
		MXPHybridEnginePluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onConfirmExecute(activity, webview, url, message, result);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Prompt variant; defaultValue and the JsPromptResult are passed unchanged to each plugin in
	 * turn.
	 */
	@Override
	public boolean onPromptExecute(MXPBaseActivity activity, WebView webview, String url, String message,
			String defaultValue, JsPromptResult result) {
		boolean lretplug = true;
		
		Iterator<MXPHybridEnginePluginIF> itp = mJsPlugins.iterator();
		MXPHybridEnginePluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPromptExecute(activity, webview, url, message, defaultValue, result);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;		
	}

	/**
	 * Bridge calls arrive as category, action and options strings and travel the same JS list; the
	 * first plugin that returns false ends the walk.
	 */
	@Override
	public boolean onBridgeExecute(MXPBaseActivity activity, WebView webview, String url, String category,
			String action, String options) {
		boolean lretplug = true;
		
		Iterator<MXPHybridEnginePluginIF> itp = mJsPlugins.iterator();
		MXPHybridEnginePluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onBridgeExecute(activity, webview, url, category, action, options);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}


	/**
	 * The arrays are passed as the same references to every plugin, so any element a plugin stores
	 * in them is visible to later plugins and to the caller.
	 */
	@Override
	public boolean onWebViewCreate(MXPBaseActivity activity, WebView[] clientWebView, WebViewClient[] clientWebViewClient,
								   WebChromeClient[] clientWebChromeClient) {
		boolean lretplug = true;

		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;

		while (itp.hasNext())
		{
			mp = itp.next();

			try
			{
				lretplug = mp.onWebViewCreate(activity, clientWebView, clientWebViewClient, clientWebChromeClient);

				if (!lretplug)
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}

		return lretplug;
	}

	/**
	 * Close notification on the WebView chain, with the same stop-at-false rule.
	 */
	@Override
	public boolean onWebViewClose(MXPBaseActivity activity, WebView clientWebView, String url) {
		boolean lretplug = true;

		Iterator<MXPWebViewPluginIF> itp = mWebViewPlugins.iterator();
		MXPWebViewPluginIF mp;

		while (itp.hasNext())
		{
			mp = itp.next();

			try
			{
				lretplug = mp.onWebViewClose(activity, clientWebView, url);

				if (!lretplug)
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}

		return lretplug;
	}


	// App Context Plugin 
	
	@Override
	public boolean onAppCreate(MXPBaseActivity activity, Bundle savedInstanceState) 
	{
		// App chain order is suffix-matched MXPMAMPlugin entries, lock, lifecycle, exception
		// report, local notification, loading, then the other configured app plugins, each present
		// only when enabled or configured; a false from an early one keeps later ones from seeing
		// creation.
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppCreate(activity, savedInstanceState);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Orientation changes go through the app chain, with the new Configuration passed as is.
	 */
	@Override
	public boolean onAppOrientationChange(MXPBaseActivity activity, Configuration newConfig) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppOrientationChange(activity, newConfig);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Background event on the app chain; a plugin that throws does not keep the ones after it from
	 * running.
	 */
	@Override
	public boolean onAppBackground(MXPBaseActivity activity) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppBackground(activity);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Foreground counterpart of onAppBackground, using the same list and rule.
	 */
	@Override
	public boolean onAppForeground(MXPBaseActivity activity) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppForeground(activity);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Because of stop-at-false, a plugin that must always clean up on destroy needs to sit before
	 * any plugin that may return false.
	 */
	@Override
	public boolean onAppDestroy(MXPBaseActivity activity) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppDestroy(activity);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * New intents go down the app chain, and the Intent is passed to each plugin unchanged.
	 */
	@Override
	public boolean onAppIntent(MXPBaseActivity activity, Intent newIntent) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onAppIntent(activity, newIntent);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	/**
	 * Request and result codes pass through unchanged; any app plugin may end the chain by
	 * returning false.
	 */
	@Override
	public boolean onActivityResult(MXPBaseActivity activity, int requestCode, int resultCode, Intent data) 
	{
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onActivityResult(activity, requestCode, resultCode, data);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	

	/**
	 * Menu chains use only configured menu plugins; with none, every menu method returns true.
	 */
	@Override
	public boolean onMenuCreate(MXPBaseActivity activity, Menu menu) {
		boolean lretplug = true;
		
		Iterator<MXPMenuPluginIF> itp = mMenuPlugins.iterator();
		MXPMenuPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onMenuCreate(activity, menu);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	/**
	 * Prepare step on the menu chain, which follows the same stop-at-false rule as onMenuCreate.
	 */
	@Override
	public boolean onMenuPrepare(MXPBaseActivity activity, Menu menu) {
		boolean lretplug = true;
		
		Iterator<MXPMenuPluginIF> itp = mMenuPlugins.iterator();
		MXPMenuPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onMenuPrepare(activity, menu);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	/**
	 * Selection on the menu chain; the first plugin that returns false makes the whole call return
	 * false.
	 */
	@Override
	public boolean onMenuSelect(MXPBaseActivity activity, MenuItem item) {
		boolean lretplug = true;
		
		Iterator<MXPMenuPluginIF> itp = mMenuPlugins.iterator();
		MXPMenuPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onMenuSelect(activity, item);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	/**
	 * Key events reach only configured key plugins, in configuration order.
	 */
	@Override
	public boolean onKeyDown(MXPBaseActivity activity, int keyCode, KeyEvent event) {
		boolean lretplug = true;
		
		Iterator<MXPKeyPluginIF> itp = mKeyPlugins.iterator();
		MXPKeyPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onKeyDown(activity, keyCode, event);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}


	/**
	 * Raw key dispatch uses the same key list, and its result follows the stop-at-false rule.
	 */
	@Override
	public boolean dispatchKeyEvent(MXPBaseActivity activity, KeyEvent event) {
		boolean lretplug = true;

		Iterator<MXPKeyPluginIF> itp = mKeyPlugins.iterator();
		MXPKeyPluginIF mp;

		while (itp.hasNext())
		{
			mp = itp.next();

			try
			{
				lretplug = mp.dispatchKeyEvent(activity, event);

				if (!lretplug)
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}

		return lretplug;
	}

	// Application context Plugin 

	@Override
	public boolean onApplicationCreate(Application application) {
		// old plugin support
		for (ApplicationHandlerIntf lCallback : mApplicationHandlers)
		{
			// Every legacy handler runs first, each failure is isolated, and nothing they do
			// affects the return value.
			try
			{
				lCallback.onCreate(application);
			}
			catch (Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		
		// The app chain runs afterwards, so a legacy handler always sees creation even when an app
		// plugin stops the chain.
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onApplicationCreate(application);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onMemoryLow(Application application) {
				
		// old plugin support
		for (ApplicationHandlerIntf lCallback : mApplicationHandlers)
		{
			// Low-memory handling uses the same two phases: every legacy onLowMemory handler, then
			// the app chain.
			try
			{
				lCallback.onLowMemory(application);
			}
			catch (Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onMemoryLow(application);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onConfigurationChange(Application application, Configuration config) {
		// old plugin support
		for (ApplicationHandlerIntf lCallback : mApplicationHandlers)
		{
			// Configuration change follows the same two-phase order: all legacy handlers, then the
			// stop-at-false app chain.
			try
			{
				lCallback.onConfigurationChanged(application, config);
			}
			catch (Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		
		boolean lretplug = true;
		
		Iterator<MXPAppContextPluginIF> itp = mAppPlugins.iterator();
		MXPAppContextPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onConfigurationChange(application, config);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;	
	}

	
	
	@Override
	public boolean onLogMessageWrite(String tag, String msg) {
		// Log writes go through the log chain; at profiling level 6 the console and file handlers
		// here are their profiling variants.
		boolean lretplug = true;
		
		Iterator<MXPLogPluginIF> itp = mLogPlugins.iterator();
		MXPLogPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onLogMessageWrite(tag, msg);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onLogInit() {
		// Init on the log list; an empty list returns true.
		boolean lretplug = true;
		
		Iterator<MXPLogPluginIF> itp = mLogPlugins.iterator();
		MXPLogPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onLogInit();
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onLogClose() {
		// Close on the log list, with the same stop-at-false rule as onLogInit.
		boolean lretplug = true;
		
		Iterator<MXPLogPluginIF> itp = mLogPlugins.iterator();
		MXPLogPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onLogClose();
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	
	@Override
	public boolean startTransactionLog() {
		// currently, only one transaction can be serviced.
		for(MXPLogPluginIF mp : mLogPlugins)
		{
			// Served by the first log plugin that implements MXPLogTransactionIF, whose answer is
			// returned; if that call throws, the search continues with the next such plugin, and
			// false comes back when none is found.
			try 
			{
				if(mp instanceof MXPLogTransactionIF)
				{
					return ((MXPLogTransactionIF) mp).startTransactionLog();
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return false;
	}


	@Override
	public boolean endTransactionLog() {
		// currently, only one transaction can be serviced.
				for(MXPLogPluginIF mp : mLogPlugins)
				{
					// Same first-match lookup as startTransactionLog, so start and end reach the
					// same plugin as long as neither throws and the list is unchanged.
					try 
					{
						if(mp instanceof MXPLogTransactionIF)
						{
							return ((MXPLogTransactionIF) mp).endTransactionLog();
						}
					}
					catch(Throwable e)
					{
						MXPReportHandler.getInstance().reportThrowable(e);
						e.printStackTrace();
					}
				}
				
				return false;
	}


	@Override
	public String getTrasactionLog() {
		// currently, only one transaction can be serviced.
		for(MXPLogPluginIF mp : mLogPlugins)
		{
			// Returns the first transaction-capable plugin's log, or an empty string when there is
			// none or when every such call throws.
			try 
			{
				if(mp instanceof MXPLogTransactionIF)
				{
					return ((MXPLogTransactionIF) mp).getTrasactionLog();
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return "";
	}

	@Override
	public boolean getPushNoticationNumber() 
	{
		// Push bridge queries use the first push plugin that also implements
		// MXPPushPluginForBridgeIF; a throw moves on to the next such plugin, and false means none
		// answered.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).getPushNoticationNumber();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean setPushMultiNotification(boolean onOff) 
	{
		// The first bridge-capable push plugin decides, and the on/off flag is passed to it as
		// given.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).setPushMultiNotification(onOff);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean deleteAllPushNotificationData()
	{
		// Same first-match rule; false when no push plugin is bridge-capable.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).deleteAllPushNotificationData();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean setPushBadgeNumber(int number)
	{
		// The badge number goes unchanged to the first bridge-capable push plugin.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).setPushBadgeNumber(number);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean deletePushNotificationData(int position) 
	{
		// The position is forwarded without any range check here, so checking it is left to the
		// plugin.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).deletePushNotificationData(position);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	@Deprecated
	public boolean onUpdateRegistration(String pnsType, String customID, String channelUrl, String customData, JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode)
	{
		// Still forwarded to the first bridge-capable push plugin, with every argument unchanged.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).onUpdateRegistration(pnsType, customID, channelUrl, customData, params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}

	@Override
	public JSONObject getResultData(){
		// Returns the first bridge-capable push plugin's result data, or null when none exists or
		// each call throws.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try
				{
					return ((MXPPushPluginForBridgeIF)lpush).getResultData();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	@Override
	@Deprecated
	public boolean onPushServerRegist(HashMap<String, Object> data) 
	{
		// Unlike the bridge queries, registration data is offered to every push plugin through the
		// stop-at-false chain.
		boolean lretplug = true;
		
		Iterator<MXPPushPluginIF> itp = mPushPlugins.iterator();
		MXPPushPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPushServerRegist(data);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onDeviceTokenReceive(String token, String customData, String pnsUrl, String customId) 
	{
		// Token arrival walks all push plugins in configuration order until one returns false.
		boolean lretplug = true;
		
		Iterator<MXPPushPluginIF> itp = mPushPlugins.iterator();
		MXPPushPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onDeviceTokenReceive(token, customData, pnsUrl, customId);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onPushMessageReceive(Intent intent, Class pushIntentClass, String customExtraKey) 
	{
		// Incoming push messages follow the same push chain; the intent class and extra key are
		// passed through unchanged.
		boolean lretplug = true;
		
		Iterator<MXPPushPluginIF> itp = mPushPlugins.iterator();
		MXPPushPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPushMessageReceive(intent, pushIntentClass, customExtraKey);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onPushMessageNotify(MXPBaseActivity activity, Intent intent) 
	{
		// Notify step on the push chain, with the same stop-at-false rule.
		boolean lretplug = true;
		
		Iterator<MXPPushPluginIF> itp = mPushPlugins.iterator();
		MXPPushPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onPushMessageNotify(activity, intent);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean onLocalNotificationReceive(Context context, Intent intent) 
	{
		// The list is empty unless the localNotification module is enabled, in which case the
		// single built-in plugin handles the event; with the list empty the result is true.
		boolean lretplug = true;
		
		Iterator<MXPLocalNotificationPluginIF> itp = mLocalNotificationPlugins.iterator();
		MXPLocalNotificationPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onLocalNotificationReceive(context, intent);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}
	
	@Override
	public boolean onLocalNotificationNotify(MXPBaseActivity activity, Intent intent) 
	{
		// Notify step for local notifications, using the same one-entry-or-empty list.
		boolean lretplug = true;
		
		Iterator<MXPLocalNotificationPluginIF> itp = mLocalNotificationPlugins.iterator();
		MXPLocalNotificationPluginIF mp;
		
		while (itp.hasNext()) 
		{
			mp = itp.next();
			
			try 
			{
				lretplug = mp.onLocalNotificationNotify(activity, intent);
				
				if (!lretplug) 
				{
					break;
				}
			}
			catch(Throwable e)
			{
				MXPReportHandler.getInstance().reportThrowable(e);
				e.printStackTrace();
			}
		}
		
		return lretplug;
	}

	@Override
	public boolean getCustomServerData(MXPPushPluginForBridgeCallbackIF callback, String seqCode)
	{
		// Unlike the first-match methods, every bridge-capable push plugin is called and the last
		// result that did not throw is returned: with two plugins answering true and then false,
		// the result is false; with none, it stays false.
		boolean res = false;
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					res = ((MXPPushPluginForBridgeIF)lpush).getCustomServerData(callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}
	
	@Override
	public boolean getPushServiceInfo()
	{
		// Same call-all, last-result rule, guarded by the two property checks below.
		boolean res = false;
		
		// 푸쉬를 사용하지 않으면..
		if(!MxpBaseProperties.pushUse)
		{
			return res;
		}
		
		// URL 이 유효하지 않으면...
		if(MxpBaseProperties.pushServerURL == null || MxpBaseProperties.pushServerURL.isEmpty())
		{
			return res;
		}
		
		// Reached only with push enabled and a non-empty server URL; otherwise false comes back
		// without any plugin being called.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					res = ((MXPPushPluginForBridgeIF)lpush).getPushServiceInfo();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}
	
	@Override
	public boolean sendFeedbackData(JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode)
	{
		// Every bridge-capable push plugin receives the same params, callback and sequence code,
		// and the last non-throwing result wins.
		boolean res = false;
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					res = ((MXPPushPluginForBridgeIF)lpush).sendFeedbackData(params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return res;
	}
	
	@Override
	public boolean getFCMToken() {
		// First-match rule: the first bridge-capable push plugin answers, and false comes back
		// when there is none.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).getFCMToken();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean getAPNSToken() {
		// Same first-match rule as getFCMToken.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).getAPNSToken();
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean getTopicList(JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode) {
		// The topic request goes to the first bridge-capable push plugin, with the callback and
		// sequence code passed through.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try 
				{
					return ((MXPPushPluginForBridgeIF)lpush).getTopicList(params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean subscribeTopic(JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode) {
		// Same first-match forwarding as getTopicList.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try
				{
					return ((MXPPushPluginForBridgeIF)lpush).subscribeTopic(params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	@Override
	public boolean unsubscribeTopic(JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode) {
		// Same first-match forwarding as subscribeTopic.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try
				{
					return ((MXPPushPluginForBridgeIF)lpush).unsubscribeTopic(params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	@Override
	public boolean updatePushAgree(JSONObject params, MXPPushPluginForBridgeCallbackIF callback, String seqCode)
	{
		// The consent update goes to the first bridge-capable push plugin; false when there is
		// none or when every call throws.
		for(MXPPushPluginIF lpush : mPushPlugins)
		{
			if(lpush instanceof MXPPushPluginForBridgeIF)
			{
				try
				{
					return ((MXPPushPluginForBridgeIF)lpush).updatePushAgree(params, callback, seqCode);
				}
				catch(Throwable e)
				{
					MXPReportHandler.getInstance().reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
}

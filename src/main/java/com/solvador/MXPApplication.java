package com.solvador;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.multidex.MultiDexApplication;

import com.solvador.command.MxpBaseProperties;
import com.solvador.command.loading.MXPLoadingPlugins;
import com.solvador.nativeapi.MXPNativePluginHandler;
import com.solvador.util.UpdateUtil;

/**
 * 
 * MXP Runtime의 Application 클래스<br>
 * <b>모바일 플랫폼 확장팩</b>(이하 MXP)의  Application 의 Application Life Cycle에 따른 Method override<br>
 *
 */
public class MXPApplication extends MultiDexApplication  {

	private static MXPApplication instance;
	/**
	 * Synchronized so the static reference is published consistently to other threads.
	 */
	private static synchronized void setInstance(MXPApplication instance){
		MXPApplication.instance = instance;
	}

	/**
	 * The instance is recorded at construction, so getContext works before onCreate has run.
	 */
	public MXPApplication(){
		setInstance(this);
	}

	private MXPNativePluginHandler nativeHander;

	@Override
	public void onCreate() {

		// Runs before the plugin handler exists, so update work happens ahead of any plugin
		// lifecycle call.
		new UpdateUtil(this, "file");

		MxpBaseProperties.getInstance(this);

		// The sync manager is created before CookieManager is used, then expired cookies are
		// dropped once per process start.
		CookieSyncManager.createInstance(this); 
		CookieManager.getInstance().removeExpiredCookie();

		// The handler is assigned before super.onCreate so that it is non-null if anything reaches
		// it during base initialisation.
		nativeHander = new MXPNativePluginHandler(this);
		super.onCreate();

		// Plugins are told about creation only after the base application has finished its own
		// onCreate.
		nativeHander.onApplicationCreate(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Assumes onCreate has run; otherwise the handler is still null here.
		nativeHander.onMemoryLow(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		nativeHander.onConfigurationChange(this,newConfig);
	}
	
	/**
	 * MXP 메인  Application Context return
	 * 
	 * @return	MainApplication Context
	 */
	public static Context getContext() {
		return instance;
	}

	/**
	 * MXP  Plugin Handler return
	 * 
	 * @param context Application 의 Context
	 * @return PluginHandler 객채
	 */
	public static MXPNativePluginHandler getNativePluginHandler(Context context){
		// Throws ClassCastException if the application context is not an MXPApplication.
		return ((MXPApplication)context.getApplicationContext()).nativeHander;
	}
	
	/**
	 * MXP  Plugin Loader return
	 * 
	 * @param context Application 의 Context
	 * @return LoadingPlugins 객채
	 */
	public static MXPLoadingPlugins getMXPLoadingPlugin(Context context){
		return getNativePluginHandler(context).getLoadingPlugins();
	}	
}

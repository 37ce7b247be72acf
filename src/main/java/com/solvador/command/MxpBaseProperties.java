/*
 * Reads the app's engine, module and class-name configuration once, through a Configuration2
 * obtained from ConfigurationProvider, and copies each value into public static fields that the
 * rest of the app reads directly. getInstance builds the single instance. Its constructor stores
 * the Context, fetches the configuration and runs setProperties, which calls the section readers
 * in a fixed order. Each reader fetches raw strings, trims, validates or maps them, then writes
 * through a static synchronized setter, so absent or invalid entries mostly leave the field
 * initializer in place. The loading fields keep a second temp copy so that runtime changes can be
 * undone with resetLoadingProperties.
 */
package com.solvador.command;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.solvador.configuration.ConfigurationProvider;
import com.solvador.configuration.Configuration2;
import com.solvador.util.StringResolver;
import com.solvador.util.UpdateUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only builder is per-instance; every configured value lives in static fields, so readers use the
 * fields directly rather than through the instance.
 */
public class MxpBaseProperties {

	/**
	 * Configuration source for every section reader; assigned in the constructor before
	 * setProperties runs, so the instance methods work only on an instance created by getInstance.
	 */
	private Configuration2 builder = null;

	// Context
	private static Context ctx = null;
	/**
	 * Passed through changePagePath in setProperties, so a relative value such as "index.html" is
	 * stored as a file URL; stays empty when webview startPage is absent.
	 */
	public static String startPage = "";
	public static String errorPage = "";
	/**
	 * The initializer is replaced in setProperties: an absent key yields false, while an empty or
	 * "true" value yields true, because convertStringToBoolean is called with default true.
	 */
	public static boolean allowedUntrustedCertificate = true;
	/**
	 * Milliseconds. The webview loadTimeout entry is given in seconds and multiplied by 1000, so
	 * "30" becomes 30000; a missing or non-numeric entry keeps 20000.
	 */
	public static int loadContentsTimeout = 20000;
	public static boolean clearWebCache = false;
	/**
	 * Replaced only by a non-empty splashEndpoint entry, trimmed.
	 */
	public static String splashEndpoint = "finish";
	public static String userAgent = "";
	/**
	 * Replaced only by a non-empty webview whiteList entry; otherwise keeps "*".
	 */
	public static String urlWhiteList = "*";
	// Push
	public static String pushIconFileName = "";
	/**
	 * Written through the boolean overload of setPushIconFileName, and only when a push module
	 * section exists; otherwise it keeps the Java default false.
	 */
	public static boolean pushUse;
	public static String pushServerURL = "";
	/**
	 * Not read from configuration; filled at runtime through setDeviceToken.
	 */
	public static String deviceToken = "";
	public static String pushHandlerPage = "";
	/**
	 * Holds the push projectNumber entry, or senderId when projectNumber is missing or empty.
	 */
	public static String gcmProjectNumber = "";
	public static boolean pushForceSwitchForeground = false;
	/**
	 * The initializer true is always overwritten by setPushProperties, and a missing
	 * autoRegistration entry yields false.
	 */
	public static boolean autoRegistration = true;
	public static boolean useDMSPushConsole = false;

	// Layout
	public static boolean fullScreen = false;
	public static boolean statusBarHidden = false;

	// ResourceUpdate
	public static boolean useResourcePatch = false;
	/**
	 * Holds the appUpdate serverUrl, trimmed; an empty string is stored as is.
	 */
	public static String appPatchServerUrl = "";
	public static String requestPermissionTitleDescription = "";
	public static String requestPermissionMessageDescription = "";
	public static String requestPermissionButtonDescription = "";
	public static String patchServerUrl = "";
	public static String appId = "";
	/**
	 * True only when resourceUpdate executeOn reads "true"; absent or any other text gives false.
	 */
	public static boolean autoPatchMode = false;
	public static boolean clearResourceFiles = false;
	public static boolean showWebViewScrollbar = true;

	// Log
	public static int ConsoleLogLevel = 1;
	/**
	 * Log levels use the 0 to 6 scale documented on setLogProperties; the initial 1 remains when
	 * the level entry is absent or not one of the seven names.
	 */
	public static int FileLogLevel = 1;
	/**
	 * -1 means no period configured; otherwise a value from 1 to 365 set by setLogProperties.
	 */
	public static int LogFileSavePeriod = -1;
	public static boolean LogFileAppend = false;
	public static String LogFileSavePath = "";
	public static int TransactionLogLevel = 1;
	public static int LogTransactionSavePeriod = -1;
	public static boolean LogTransactionAppend = false;
	public static String LogTransactionSavePath = "";
	public static boolean ConsoleLogUse = false;
	public static boolean FileLogUse = false;
	public static boolean TransactionLogUse = false;

	// Loading
	public static String loadingImages = "";
	public static int loadingAnimationInterval = -1;
	public static String loadingText = "";
	public static boolean loadingVisible = false;
	public static boolean loadingEnableKeyHandler = false;
	/**
	 * -1.0f until an opacity entry matching the decimal pattern in setLoadingProperties is read.
	 */
	public static float loadingOpacity = -1.0f;
	public static boolean loadingEnable = false;
	/**
	 * The temp* fields keep the configured loading values, while the public setters may change the
	 * live loading* fields; resetLoadingProperties copies the temp values back.
	 */
	public static String temploadingImages = "";
	public static int temploadingAnimationInterval = -1;
	public static String temploadingText = "";
	public static boolean temploadingVisible = false;
	public static boolean temploadingEnableKeyHandler = false;
	public static float temploadingOpacity = -1.0f;
	public static boolean temploadingEnable = false;

	// Report
	public static boolean exceptionReport = false;
	public static boolean runtimeReport = false;
	public static String destination = "";
	public static boolean useAppOpenFeedback = false;
	public static boolean usePushFeedback = false;

	public static boolean localNotificationEnable = true;

	public static boolean mediaEnable = true;
	/**
	 * Replaced only by a non-empty requestUserPermission entry, trimmed; the same rule applies to
	 * the telephony and storage counterparts.
	 */
	public static String mediaRequestUserPermission = "falseSelected";

	public static boolean telephonyEnable = true;
	public static String telephonyRequestUserPermission = "falseSelected";

	public static boolean storageEnable = true;
	public static String storageRequestUserPermission = "falseSelected";

	public static boolean notificationEnable = true;

	public static boolean networkEnable = true;

	/**
	 * The channel fields below are read only on API 26 and later; on older devices these
	 * initializers stay in place.
	 */
	public static String notificationChannelId = "MXPNotificationChannel";
	public static String notificationChannelName = "MXPNotificationChannel";
	public static String notificationChannelDescription = "MXPNotificationChannel";
	public static String notificationChannelSound = "";
	/**
	 * Starts at IMPORTANCE_HIGH; a present but unrecognized channelImportance value changes it to
	 * IMPORTANCE_DEFAULT, while an absent one keeps HIGH.
	 */
	public static int notificationChannelImportance = NotificationManager.IMPORTANCE_HIGH;
	public static boolean notificationChannelSetShowBadge = true;
	public static boolean enableScreenCapture = true;
	public static boolean forceWakeScreenOnPushReceive = false;
	public static boolean forceWakeScreenOnLocalNotification = false;
	public static boolean enableRooting = true;
	/**
	 * Refilled in place by setExternalOpenSchemeList instead of reassigned, so code holding this
	 * list reference sees the new entries.
	 */
	public static ArrayList<String> externalOpenSchemeList = new ArrayList<String>();
	public static boolean useExif = false;
	public static boolean verifyHostName = false;

	// NativePlugins
	public static String[] nativePluginApp;
	/**
	 * Each nativePlugin array is built from Configuration2.getClassNames and stays null when that
	 * call returns null for its section.
	 */
	public static String[] nativePluginWebview;
	public static String[] nativePluginBridge;
	public static String[] nativePluginPush;
	public static String[] nativePluginLog;
	public static String[] nativePluginMenu;
	public static String[] nativePluginKeyCode;

    public static String mxpEngineProperties;
    /**
     * Constant names are passed through name() as section keys to getEngineProperty and
     * hasEngineKey, so renaming a constant changes which section is looked up.
     */
    enum engineMapKey {
		feedback,
		webview,
		appIntent,
		orientation,
		appUpdate,
		resourceUpdate,
		layout,
		report,
		screenCapture,
		notificationChannel
	}
	/**
	 * Section keys for getModuleProperty and hasModuleKey, again taken verbatim from the constant
	 * names.
	 */
	enum pluginMapKey {
		log,
		fileLog,
		transactionLog,
		hybridEngine,
		menu,
		webview,
		key,
		appContext,
		push,
		barcode,
		appCommunication,
		encrypt,
		lbs,
		loading,
		rooting,
		localNotification,
		notification,
		network,
		media,
		telephony,
		storage,
		camera
	}
	/**
	 * Section keys for getClassNames in setNativePlugins, each feeding one nativePlugin array.
	 */
	enum eventMapKey{
		webview,
		hybridEngine,
		push,
		appContext,
		key,
		menu,
		log
	}

	//CheckStyle:OFF

	private MxpBaseProperties(Context context) {
		// The Context must be stored before setProperties, because changePagePath reads ctx while
		// resolving startPage.
		setContext(context);
		this.builder = ConfigurationProvider.getInstance(context);
		// Runs while getInstance holds the class monitor; the static synchronized setters lock the
		// same monitor and re-enter it, so they don't block.
		setProperties();
	}
	private static MxpBaseProperties _instance = null;
	/**
	 * Creates the instance on the first call only; later calls ignore their Context argument and
	 * return the existing instance without re-reading configuration.
	 */
	public static MxpBaseProperties getInstance(Context context) {
		synchronized (MxpBaseProperties.class) {
			if(_instance == null) {
				_instance = new MxpBaseProperties(context);
			}
		}
		return _instance;
	}
	/**
	 * Static synchronized setters lock MxpBaseProperties.class, but the public fields can still be
	 * read and written directly without that lock.
	 */
	public static synchronized void setDeviceToken(String token){
		deviceToken = token;
	}
	public static synchronized void setUserAgent(String userAgentTemp){
		userAgent = userAgentTemp;
	}
	private static synchronized void setContext(Context context) {
		MxpBaseProperties.ctx = context;
	}
	private static synchronized void setFullScreen(boolean bFullScreen) {
		fullScreen = bFullScreen;
	}
	/**
	 * Trims the text and returns true when it equals "TRUE" in any case; an empty text returns
	 * defaultValue; null and any other text return false. Examples: " True " gives true, "yes"
	 * gives false, "" with default true gives true, null with default true gives false.
	 */
	private boolean convertStringToBoolean(String valueName, boolean defaultValue) {
		if (valueName == null) {
			return false;
		}
		String value = valueName.trim();
		if (value.toUpperCase(Locale.ENGLISH).equals("TRUE")) {
			return true;
		}
		// Upper-casing the empty string leaves it empty, so this test is true only when the
		// trimmed value is empty.
		if (defaultValue && "".toUpperCase(Locale.ENGLISH).equals(value)) {
			return true;
		}
		return false;
	}
	private static synchronized void setStartPage(String page) {
		startPage = page;
	}
	public static synchronized void setErrorPage(String page) {
		errorPage = page;
	}
	private static synchronized void setAllowedUntrustedCertificate(boolean allowed) {
		allowedUntrustedCertificate = allowed;
	}
	private static synchronized void setClearWebCache(boolean clear) {
		clearWebCache = clear;
	}
	private static synchronized void setLoadContentsTimeout(int millis) {
		loadContentsTimeout = millis;
	}
	private static synchronized void setSplashEndpoint(String endpoint) {
		splashEndpoint = endpoint;
	}

	/**
	 * Properties 세팅
	 */
	private void setProperties () {

		// Sections run in this order; setResourceUpdateProperties must finish before startPage is
		// resolved at the end, since changePagePath depends on useResourcePatch.
		setLogProperties();
		setResourceUpdateProperties();
		setAppUpdateProperties();
		setPushProperties();
		setFeedbackProperties();
		setScrollbarProperties();
		setWhiteListProperties();
		setLayoutProperties();
		setLoadingProperties();
		setLocalNotificationProperties();
		setMediaProperties();
		setTelephonyProperties();
		setNotificationProperties();
		setNetworkProperties();
		setStorageProperties();
		setReportProperties();
		setNativePlugins();
		setScreenCaptureProperties();
		setRootingProperties();
		setExternalOpenSchemeList();
		setUseExif();
		setVerifyHostNameProperties();

		// Notification channels exist only from API 26, so older devices keep the channel field
		// initializers.
		if (Build.VERSION.SDK_INT >= 26) {
			setNotificationChannelProperties();
		}

		String tmpStr = null;
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "startPage");
		if (tmpStr != null) {
			// Resolved only when present; an absent startPage leaves the empty initializer rather
			// than producing a bare asset directory URL.
			setStartPage(changePagePath(tmpStr.trim()));
		}
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "allowedUntrustedCertificate");
		// Always written, unlike errorPage, so a missing key turns the initial true into false.
		setAllowedUntrustedCertificate(convertStringToBoolean(tmpStr, true));
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "errorPage");
		if (tmpStr != null) {
			setErrorPage(tmpStr.trim());
		}
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "clearWebCacheOnStartup");
		setClearWebCache(convertStringToBoolean(tmpStr, false));
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "loadTimeout");
		// Empty text is excluded first, because "[0-9]*" also matches the empty string and
		// Integer.parseInt would throw on it.
		if (tmpStr != null && !"".equals(tmpStr)) {
			tmpStr = tmpStr.trim();
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher match = pattern.matcher(tmpStr);
			if (match.matches()) {
				// Seconds to milliseconds, e.g. "15" becomes 15000; text with signs, spaces inside
				// or decimals fails the pattern and keeps the previous timeout.
				setLoadContentsTimeout(Integer.parseInt(tmpStr) * 1000);
			}
		}
		tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "splashEndpoint");
		if (tmpStr != null && !"".equals(tmpStr)) {
			setSplashEndpoint(tmpStr.trim());
		}
	}
	private static synchronized void setStatusBarHidden(boolean bStatusbarHidden) {
		statusBarHidden = bStatusbarHidden;
	}

	/**
	 * Both layout flags are always written, so a missing entry yields false.
	 */
	public void setLayoutProperties() {

		String tmpStr = null;
		tmpStr = builder.getEngineProperty(engineMapKey.layout.name(), "fullScreen");
		setFullScreen(convertStringToBoolean(tmpStr, false));

		tmpStr = builder.getEngineProperty(engineMapKey.layout.name(), "statusBarHidden");
		setStatusBarHidden(convertStringToBoolean(tmpStr, false));

	}
	private static synchronized void setLocalNotificationEnable(boolean boo){
		localNotificationEnable = boo;
	}
	public void setLocalNotificationProperties(){
		String tmpStr = null;
		// Missing enable entries turn the true initializers of these plugin flags into false,
		// because convertStringToBoolean returns false for null.
		tmpStr  = builder.getModuleProperty(pluginMapKey.localNotification.name(),"enable");
		setLocalNotificationEnable(convertStringToBoolean(tmpStr, false));
		tmpStr  = builder.getModuleProperty(pluginMapKey.localNotification.name(),
				"forceWakeScreenOnLocalNotification");
		// Shares the localNotification section with enable; absence yields false.
		setForceWakeScreenOnLocalNotification(convertStringToBoolean(tmpStr, false));
	}

	private static synchronized void setMediaEnable(boolean b){
		mediaEnable = b;
	}

	private static synchronized void setMediaRequestUserPermission(String str){
		mediaRequestUserPermission = str;
	}

	public void setMediaProperties(){
		String tmpStr = null;
		// Always written; only an explicit "true" keeps media enabled.
		tmpStr  = builder.getModuleProperty(pluginMapKey.media.name(),"enable");
		setMediaEnable(convertStringToBoolean(tmpStr, false));

		tmpStr  = builder.getModuleProperty(pluginMapKey.media.name(),"requestUserPermission");
		if (tmpStr != null && !"".equals(tmpStr)) {
			setMediaRequestUserPermission(tmpStr.trim());
		}
	}

	private static synchronized void setTelephonyEnable(boolean b){
		telephonyEnable = b;
	}

	private static synchronized void setTelephonyRequestUserPermission(String str){
		telephonyRequestUserPermission = str;
	}

	public void setTelephonyProperties(){
		String tmpStr = null;
		// Same rules as media: enable is always written, and requestUserPermission changes only
		// when non-empty.
		tmpStr  = builder.getModuleProperty(pluginMapKey.telephony.name(),"enable");
		setTelephonyEnable(convertStringToBoolean(tmpStr, false));

		tmpStr  = builder.getModuleProperty(pluginMapKey.telephony.name(),"requestUserPermission");
		if (tmpStr != null && !"".equals(tmpStr)) {
			setTelephonyRequestUserPermission(tmpStr.trim());
		}
	}

	private static synchronized void setStorageEnable(boolean b){
		storageEnable = b;
	}

	private static synchronized void setStorageRequestUserPermission(String str){
		storageRequestUserPermission = str;
	}

	public void setStorageProperties(){
		String tmpStr = null;
		// Same rules as media and telephony for the storage section.
		tmpStr  = builder.getModuleProperty(pluginMapKey.storage.name(),"enable");
		setStorageEnable(convertStringToBoolean(tmpStr, false));

		tmpStr  = builder.getModuleProperty(pluginMapKey.storage.name(),"requestUserPermission");
		if (tmpStr != null && !"".equals(tmpStr)) {
			setStorageRequestUserPermission(tmpStr.trim());
		}
	}

	private static synchronized void setEnableScreenCapture(boolean boo){
		enableScreenCapture = boo;
	}

	public void setScreenCaptureProperties(){
		String tmpStr = null;

		// Written only when the entry exists; an empty value keeps capture enabled through default
		// true, and an absent key leaves the initializer untouched.
		tmpStr = builder.getEngineProperty(engineMapKey.screenCapture.name(), "enableScreenCapture");
		if (tmpStr != null) {
			setEnableScreenCapture(convertStringToBoolean(tmpStr, true));
		}
	}

	private static synchronized void setNotificationChannelId(String str){
		notificationChannelId = str;
	}

	private static synchronized void setNotificationChannelName(String str){
		notificationChannelName = str;
	}

	private static synchronized void setNotificationChannelDescription(String str){
		notificationChannelDescription = str;
	}

	private static synchronized void setNotificationChannelSound(String str){
		notificationChannelSound = str;
	}

	/**
	 * Expects an already trimmed and lower-cased name; e.g. "low" maps to IMPORTANCE_LOW, while
	 * "urgent" falls back to IMPORTANCE_DEFAULT.
	 */
	private static synchronized void setNotificationChannelImportance(String str){
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		if("high".equals(str)){
			importance = NotificationManager.IMPORTANCE_HIGH;
		}else if("low".equals(str)){
			importance = NotificationManager.IMPORTANCE_LOW;
		}else if("max".equals(str)){
			importance = NotificationManager.IMPORTANCE_MAX;
		}else if("min".equals(str)){
			importance = NotificationManager.IMPORTANCE_MIN;
		}else if("none".equals(str)){
			importance = NotificationManager.IMPORTANCE_NONE;
		}else if("unspecified".equals(str)){
			importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
		}
		notificationChannelImportance = importance;
	}

	private static synchronized void setNotificationChannelSetShowBadge(boolean boo){
		notificationChannelSetShowBadge = boo;
	}

	/**
	 * Instance 세팅
	 */
	public void setNotificationChannelProperties(){
		// Every channel entry is applied only when non-blank after trimming, so blank values keep
		// the initializers.
		String str = null;

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelId");
		if (str != null && !"".equals(str.trim())) {
			setNotificationChannelId(str.trim());
		}

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelName");
		if (str != null && !"".equals(str.trim())) {
			setNotificationChannelName(str.trim());
		}

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelDescription");
		if (str != null && !"".equals(str.trim())) {
			setNotificationChannelDescription(str.trim());
		}

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelImportance");
		if (str != null && !"".equals(str.trim())) {
			// Lower-casing with Locale.ENGLISH lets "HIGH" or "High" match the names compared in
			// setNotificationChannelImportance.
			setNotificationChannelImportance(str.trim().toLowerCase(Locale.ENGLISH));
		}

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelSound");
		if (str != null && !"".equals(str.trim())) {
			setNotificationChannelSound(str.trim());
		}

		str = builder.getEngineProperty(engineMapKey.notificationChannel.name(), "channelSetShowBadge");
		if (str != null && !"".equals(str.trim())) {
			// Blank values are filtered out above, so here only "true" in any case gives true; any
			// other text turns badges off.
			setNotificationChannelSetShowBadge(convertStringToBoolean(str, true));
		}

	}

	private static synchronized void setNotificationEnable(boolean b){
		notificationEnable = b;
	}

	public void setNotificationProperties(){
		String tmpStr = null;
		tmpStr  = builder.getModuleProperty(pluginMapKey.notification.name(),"enable");
		// Always written; a missing enable entry gives false.
		setNotificationEnable(convertStringToBoolean(tmpStr, false));
	}

	private static synchronized void setNetworkEnable(boolean b){
		networkEnable = b;
	}

	public void setNetworkProperties(){
		String tmpStr = null;
		tmpStr  = builder.getModuleProperty(pluginMapKey.network.name(),"enable");
		// Always written; a missing enable entry gives false.
		setNetworkEnable(convertStringToBoolean(tmpStr, false));
	}

	public static synchronized void setLoadingImages(String string) {
		loadingImages = string;
	}

	private static synchronized void setTemploadingImages(String string) {
		temploadingImages = string;
	}

	public static synchronized void setLoadingAnimationInterval(int integer) {
		loadingAnimationInterval = integer;
	}

	private static synchronized void setTemploadingAnimationInterval(int integer) {
		temploadingAnimationInterval = integer;
	}

	public static synchronized void setLoadingText(String string) {
		loadingText = string;
	}

	private static synchronized void setTemploadingText(String string) {
		temploadingText = string;
	}

	public static synchronized void setLoadingVisible(boolean boo) {
		loadingVisible = boo;
	}

	private static synchronized void setTemploadingVisible(boolean boo) {
		temploadingVisible = boo;
	}

	public static synchronized void setLoadingEnableKeyHandler(boolean boo) {
		loadingEnableKeyHandler = boo;
	}

	private static synchronized void setTemploadingEnableKeyHandler(boolean boo) {
		temploadingEnableKeyHandler = boo;
	}

	public static synchronized void setLoadingOpacity(float zeroToOne) {
		loadingOpacity = zeroToOne;
	}

	private static synchronized void setTemploadingOpacity(float zeroToOne) {
		temploadingOpacity = zeroToOne;
	}

	private static synchronized void setLoadingEnable(boolean boo) {
		loadingEnable = boo;
	}

	private static synchronized void setTemploadingEnable(boolean boo) {
		temploadingEnable = boo;
	}

	private static synchronized void setVerifyHostName(boolean verifyHostName) {
		MxpBaseProperties.verifyHostName = verifyHostName;
	}

	/**
	 * Instance 세팅
	 */
	public void setLoadingProperties(){

		String str = null;
		// Without a loading module section nothing here runs, so every loading and temp value
		// keeps its initializer.
		if (builder.hasModuleKey(pluginMapKey.loading.name())) {
			str = builder.getModuleProperty(pluginMapKey.loading.name(), "images");
			if (str != null) {
				setLoadingImages(str.trim());
				setTemploadingImages(str.trim());
			}
			str = builder.getModuleProperty(pluginMapKey.loading.name(), "animationInterval");
			// The animationInterval text is not trimmed, so " 500" fails the digit pattern and is
			// ignored; the empty string is excluded before matching.
			if (str != null && !str.isEmpty() && !"".equals(str)) {
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher match = pattern.matcher(str);
				if (match.matches()) {
					setLoadingAnimationInterval(Integer.parseInt(str));
					setTemploadingAnimationInterval(Integer.parseInt(str));
				}
			}
			str = builder.getModuleProperty(pluginMapKey.loading.name(), "text");
			if (str != null) {
				// Any text starting with "$" is replaced by the string looked up under
				// mxp_loading_text instead of being used itself.
				if (str.startsWith("$")) {
					setLoadingText(StringResolver.getInstance().lookupString("mxp_loading_text").trim());
					setTemploadingText(StringResolver.getInstance().lookupString("mxp_loading_text").trim());
				} else {
					setLoadingText(str.trim());
					setTemploadingText(str.trim());
				}
			}
			str = builder.getModuleProperty(pluginMapKey.loading.name(), "visible");
			// Both copies get the same value so resetLoadingProperties restores exactly what was
			// configured.
			setLoadingVisible(convertStringToBoolean(str, false));
			setTemploadingVisible(convertStringToBoolean(str, false));

			str = builder.getModuleProperty(pluginMapKey.loading.name(), "enableKeyHandler");
			setLoadingEnableKeyHandler(convertStringToBoolean(str, false));
			setTemploadingEnableKeyHandler(convertStringToBoolean(str, false));

			str = builder.getModuleProperty(pluginMapKey.loading.name(), "opacity");

			if (str != null) {
				// Accepts forms like "1", "0.5" and ".5" but not "1." or text with spaces or a
				// sign; the value is not range-checked, so "2" is stored as is.
				Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
				Matcher match = pattern.matcher(str);
				if (match.matches()) {
					setLoadingOpacity(Float.parseFloat(str));
					setTemploadingOpacity(Float.parseFloat(str));
				}
			}

			str = builder.getModuleProperty(pluginMapKey.loading.name(), "enable");
			// Always written when the loading section exists; a missing enable entry gives false.
			setLoadingEnable(convertStringToBoolean(str, false));
			setTemploadingEnable(convertStringToBoolean(str, false));
		}

	}
	/**
	 * Returns the path unchanged when it already starts with "http" in any case, which also covers
	 * "https". Other paths become a file URL. They are placed under UpdateUtil's storage web
	 * directory when resource patching is on or the app is debuggable, and under the packaged www
	 * assets otherwise. A null path returns the empty string.
	 */
	public static String changePagePath(String path) {
		if (path != null) {
			if (!path.toLowerCase(Locale.ENGLISH).startsWith("http")
					&& !path.toLowerCase(Locale.ENGLISH).startsWith("https")) {
				// Needs ctx from the constructor; the FLAG_DEBUGGABLE bit of the application flags
				// decides whether this is a debuggable build.
				boolean debugFlag = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				if (useResourcePatch || debugFlag) {
					path = "file://" + UpdateUtil.storageDir.toString() + File.separator 
							+ UpdateUtil.webDirName + File.separator + path;
				} else {
					path = "file:///android_asset/www/" + path;
				}
			}
		} else {
			path = "";
		}
		return path;
	}

	private static synchronized void setUrlWhiteList(String urlWhiteListTemp){
		urlWhiteList = urlWhiteListTemp;
	}


	/**
	 * WhiteList 세팅
	 */
	public void setWhiteListProperties(){
		String str = null;
		str = builder.getEngineProperty(engineMapKey.webview.name(), "whiteList");
		// The check uses the untrimmed text, so a value of only spaces passes and stores an empty
		// whitelist.
		if (str != null && !"".equals(str)) {
			setUrlWhiteList(str.trim());
		}
	}

	private static synchronized void setPushIconFileName(String icon){
		pushIconFileName = icon;
	}
	/**
	 * This boolean overload writes pushUse, not the icon name.
	 */
	private static synchronized void setPushIconFileName(boolean use){
		pushUse = use;
	}
	private static synchronized void setPushServerURL(String url){
		pushServerURL = url;
	}
	public static synchronized void setPushHandlerPage(String page){
		pushHandlerPage = page;
	}
	private static synchronized void setGcmProjectNumber(String projectNo){
		gcmProjectNumber = projectNo;
	}
	private static synchronized void setPushForceSwitchForeground(boolean isPushForceSwitchForeground) {
		MxpBaseProperties.pushForceSwitchForeground = isPushForceSwitchForeground;
	}

	private static synchronized void setAutoRegistration(boolean autoRegistration) {
		MxpBaseProperties.autoRegistration = autoRegistration;
	}

	private static synchronized void setUseDMSPushConsole(boolean useDMSPushConsole) {
		MxpBaseProperties.useDMSPushConsole = useDMSPushConsole;
	}

	private static synchronized void setForceWakeScreenOnPushReceive(boolean forceWakeScreenOnPushReceive) {
		MxpBaseProperties.forceWakeScreenOnPushReceive = forceWakeScreenOnPushReceive;
	}

	private static synchronized void setForceWakeScreenOnLocalNotification(boolean forceWakeScreenOnLocalNotification) {
		MxpBaseProperties.forceWakeScreenOnLocalNotification = forceWakeScreenOnLocalNotification;
	}

	/**
	 * Instance 세팅
	 */
	public void setPushProperties(){
		//CheckStyle:OFF VariableDeclarationUsageDistance
		String str    = null;
		String useStr   = null;
		String urlStr   = null;
		String forePage = null;
		String senderId = null;
		String projectNo    = null;
		String temptemp = null;
		String autoReg  = null;
		String consoleStr = null;
		String forcePushStr = null;
		//CheckStyle:ON

		useStr   = builder.getModuleProperty(pluginMapKey.push.name(),"enable");
		str = builder.getModuleProperty(pluginMapKey.push.name(),"alertIconFileName");
		urlStr   = builder.getModuleProperty(pluginMapKey.push.name(),"serverUrl");
		forePage = builder.getModuleProperty(pluginMapKey.push.name(),"pushReceiveHandlerPage");
		senderId = builder.getModuleProperty(pluginMapKey.push.name(),"senderId");
		projectNo    = builder.getModuleProperty(pluginMapKey.push.name(),"projectNumber");
		temptemp = builder.getModuleProperty(pluginMapKey.push.name(),"pushForceSwitchForeground");
		autoReg  = builder.getModuleProperty(pluginMapKey.push.name(),"autoRegistration");
		consoleStr = builder.getModuleProperty(pluginMapKey.push.name(),"useDMSPushConsole");
		forcePushStr = builder.getModuleProperty(pluginMapKey.push.name(),"forceWakeScreenOnPushReceive");

		if(str != null){
			// Adds the "drawable/" prefix unless the name already contains "drawable" in any case,
			// so "ic_push" becomes "drawable/ic_push" and "drawable/ic_push" stays unchanged.
			if(!str.toLowerCase(Locale.ENGLISH).contains("drawable")){
				setPushIconFileName("drawable/"+str);
			}else{
				setPushIconFileName(str);
			}
		}

		// pushUse changes only when a push section exists; inside it a missing enable entry gives
		// false.
		if (builder.hasModuleKey(pluginMapKey.push.name())) {
			setPushIconFileName(convertStringToBoolean(useStr, false));
		}

		if(urlStr != null){
			// A blank serverUrl is ignored, keeping the previous value.
			if(!"".equals(urlStr.trim())){
				setPushServerURL(urlStr.trim());
			}
		}

		// The length check uses the untrimmed text, so spaces alone pass and store an empty
		// handler page.
		if(forePage != null && forePage.length() > 0){
			setPushHandlerPage(forePage.trim());
		}

		// projectNumber wins over senderId; e.g. projectNumber "" with senderId " 123 " stores
		// "123".
		if(projectNo != null && !"".equals(projectNo)){
			setGcmProjectNumber(projectNo.trim());
		}else if(senderId != null){
			setGcmProjectNumber(senderId.trim());
		}

		// These four push flags are always written, so missing entries yield false.
		setPushForceSwitchForeground(convertStringToBoolean(temptemp, false));

		setAutoRegistration(convertStringToBoolean(autoReg, false));

		setUseDMSPushConsole(convertStringToBoolean(consoleStr, false));

		setForceWakeScreenOnPushReceive(convertStringToBoolean(forcePushStr, false));

	}

	private static synchronized void setUsePushFeedback(boolean use){
		usePushFeedback = use;
	}

	private static synchronized void setUseAppOpenFeedback(boolean use){
		useAppOpenFeedback = use;
	}

	public void setFeedbackProperties(){
		String usePush   = null;
		String useAppOpen   = null;

		// Push feedback comes from the push module section, while app-open feedback comes from the
		// engine feedback section.
		usePush   = builder.getModuleProperty(pluginMapKey.push.name(),"feedback");
		useAppOpen   = builder.getEngineProperty(engineMapKey.feedback.name(),"enableServerFeedback");

		setUsePushFeedback(convertStringToBoolean(usePush, false));
		setUseAppOpenFeedback(convertStringToBoolean(useAppOpen, false));
	}

	private static synchronized void setConsoleLogUse(boolean use){
		ConsoleLogUse = use;
	}

	private static synchronized void setFileLogUse(boolean use){
		FileLogUse = use;
	}

	private static synchronized void setTransactionLogUse(boolean use){
		TransactionLogUse = use;
	}

	public static synchronized void setConsoleLogLevel(int level){
		ConsoleLogLevel = level;
	}

	public static synchronized void setFileLogLevel(int level){
		FileLogLevel = level;
	}

	public static synchronized void setTransactionLogLevel(int level){
		TransactionLogLevel = level;
	}

	private static synchronized void setLogFileSavePeriod(int period){
		LogFileSavePeriod = period;
	}

	private static synchronized void setLogFileAppend(boolean append){
		LogFileAppend = append;
	}

	private static synchronized void setLogFileSavePath(String path){
		LogFileSavePath = path;
	}

	private static synchronized void setLogTransactionSavePeriod(int period){
		LogTransactionSavePeriod = period;
	}

	private static synchronized void setLogTransactionAppend(boolean append){
		LogTransactionAppend = append;
	}

	private static synchronized void setLogTransactionSavePath(String path){
		LogTransactionSavePath = path;
	}
	/**
	 * Sets enable, level, savePeriod, enableSingleFile and saveDirectoryPath of the logs
	 * (levels: SYSTEM 0, DEBUG 1, INFO 2, WARN 3, ERROR 4, FATAL 5, PROFILE 6)
	 */
	public void setLogProperties(){

		//CheckStyle:OFF VariableDeclarationUsageDistance
		String consoleEnable=null;
		String fileLogEnable=null;
		String transLogEnable=null;

		String consoleLevel=null;
		String fileLogLevel=null;
		String transLogLevel=null;

		String fileExpireDate=null;
		String fileAppend=null;
		String fileSavePath=null;

		String transExpireDate=null;
		String transAppend=null;
		String transSavePath=null;
		//CheckStyle:ON

		consoleEnable   = builder.getModuleProperty(pluginMapKey.log.name(),"enable");
		fileLogEnable = builder.getModuleProperty(pluginMapKey.fileLog.name(),"enable");
		transLogEnable  = builder.getModuleProperty(pluginMapKey.transactionLog.name(),"enable");

		consoleLevel   = builder.getModuleProperty(pluginMapKey.log.name(),"level");
		fileLogLevel = builder.getModuleProperty(pluginMapKey.fileLog.name(),"level");
		transLogLevel  = builder.getModuleProperty(pluginMapKey.transactionLog.name(),"level");

		fileExpireDate = builder.getModuleProperty(pluginMapKey.fileLog.name(),"savePeriod");
		fileAppend = builder.getModuleProperty(pluginMapKey.fileLog.name(),"enableSingleFile");
		fileSavePath = builder.getModuleProperty(pluginMapKey.fileLog.name(),"saveDirectoryPath");

		transExpireDate = builder.getModuleProperty(pluginMapKey.transactionLog.name(),"savePeriod");
		transAppend = builder.getModuleProperty(pluginMapKey.transactionLog.name(),"enableSingleFile");
		transSavePath = builder.getModuleProperty(pluginMapKey.transactionLog.name(),"saveDirectoryPath");

		// Each log type's use flag changes only when its section exists; inside it an empty enable
		// counts as true and a missing one as false.
		if (builder.hasModuleKey(pluginMapKey.log.name())) {
			setConsoleLogUse(convertStringToBoolean(consoleEnable, true));
		}
		if (builder.hasModuleKey(pluginMapKey.fileLog.name())) {
			setFileLogUse(convertStringToBoolean(fileLogEnable, true));
		}
		if (builder.hasModuleKey(pluginMapKey.transactionLog.name())) {
			setTransactionLogUse(convertStringToBoolean(transLogEnable, true));
		}

		if(consoleLevel != null){
			// Level names are matched after trimming and upper-casing, so " warn " gives 3;
			// unknown names leave the level unchanged.
			consoleLevel = consoleLevel.trim().toUpperCase(Locale.ENGLISH);
			if(consoleLevel.equals("DEBUG")){
				setConsoleLogLevel(1);
			}else if(consoleLevel.equals("INFO")){
				setConsoleLogLevel(2);
			}else if(consoleLevel.equals("WARN")){
				setConsoleLogLevel(3);
			}else if(consoleLevel.equals("ERROR")){
				setConsoleLogLevel(4);
			}else if(consoleLevel.equals("FATAL")){
				setConsoleLogLevel(5);
			}else if(consoleLevel.equals("SYSTEM")){
				setConsoleLogLevel(0);
			}else if(consoleLevel.equals("PROFILE")){
				setConsoleLogLevel(6);
			}
		}

		if (fileLogLevel != null) {
			fileLogLevel = fileLogLevel.trim().toUpperCase(Locale.ENGLISH);
			if(fileLogLevel.equals("DEBUG")){
				setFileLogLevel(1);
			}else if(fileLogLevel.equals("INFO")){
				setFileLogLevel(2);
			}else if(fileLogLevel.equals("WARN")){
				setFileLogLevel(3);
			}else if(fileLogLevel.equals("ERROR")){
				setFileLogLevel(4);
			}else if(fileLogLevel.equals("FATAL")){
				setFileLogLevel(5);
			}else if(fileLogLevel.equals("SYSTEM")){
				setFileLogLevel(0);
			}else if(fileLogLevel.equals("PROFILE")){
				setFileLogLevel(6);
			}
		}

		if (transLogLevel != null) {
			transLogLevel = transLogLevel.trim().toUpperCase(Locale.ENGLISH);
			if (transLogLevel.equals("DEBUG")) {
				setTransactionLogLevel(1);
			} else if (transLogLevel.equals("INFO")) {
				setTransactionLogLevel(2);
			} else if (transLogLevel.equals("WARN")) {
				setTransactionLogLevel(3);
			} else if (transLogLevel.equals("ERROR")) {
				setTransactionLogLevel(4);
			} else if (transLogLevel.equals("FATAL")) {
				setTransactionLogLevel(5);
			} else if (transLogLevel.equals("SYSTEM")) {
				setTransactionLogLevel(0);
			} else if (transLogLevel.equals("PROFILE")) {
				setTransactionLogLevel(6);
			}
		}

		if(fileExpireDate != null){
			fileExpireDate = fileExpireDate.trim();

			// One to three digits only; longer or non-numeric text leaves the period unchanged.
			Pattern p = Pattern.compile("[0-9]{1,3}");
			Matcher m = p.matcher(fileExpireDate);

			if(m.matches()){
				int period = Integer.parseInt(fileExpireDate);
				// 1 to 365 are kept, 366 to 999 are capped at 365 (e.g. "400" gives 365), and "0"
				// is ignored, leaving -1.
				if(period > 0 && period < 366){
					setLogFileSavePeriod(period);
				}else if(period > 365){
					setLogFileSavePeriod(365);
				}
			}
		}

		// Always written; only an explicit "true" enables single-file logging.
		setLogFileAppend(convertStringToBoolean(fileAppend, false));

		if(fileSavePath != null){
			fileSavePath = fileSavePath.trim();
			// Any present path is stored after trimming, including an empty one.
			setLogFileSavePath(fileSavePath);
		}

		if(transExpireDate != null){
			transExpireDate = transExpireDate.trim();

			// Same 1 to 365 rule as the file log period, applied to the transaction log.
			Pattern p = Pattern.compile("[0-9]{1,3}");
			Matcher m = p.matcher(transExpireDate);

			if(m.matches()){
				int period = Integer.parseInt(transExpireDate);
				if(period > 0 && period < 366){
					setLogTransactionSavePeriod(period);
				}else if(period > 365){
					setLogTransactionSavePeriod(365);
				}
			}
		}

		// Always written; a missing enableSingleFile entry gives false.
		setLogTransactionAppend(convertStringToBoolean(transAppend, false));

		if (transSavePath != null) {
			transSavePath = transSavePath.trim();
			setLogTransactionSavePath(transSavePath);
		}
	}
	private static synchronized void setAppPatchServerUrl(String url){
		appPatchServerUrl = url;
	}

	public void setAppUpdateProperties(){
		String str = null;
		// Only presence is checked, so an empty serverUrl clears the previous value.
		str = builder.getEngineProperty(engineMapKey.appUpdate.name(), "serverUrl");
		if(str != null) {
			setAppPatchServerUrl(str.trim());
		}
	}

	private static synchronized void setRuntimeReport(boolean bool){
		runtimeReport = bool;
	}

	private static synchronized void setExceptionReport(boolean bool){
		exceptionReport = bool;
	}

	private static synchronized void setDestination(String path){
		destination = path;
	}

	public void setReportProperties(){
		String runtimeReportStr    = null;
		String exceptionReportStr   = null;
		String destinationStr   = null;

		runtimeReportStr   = builder.getEngineProperty(engineMapKey.report.name(),
				"runtimeReport");
		exceptionReportStr   = builder.getEngineProperty(engineMapKey.report.name(),
				"exceptionReport");
		destinationStr   = builder.getEngineProperty(engineMapKey.report.name(), "destination");

		// Report flags are written only when their entry exists; a present but empty value gives
		// false because default false is passed.
		if(runtimeReportStr != null){
			setRuntimeReport(convertStringToBoolean(runtimeReportStr, false));
		}
		if(exceptionReportStr != null){
			setExceptionReport(convertStringToBoolean(exceptionReportStr, false));
		}
		if(destinationStr != null){
			setDestination(destinationStr.trim());
		}
	}

	private static synchronized void setRequestPermissionTitleDescription(String str) {
		requestPermissionTitleDescription = str;
	}

	private static synchronized void setRequestPermissionMessageDescription(String str) {
		requestPermissionMessageDescription = str;
	}

	private static synchronized void setRequestPermissionButtonDescription(String str) {
		requestPermissionButtonDescription = str;
	}

	private static synchronized void setAppId(String str) {
		appId = str;
	}

	private static synchronized void setAutoPatchMode(boolean bBool) {
		autoPatchMode = bBool;
	}

	private static synchronized void setPatchServerUrl(String url) {
		patchServerUrl = url;
	}

	private static synchronized void setClearResourceFiles(boolean bool) {
		clearResourceFiles = bool;
	}

	private static synchronized void setUseResourcePatch(boolean bUseResourcePatch) {
		useResourcePatch = bUseResourcePatch;
	}

	public void setResourceUpdateProperties() {
		String appId = null;
		String executeOn = null;
		String serverUrl = null;
		String clearResourceOnStartup = null;
		String requestPermissionTitleDescription = null;
		String requestPermissionMessageDescription = null;
		String requestPermissionButtonDescription = null;

		// The app id comes from the project properties rather than the resourceUpdate engine
		// section.
		appId = builder.getProjectProperty("mxpServiceId");
		executeOn = builder.getEngineProperty(engineMapKey.resourceUpdate.name(), "executeOn");
		serverUrl = builder.getEngineProperty(engineMapKey.resourceUpdate.name(), "serverUrl");
		clearResourceOnStartup = builder.getEngineProperty(engineMapKey.resourceUpdate.name(),
				"clearResourceOnStartup");
		requestPermissionTitleDescription = builder.getEngineProperty(engineMapKey.resourceUpdate.name(),
				"requestPermissionTitleDescription");
		requestPermissionMessageDescription = builder.getEngineProperty(engineMapKey.resourceUpdate.name(),
				"requestPermissionMessageDescription");
		requestPermissionButtonDescription = builder.getEngineProperty(engineMapKey.resourceUpdate.name(),
				"requestPermissionButtonDescription");

		// Resource patching is considered on whenever a resourceUpdate section exists, whatever it
		// contains; changePagePath relies on this flag.
		setUseResourcePatch(builder.hasEngineKey(engineMapKey.resourceUpdate.name()));

		// A configured text is passed through StringResolver.resolveString; a missing or empty one
		// falls back to the lookup of the fixed resource name. The message and button texts follow
		// the same rule.
		if (requestPermissionTitleDescription != null && !"".equals(requestPermissionTitleDescription)) {
			requestPermissionTitleDescription = requestPermissionTitleDescription.trim();
			setRequestPermissionTitleDescription(StringResolver.getInstance().resolveString(
					requestPermissionTitleDescription));
		} else {
			setRequestPermissionTitleDescription(StringResolver.getInstance().lookupString(
					"mxp_resourceupdate_request_permission_title_description"));
		}
		if (requestPermissionMessageDescription != null && !"".equals(requestPermissionMessageDescription)) {
			requestPermissionMessageDescription = requestPermissionMessageDescription.trim();
			setRequestPermissionMessageDescription(StringResolver.getInstance().resolveString(
					requestPermissionMessageDescription));
		} else {
			setRequestPermissionMessageDescription(StringResolver.getInstance().lookupString(
					"mxp_resourceupdate_request_permission_message_description"));
		}
		if (requestPermissionButtonDescription != null && !"".equals(requestPermissionButtonDescription)) {
			requestPermissionButtonDescription = requestPermissionButtonDescription.trim();
			setRequestPermissionButtonDescription(StringResolver.getInstance().resolveString(
					requestPermissionButtonDescription));
		} else {
			setRequestPermissionButtonDescription(StringResolver.getInstance().lookupString(
					"mxp_resourceupdate_request_permission_button_description"));
		}

		if (appId != null) {
			appId = appId.trim();
			setAppId(appId);
		}
		// executeOn only switches auto patch mode on for an explicit "true".
		setAutoPatchMode(convertStringToBoolean(executeOn, false));
		if (serverUrl != null) {
			serverUrl = serverUrl.trim();
			setPatchServerUrl(serverUrl);
		}
		// Always written; a missing clearResourceOnStartup entry gives false.
		setClearResourceFiles(convertStringToBoolean(clearResourceOnStartup, false));
	}

	private static synchronized void setshowWebViewScrollbar(boolean bool){
		showWebViewScrollbar = bool;
	}

	public void setScrollbarProperties(){
		String str    = null;

		str   = builder.getEngineProperty(engineMapKey.webview.name(),"scrollbar");

		// Always written, so a missing scrollbar entry turns the true initializer into false.
		setshowWebViewScrollbar(convertStringToBoolean(str, false));
	}

	private static synchronized void setNativePluginApp(String[] modules) {
		nativePluginApp = modules;
	}

	private static synchronized void setNativePluginWebview(String[] modules) {
		nativePluginWebview = modules;
	}

	private static synchronized void setNativePluginBridge(String[] modules) {
		nativePluginBridge = modules;
	}

	private static synchronized void setNativePluginPush(String[] modules) {
		nativePluginPush = modules;
	}

	private static synchronized void setNativePluginLog(String[] modules) {
		nativePluginLog = modules;
	}

	private static synchronized void setNativePluginMenu(String[] modules) {
		nativePluginMenu = modules;
	}

	private static synchronized void setNativePluginKeyCode(String[] modules) {
		nativePluginKeyCode = modules;
	}

	/**
	 * Converts each section's class-name list to an array; sections whose list is null keep their
	 * previous array, which starts as null.
	 */
	public void setNativePlugins() {

		ArrayList<String> context = null;
		ArrayList<String> webview = null;
		ArrayList<String> bridge = null;
		ArrayList<String> push = null;
		ArrayList<String> log = null;
		ArrayList<String> menu = null;
		ArrayList<String> key = null;

		context = builder.getClassNames(eventMapKey.appContext.name());
		webview = builder.getClassNames(eventMapKey.webview.name());
		bridge = builder.getClassNames(eventMapKey.hybridEngine.name());
		push = builder.getClassNames(eventMapKey.push.name());
		log = builder.getClassNames(eventMapKey.log.name());
		menu = builder.getClassNames(eventMapKey.menu.name());
		key = builder.getClassNames(eventMapKey.key.name());

		if (context != null) {
			// The array is sized to the list, so toArray fills and returns this same array.
			String[] list = new String[context.size()];
			list = context.toArray(list);
			setNativePluginApp(list);
		}
		if (webview != null) {
			String[] list = new String[webview.size()];
			list = webview.toArray(list);
			setNativePluginWebview(list);
		}
		if (bridge != null) {
			String[] list = new String[bridge.size()];
			list = bridge.toArray(list);
			setNativePluginBridge(list);
		}
		if (push != null) {
			String[] list = new String[push.size()];
			list = push.toArray(list);
			setNativePluginPush(list);
		}
		if (log != null) {
			String[] list = new String[log.size()];
			list = log.toArray(list);
			setNativePluginLog(list);
		}
		if (menu != null) {
			String[] list = new String[menu.size()];
			list = menu.toArray(list);
			setNativePluginMenu(list);
		}
		if (key != null) {
			String[] list = new String[key.size()];
			list = key.toArray(list);
			setNativePluginKeyCode(list);
		}
	}

	/**
	 * Restores the live loading fields from the temp copies saved by setLoadingProperties; the
	 * assignments bypass the synchronized setters.
	 */
	public static void resetLoadingProperties() {
		loadingImages = temploadingImages;
		loadingAnimationInterval = temploadingAnimationInterval;
		loadingText = temploadingText;
		loadingVisible = temploadingVisible;
		loadingEnableKeyHandler = temploadingEnableKeyHandler;
		loadingOpacity = temploadingOpacity;
		loadingEnable = temploadingEnable;
	}

	/**
	 * Reloads only the loading text, updating both the live and temp copies with the same "$" rule
	 * as setLoadingProperties.
	 */
	public static void resetLoadingTextProperty(){

		String str = null;
		// Uses the static ctx, so getInstance must have run first; ConfigurationProvider is asked
		// again rather than using builder, since this method is static.
		str = ConfigurationProvider.getInstance(ctx).getModuleProperty(
				pluginMapKey.loading.name(), "text");
		if (str != null) {
			if (str.startsWith("$")) {

				loadingText = StringResolver.getInstance().lookupString("mxp_loading_text").trim();
				temploadingText = StringResolver.getInstance().lookupString("mxp_loading_text").trim();
			} else {
				loadingText = str.trim();
				temploadingText = str.trim();
			}
		}
	}

	private static synchronized void setRootingEnable(boolean b){
		enableRooting = b;
	}

	/**
	 * Instance 세팅
	 */
	private void setRootingProperties(){
		String tmpStr = builder.getModuleProperty(pluginMapKey.rooting.name(), "enable");
		// A missing entry gives false, while an empty one keeps rooting enabled through default
		// true.
		setRootingEnable(convertStringToBoolean(tmpStr, true));
	}

	private void setExternalOpenSchemeList(){
		String tmpStr = builder.getEngineProperty(engineMapKey.webview.name(), "externalOpenSchemeList");
		// The list is cleared only when a new non-empty value exists; otherwise earlier entries
		// remain.
		if(tmpStr != null && !"".equals(tmpStr)){
			externalOpenSchemeList.clear();
			String[] tmpArray = tmpStr.split(",");
			for(String element:tmpArray) {
				// Entries are trimmed and lower-cased with the default locale, so "Tel, MAILTO"
				// gives "tel" and "mailto"; an empty entry between commas is added as an empty
				// string.
				externalOpenSchemeList.add(element.trim().toLowerCase());
			}
		}
	}

	private void setUseExif(){
		String tmpStr = builder.getModuleProperty(pluginMapKey.camera.name(), "useExif");
		// Written directly instead of through a synchronized setter; a missing useExif entry gives
		// false.
		useExif = convertStringToBoolean(tmpStr, false);
	}

	private void setVerifyHostNameProperties(){
		// The key name "webview" is the same as the engine webview section, and the lookup goes
		// through getEngineProperty; a missing entry gives false.
		String tmpStr = builder.getEngineProperty(pluginMapKey.webview.name(), "verifyHostName");
		setVerifyHostName(convertStringToBoolean(tmpStr, false));
	}
}

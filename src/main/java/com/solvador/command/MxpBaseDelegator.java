/*
 * Carries the start-up and lifecycle logic of the hybrid MXP activity, which the activity forwards
 * to it. During onCreate it creates UpdateUtil and ResourceUpdateDialog, sets up push, and applies
 * fullscreen flags when a splash screen is used. initUpdatePatch then compares the stored app
 * version and build time in PrefManager with the installed package. From that it either reinstalls
 * the bundled web resources through HybridResourceInstaller, or goes on to runMainPage, which may
 * start the auto patch check. loadPage picks the URL from the current intent (push, local
 * notification, explicit url, or start page). It queues notification scripts in dynamicScripts,
 * which run once through executeDynamicJavaScript. Most view work is posted to the UI thread with
 * runOnUiThread, and the static isDestroy flag stops dialogs from appearing after onAppDestroy.
 */
package com.solvador.command;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.wellevel.mxp.module.pushnotification.MPushNotificationFeedback;
import com.wellevel.mxp.module.pushnotification.MPushNotificationFeedbackDMS;
import com.wellevel.mxp.module.pushnotification.MPushUtil;
import com.solvador.MXPApplication;
import com.solvador.api.PluginResult;
import com.solvador.command.appintent.AppIntentHelper;
import com.solvador.command.device.DeviceUtil;
import com.solvador.command.file.FileUtils;
import com.solvador.command.layout.FullScreenManager;
import com.solvador.command.resourceUpdate.ResourceUpdateIF;
import com.solvador.log.LogUtil;
import com.solvador.permission.PermissionChecker;
import com.solvador.permission.PluginPermission;
import com.solvador.r2client.engine.R2DeviceEngineStatus;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.PrefManager;
import com.solvador.util.ResourceUpdateDialog;
import com.solvador.util.StringResolver;
import com.solvador.util.UpdateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the behaviour of MXP activity.
 */
public class MxpBaseDelegator {
	@SuppressWarnings("unused")
    private static final String PROJECT_NAME = "MxpBaseDelegator";
	
	/**
	 * The webview for our MXP
	 */
	protected MXPWebView appView;
	/**
	 * Container set as the activity's content view. It holds the optional header layout, the web
	 * view and the optional footer layout.
	 */
	protected LinearLayout root;
	/**
	 * Read and written only through the synchronized setBounds and isBounds.
	 */
	private boolean bound = false;
	
	private RelativeLayout headerLayout = null;
    private RelativeLayout footerLayout = null;
	    
    /**
     * When true, onCreate applies fullscreen flags, initUpdatePatch runs its version checks,
     * addSpalshImage hides the root, and loadMXPPage leaves page loading to the patch flow.
     */
    private boolean isUseSplashImage = true;
    /**
     * Only a main activity initialises the push service and requests an FCM token in onCreate.
     */
    private boolean mainActivity = true;
    /**
     * The hosting activity; every UI call in this class goes through it.
     */
    protected MXPBaseActivity mxp = null;
	
	/**
     * Represents the current activity of Resource Updation.
     */
    ResourceUpdateDialog userInterface = null;
    /**
     * Represents the version control class of Resource Updation.
     */
    UpdateUtil updateUtil = null;
    
    /**
     * Progress dialog
     */
    ProgressDialog progress = null;
    
    /**
     * This must be set true when it's first called .
     */
    private boolean isFirstShow = true;
	

    /**
     * This is set true when you call destroy method
     */
    static boolean isDestroy = false;
	  
	/**
	 * 	dynamic javascript list
	 */
    private ArrayList<MxpDyamicJavaScriptIF> dynamicScripts = new ArrayList<MxpDyamicJavaScriptIF>();
	
	public MxpBaseDelegator(MXPBaseActivity mxp) {
		this.mxp = mxp;
	}

	private synchronized static void setIsDestroy(boolean isDestroy) {
        // The static flag is shared by every delegator instance, and ErrorDialog and
        // setHybridResource read it before showing a dialog.
        MxpBaseDelegator.isDestroy = isDestroy;
    }
	
	/**
	 * Get the webview.
	 * 
	 * @return
	 */
	public WebView getAppView() {
		return appView;
	}
	
	public RelativeLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setHeaderLayout(RelativeLayout headerLayout) {
        this.headerLayout = headerLayout;
    }

    public RelativeLayout getFooterLayout() {
        return footerLayout;
    }

    public void setFooterLayout(RelativeLayout footerLayout) {
        this.footerLayout = footerLayout;
    }

    public void setUseSplashImage(boolean isUse) {
        this.isUseSplashImage = isUse;
    }
    
    public boolean getUseSplashImage() {
        return this.isUseSplashImage;
    }
	
    public boolean isMainActivty() {
        return this.mainActivity;
    }

    public void setMainActivity(boolean isMain) {
        this.mainActivity = isMain;
    }
    
    public MXPBaseActivity getMxpActivity() {
        return this.mxp;
    }
	
	/**
	 * Called when the webview client receives a specific resource error.  
	 * @param errorCode
	 * @param description
	 * @param failingUrl
	 */
	public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
    	
        // Lowercasing lets a URL such as "REPORT.PDF" match the "pdf" entry below.
        String failingUrl_lower = failingUrl.toLowerCase();
    
        String[] fileExtensions = {
            "pdf"
            , "txt"
            , "jpg"
            , "png"
            , "gif"
        };
        // A failing URL that ends with any of these five suffixes is only logged, and no alert is
        // shown.
        for (String extension : fileExtensions) {
            if (failingUrl_lower.endsWith(extension) == true) {
                LogUtil.log("MxpBaseDelegator", "Chrome client produced error but skip this : " + extension + " + file link");
                return;
            }
        }
        
        final MxpBaseDelegator self = this;
        // The alert texts are looked up and displayed on the UI thread, so this method can be
        // called from web view client callbacks on other threads.
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	
            	String alertTitle = StringResolver.getInstance().lookupString("mxp_errorpage_alertTitle_error");
                String alertMsg = StringResolver.getInstance().lookupString("mxp_errorpage_alertMsg_notfound");
                String alertButton = StringResolver.getInstance().lookupString("mxp_errorpage_alertBtn_ok");
                
                // exitOnDismiss is false, so this resource error does not ask for the activity to
                // be finished.
                self.mxp.displayError(alertTitle, alertMsg, alertButton, false);
            }
        });
    	
    }
	
	/**
     * Called when an error occurred.
     * @param title
     * @param message
     * @param button
     * @param exitOnDismiss
     */
    public void displayError(String title, String message, String button, boolean exitOnDismiss) {
        // The dialog is built inside the ErrorDialog runnable on the UI thread. Arguments are
        // passed in the order message, title, button, which differs from this method's own
        // parameter order.
        mxp.runOnUiThread(new ErrorDialog(this, message, title, button, exitOnDismiss));
    }
    
    /**
     * Called when the activity is created.
     */
    public void onCreate(Bundle savedInstanceState) {
        // UpdateUtil must exist before initUpdatePatch, clearUpdatePatch or
        // HybridResourceInstaller use it.
        this.updateUtil = new UpdateUtil(this, "file");


        // Push setup runs only when push is enabled in MxpBaseProperties and this delegator
        // belongs to the main activity.
        if (MxpBaseProperties.pushUse && this.isMainActivty()) {
            // pushNotification 서비스 초기화 처리
            this.initPushService();
            FirebaseMessaging firebaseInstance = FirebaseMessaging.getInstance();
            // The token arrives asynchronously; FcmTokenListener stores it in MxpBaseProperties
            // when it is non-empty.
            firebaseInstance.getToken().addOnCompleteListener(new FcmTokenListener());
            // BigQuery 로 전송 지표 내보내기 사용
            if( firebaseInstance != null) {
                firebaseInstance.setDeliveryMetricsExportToBigQuery(true);
            }
        }
        // createDialog, ignoreConfirm and onAppDestroy all call through userInterface, so it has
        // to be set here before any of them run.
        this.userInterface = new ResourceUpdateDialog(this);
        
        LogUtil.log("MxpBaseDelegator", "Engine : pushService register finish");
        
        // 스플래쉬 이미지를 적용하는 상황들
        if(this.isUseSplashImage) {
	        // 풀스크린을 적용하고,
	        FullScreenManager window = new FullScreenManager(this.mxp);
	        // 풀스크린 설정값을 가져와서 적용
	        FullScreenManager.setFullScreen(MxpBaseProperties.fullScreen);
	        FullScreenManager.setStatusBarHidden(MxpBaseProperties.statusBarHidden);
	        // The fullscreen and status bar settings are set statically first, and only then
	        // applied to the window.
	        window.applyWindowFlags();
        }
    }
    
    /**
     * 푸쉬로 들어올 때 피드백용 데이터를 만든다.
     * @param isPushIntent
     * @param isNewIntent
     */
    private void setFeedbackData(boolean isPushIntent,boolean isNewIntent){
    	// Builds open-feedback data for the standard push server. The open time is always
    	// recorded. A push open with push feedback enabled adds the tracking id, the remaining
    	// notification count and appOpenType 2 (new intent) or 1, and a plain open with app-open
    	// feedback enabled adds appOpenType 0. In both enabled cases the data is saved to a file
    	// and then sent on a new thread; in any other case nothing is saved or sent.
    	MPushNotificationFeedback pushFeedback = new MPushNotificationFeedback(this.mxp);
    	
		try {
			JSONObject feedbackMap  = new JSONObject();
			
			String appOpenDateTime = MPushUtil.getCurTime();
			feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.appOpenDateTime.name(),appOpenDateTime);
			
			// 푸쉬를 통해서 열린 앱이고, 푸쉬 피드백을 사용하도록 설정하였다면, 서버로 피드백 전송
			if(isPushIntent && MxpBaseProperties.usePushFeedback) {
				// The notification id extra defaults to 0 when it is absent, and is turned into a
				// string key to look up the stored push payload.
				JSONObject pushData = pushFeedback.getReceivedPushData(
						String.valueOf(mxp.getIntent().getIntExtra("pushNotificationId",0)));
				// 푸쉬 데이터에 트래킹 아이디가 있으면 함께 전송
				if(pushData != null && pushData.has("t")) {
					String trackingId = pushData.getString("t");
					feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.trackingId.name(), trackingId);
					
				}
				int remainCnt = 0;
				remainCnt = pushFeedback.getRemainingNotificationCount();
				feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.remainingNotificationCount.name(), remainCnt);
				// isNewIntent is set by onNewIntent, so an already running app that receives a
				// push gets 2, and a launch from the push gets 1.
				if(isNewIntent) {
					feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 2);
				}else {
					feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 1);
				}
				// The millisecond clock is cast to int, which keeps only its low 32 bits, so the
				// file ID can be negative.
				String fileID = String.valueOf(( int ) (System.currentTimeMillis()));
				// The feedback is written to a file before the send thread starts, so the data
				// exists on disk when sendPushFeedbackData runs.
				pushFeedback.makeFeedbackDataSaveToFile(fileID, feedbackMap);
				final MPushNotificationFeedback feedbackModule = pushFeedback;
				// Sending runs on a new thread so the caller does not wait for it.
				Thread thread = new Thread(new Runnable() {
					private MxpBaseDelegator delegator;

					@Override
					public void run() {
						feedbackModule.sendPushFeedbackData();
					};
				});
				thread.start();
			}else {
				// 일반적으로 앱이 열린 경우 중 피드백 전송을 사용 중이면 서버로 피드백 전송
				if(!isPushIntent && MxpBaseProperties.useAppOpenFeedback) {
					feedbackMap.put(MPushNotificationFeedback.pushFeedbackKey.appOpenType.name(), 0);
					String fileID = String.valueOf(( int ) (System.currentTimeMillis()));
					pushFeedback.makeFeedbackDataSaveToFile(fileID, feedbackMap);
					final MPushNotificationFeedback feedbackModule = pushFeedback;
					Thread thread = new Thread(new Runnable() {
						private MxpBaseDelegator delegator;

						@Override
						public void run() {
							feedbackModule.sendPushFeedbackData();
						};
					});
					thread.start();
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("MxpBaseDelegator", e);
		}
    }
    
    /**
     * 푸쉬로 들어올 때 피드백용 데이터를 만든다.
     * @param isPushIntent
     * @param isNewIntent
     */
    private void setFeedbackDataDMS(boolean isPushIntent,boolean isNewIntent){
    	// DMS variant of setFeedbackData. It records a 24-hour action time and takes actionInfo
    	// from the payload's "pushReqId". feedbackType is 2 for a push on a new intent, 3 for a
    	// push launch, and 5 for a plain open, and no remaining-count field is added.
    	MPushNotificationFeedbackDMS pushFeedback = new MPushNotificationFeedbackDMS(this.mxp);
    	
		try {
			JSONObject feedbackMap  = new JSONObject();
			
			String appOpenDateTime = MPushUtil.getCurTime24Hour();
			feedbackMap.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionDateTime.name(),appOpenDateTime);
			
			// 푸쉬를 통해서 열린 앱이고, 푸쉬 피드백을 사용하도록 설정하였다면, 서버로 피드백 전송
			if(isPushIntent && MxpBaseProperties.usePushFeedback) {
				JSONObject pushData = pushFeedback.getReceivedPushData(
						String.valueOf(mxp.getIntent().getIntExtra("pushNotificationId",0)));
				// 푸쉬 데이터에서는 아래 포멧으로 내려오도록 되어있다.
				if(pushData != null && pushData.has("pushReqId")) {
					String trackingId = pushData.getString("pushReqId");
					feedbackMap.put(MPushNotificationFeedbackDMS.pushFeedbackKey.actionInfo.name(), trackingId);
				}
				
				if(isNewIntent) {
					feedbackMap.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 2);
				}else {
					feedbackMap.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 3);
				}
				String fileID = String.valueOf(( int ) (System.currentTimeMillis()));
				pushFeedback.makeFeedbackDataSaveToFile(fileID, feedbackMap);
				final MPushNotificationFeedbackDMS feedbackModule = pushFeedback;
				Thread thread = new Thread(new Runnable() {
					private MxpBaseDelegator delegator;

					@Override
					public void run() {
						feedbackModule.sendPushFeedbackData();
					};
				});
				thread.start();
			}else {
				// 일반적으로 앱이 열린 경우 중 피드백 전송을 사용 중이면 서버로 피드백 전송
				if(!isPushIntent && MxpBaseProperties.useAppOpenFeedback) {
					feedbackMap.put(MPushNotificationFeedbackDMS.pushFeedbackKey.feedbackType.name(), 5);
					String fileID = String.valueOf(( int ) (System.currentTimeMillis()));
					pushFeedback.makeFeedbackDataSaveToFile(fileID, feedbackMap);
					final MPushNotificationFeedbackDMS feedbackModule = pushFeedback;
					Thread thread = new Thread(new Runnable() {
						private MxpBaseDelegator delegator;

						@Override
						public void run() {
							feedbackModule.sendPushFeedbackData();
						};
					});
					thread.start();
				}
			}
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
			LogUtil.log("MxpBaseDelegator", e);
		}
    }
    
    /**
     * Initialize clear all Temp dir
     */
    private void clearUpdatePatch() {
        // Empties the temp directory, then makes sure the temp, web and external temp directories
        // exist. mkdir creates only the last path level.
        this.updateUtil.clearTempDir();

        File tempDir = new File(UpdateUtil.storageDir, UpdateUtil.tempDirName);
        File webDir = new File(UpdateUtil.storageDir, UpdateUtil.webDirName);
        File tempDirExternal = new File(UpdateUtil.externalDir, UpdateUtil.tempDirName);
        
        // 임시 디렉토리가 없을 경우 생성
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }

        if (!webDir.exists()) {
            webDir.mkdir();
        }
        
        // 임시 디렉토리가 없을 경우 생성
        if (!tempDirExternal.exists()) {
            tempDirExternal.mkdir();
        }

        // Clearing before initialising leaves both appVersion and currentPatchVersion at "0",
        // because the init methods only write when a value is missing.
        this.clearAppVersion();
        this.clearCurrentPatchVersion();
        this.initAppVersion();
        this.initCurrentPatchVersion();
        // The web view cache is cleared only when the view already exists; early in start-up it
        // may still be null.
        if(this.appView != null) {
        	this.appView.clearCache(true);
        }
    }
    
    /**
     * initialize App version
     */
    private void initAppVersion() {
        // Seeds appVersion with "0" only when no value is stored, so an existing version is kept.
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        String mValue = p.getString2(PrefManager.PatchKey.appVersion.name());
        if (mValue == null) {
            p.putString(PrefManager.PatchKey.appVersion.name(), "0");
        }
    }
    
    /**
     * initialize current patch version.
     */
    private void initCurrentPatchVersion() {
        // Same rule as initAppVersion, applied to currentPatchVersion.
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        String mValue = p.getString2(PrefManager.PatchKey.currentPatchVersion.name());
        if (mValue == null) {
            p.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
        }
    }
    
    /**
     * clear App Version.
     */
    private void clearAppVersion() {
        // Unlike initAppVersion, this overwrites any stored value with "0".
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        p.putString(PrefManager.PatchKey.appVersion.name(), "0");
    }
    
    /**
     * clear current patch version
     */
    private void clearCurrentPatchVersion() {
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        p.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
    }
    
    /**
     * get current App Version.
     * @return
     */
    private String getCurrentAppVerion() {
        PackageManager manager = MXPApplication.getContext().getPackageManager();
        // "1" is returned when the package lookup throws NameNotFoundException.
        String appVersion = "1";
        try {
            PackageInfo info = manager.getPackageInfo(MXPApplication.getContext().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log("MxpBaseDelegator", e);
        }
        return appVersion;
    }
    
    /**
     * Clear resource patch
     * @return
     */
    private boolean isClearUpdatePatch() {
        // Returns true whenever the stored appVersion differs from the installed versionName. For
        // example, a stored "0" left by initAppVersion against an installed "1.2" gives true,
        // which triggers a full resource reinstall.
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        String appVersion = p.getString2(PrefManager.PatchKey.appVersion.name());
        String currentAppVersion = this.getCurrentAppVerion();
        if (!currentAppVersion.equals(appVersion)) {
            return true;
        }
        return false;
    }
    
    /**
     * check If App build version changed.
     * @return
     */
    private boolean isChangedBuildTime() {
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        String appBuildTime = p.getString2(PrefManager.PatchKey.appBuildtime.name());
        // True when the stored update time is older than the app build time, or when the recorded
        // build time is older than it. For example, an update time of 100 with a build time of 200
        // gives true.
        if (Long.parseLong(R2DeviceEngineStatus.getUpdateTime(this.mxp)) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp)) || Long.parseLong(appBuildTime) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
            return true;
        }
        return false;
    }
    
    /**
     * first initialize update patch.
     */
    public void initUpdatePatch() {
    	// Decides at start-up whether the bundled web resources must be reinstalled, based on
    	// whether resource patching is on and whether the build is debuggable. Reinstall paths
    	// clear the patch state, store the installed version as tempAppVersion, and run
    	// setHybridResource; the HybridResourceInstaller later promotes that version and calls
    	// runMainPage. The other paths call runMainPage directly or only record the app version.
    	if ( isUseSplashImage ) {
	        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
	        // The build counts as debug when the application's FLAG_DEBUGGABLE bit is set.
	        boolean isDebug = (( this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0);
	        
	        // Debuggable with patching on: a version change reinstalls the resources, and so does
	        // a missing update time or an update time or recorded build time older than the
	        // current build time.
	        if ( MxpBaseProperties.useResourcePatch && isDebug == true) {
	            initCurrentPatchVersion();
	            initAppVersion();
	            if ( isClearUpdatePatch() ) {
	                clearUpdatePatch();
	                p.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
	                setHybridResource();
	            } else {
		            // With no recorded update time, the patch version is reset and the build time
		            // recorded, but clearUpdatePatch is not run before the install.
		            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
		                clearCurrentPatchVersion();
		                p.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
		                setHybridResource();
		            } else {
			            // Same test as isChangedBuildTime, written out inline.
			            if (Long.parseLong(R2DeviceEngineStatus.getUpdateTime(this.mxp)) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp)) || Long.parseLong(p.getString2(PrefManager.PatchKey.appBuildtime.name())) < Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
			                clearCurrentPatchVersion();
			                p.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
			                this.clearUpdatePatch();
			                p.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
			                this.setHybridResource();
			            } else {
			                this.runMainPage();
			            }
		            }
	            }
	        } else if ( MxpBaseProperties.useResourcePatch && isDebug == false ) {
	            this.initCurrentPatchVersion();
	            this.initAppVersion();
	            if ( isClearUpdatePatch() ) {
	                this.clearUpdatePatch();
	                p.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
	                this.setHybridResource();
	            } else {
		            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
		            	this.runMainPage();
		            } else if(isChangedBuildTime() == true && Long.parseLong(p.getString2(PrefManager.PatchKey.appBuildtime.name())) != Long.parseLong(R2DeviceEngineStatus.getAppBuildTime(this.mxp))) {
		            	this.clearCurrentPatchVersion();
		                p.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
		                this.clearUpdatePatch();
		                p.putString(PrefManager.PatchKey.tempAppVersion.name(), this.getCurrentAppVerion());
		                this.setHybridResource();
		            } else {
		            	this.runMainPage();
		            }
	            }
	        } else if ( !MxpBaseProperties.useResourcePatch && isDebug == true ) {
	            this.initCurrentPatchVersion();
	            this.initAppVersion();
	            
	            if ( isClearUpdatePatch() ) {
	                this.clearUpdatePatch();
	                p.putString(PrefManager.PatchKey.tempAppVersion.name(), getCurrentAppVerion());
	                this.setHybridResource();
	            } else {
		            if (R2DeviceEngineStatus.getUpdateTime(this.mxp) == null) {
		            	this.setHybridResource();
		            } else if(isChangedBuildTime() == true) {
		            	p.putString(PrefManager.PatchKey.currentPatchVersion.name(), "0");
		                p.putString(PrefManager.PatchKey.appBuildtime.name(), R2DeviceEngineStatus.getAppBuildTime(this.mxp));
		                this.clearUpdatePatch();
		                p.putString(PrefManager.PatchKey.tempAppVersion.name(), this.getCurrentAppVerion());
		                this.setHybridResource();
		            } else {
		            	this.runMainPage();
		            }
	            }
	            
	        } else if ( !MxpBaseProperties.useResourcePatch && isDebug == false ) {
	            p.putString(PrefManager.PatchKey.appVersion.name(), getCurrentAppVerion());
	        }
        }
    }
    
    /**
     * set Resource Update App version
     */
    final void setResourceUpdateAppVersion() {
        // Promotes the tempAppVersion written before an install to appVersion. The temp key is
        // removed only when the write succeeds, so a failed write leaves it for the next attempt.
        PrefManager p = PrefManager.getInstance(MXPApplication.getContext());
        String tmpAppVersion = p.getString2(PrefManager.PatchKey.tempAppVersion.name());
        if (tmpAppVersion != null) {
            if (p.putString(PrefManager.PatchKey.appVersion.name(), tmpAppVersion) == true) {
            	p.remove(PrefManager.PatchKey.tempAppVersion.name());
            }
        }
    }
    
    /**
     * Run auto resource patch mode.
     */
    private void runResourceAutoPatchMode() {
    	try {
    		// The static flag is raised before the check starts; reRunR2Client lowers it again.
    		R2DeviceEngineStatus.isExecutingUpdateResource = true;
			this.updateUtil.checkPatch(MxpBaseProperties.patchServerUrl, null);
		} catch (JSONException e) {
			MXPReportHandler.getInstance().reportThrowable(e);
        	LogUtil.log("MxpBaseDelegator", e);
		}
    }
    
    /**
     * request User Permission.
     * @param permission
     * @return
     */
    final PluginResult requestUserPermission(PluginPermission permission) {
        // The request code is matched again in onRequestPermissionsResult.
        this.mxp.requestPermissions(permission.getPermissions(), 119915);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true); // make the request persistent
        return result;
    }
    
    /**
     * result the request permission
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with other request codes are ignored.
        if (requestCode == 119915) {
            boolean allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            // An empty result array, as delivered when the request is interrupted, does nothing.
            // Any denied permission reloads the page without patching.
            if (grantResults.length > 0) {
                if (allGranted) {
                    this.runResourceAutoPatchMode();
                } else {
                    UpdateUtil.reloadPage();
                }
            }
        }
    }
    
    /**
     * Run request permission description.
     */
    private void runRequestPermissionDescription() {
        // The dialog has to be built on the UI thread, so it is posted there.
        this.mxp.runOnUiThread(new PermissionDescriptionDialog(this));
    }
    
    /**
     * Run main page.
     */
    final void runMainPage() {
        // Starts the auto patch check only when auto patch mode is on. It also needs either that
        // the app is not a runtime-permission target or that storage is enabled; every other case
        // calls UpdateUtil.reloadPage.
        if (MxpBaseProperties.autoPatchMode) {
            PermissionChecker.getInstance();
            if (PermissionChecker.isRuntimePermissionTarget(this.mxp) == false) {
                this.runResourceAutoPatchMode();
            } else {
                if (MxpBaseProperties.storageEnable) {
                	this.runResourceAutoPatchMode();
                } else {
                	UpdateUtil.reloadPage();
                }
            }
        } else {
        	UpdateUtil.reloadPage();
        }
    }
    
    /**
     * get Progress Dialog.
     * @return
     */
    public ProgressDialog getProgressDialog() {
        return this.progress;
    }
    
    /**
     * set progress dialog.
     * @param progress
     */
    public void setProgressDialog(ProgressDialog progress) {
        this.progress = progress;
    }
    
    /**
     * 초기업데이트
     */
    private void setHybridResource() {
        // Do not modify this code
        
        this.progress = new ProgressDialog(this.mxp);
        // Horizontal style gives a determinate bar, which the installer's listener advances using
        // the file count.
        this.progress.setMessage(StringResolver.getInstance().lookupString("mxp_resourceupdate_msg_initializing"));
        this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progress.setCancelable(false);
        this.progress.setCanceledOnTouchOutside(false);
        
        // After onAppDestroy the dialog is not shown and the field is cleared, so the installer's
        // dismiss in its error path is skipped. The install itself still starts.
        if (!MxpBaseDelegator.isDestroy) {
            this.progress.show();
        }else{
            this.progress = null;
        }
        // The install runs on a daemon thread so it does not block the UI thread.
        Thread thread = new HybridResourceInstaller(this);
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * create dialog
     * @param type
     * @param object
     * @param messageType
     * @param older
     */
    public synchronized void createDialog(int type, JSONArray object, int messageType, ResourceUpdateIF older) {
        // Synchronized so concurrent calls from the installer thread and other callers reach
        // ResourceUpdateDialog one at a time.
        this.userInterface.buildDialog(type, object, messageType, older);
    }
    
    /**
     * 무시확인
     * @param serverJsonObj
     * @param currentVer
     * @param plugIn
     */
    public synchronized void ignoreConfirm(JSONArray serverJsonObj, int currentVer, ResourceUpdateIF plugIn) {
    	this.userInterface.downloadPatch(serverJsonObj, 0, currentVer, plugIn);
    }
    
    /**
     * Process push intent
     * 
     * @return
     */
    private MxpDyamicJavaScriptIF processPushIntent() {
        // Returns a script only when the current intent has isPush set, otherwise null. The script
        // removes the IconTitle, Badge and isPush extras from the activity's intent and passes the
        // remaining intent to the native plugin handler's onPushMessageNotify.
        if ( this.mxp.getIntent().getBooleanExtra("isPush", false) ) {
        	final MxpBaseDelegator self = this;
            return new MxpDyamicJavaScriptIF() {
                @Override
                public void execute(MxpBaseDelegator routine) {
                    
                    Intent param = self.mxp.getIntent();
                    
                    Bundle bundle = self.mxp.getIntent().getExtras();
                    Set<String> keys = bundle.keySet();
                    String hard_coding_params[] = {
                        "IconTitle"
                        , "Badge"
                        , "isPush"
                    };
                    for ( String key : keys ) {
                        LogUtil.log("MxpBaseDelegator", " !!! Engine : [" + key + " ] : " + bundle.get(key));
                        for ( String x : hard_coding_params ) {
                            if ( key.equals(x) == true ) {
                                param.removeExtra(key);
                                LogUtil.log("MxpBaseDelegator", " !!! Engine : delete from intent [ " + key + " ] ");
                                break;
                            }
                        }
                    }
                    
                    // The handler receives the activity's intent after the listed extras have been
                    // removed from it.
                    MXPApplication.getNativePluginHandler(self.mxp).onPushMessageNotify(self.mxp, param);
                }
            };
        }
        return null;
    }
    
    /**
     * Process LocalNotification intent
     * 
     * @return
     */
    private MxpDyamicJavaScriptIF processLocalNotificationIntent() {
        // Local-notification counterpart of processPushIntent. Its script strips
        // localNotificationId, image and sound and calls onLocalNotificationNotify; it returns
        // null when isLocalNotification is absent.
        if ( this.mxp.getIntent().getBooleanExtra("isLocalNotification", false) ) {
        	final MxpBaseDelegator self = this;
            return new MxpDyamicJavaScriptIF() {
                @Override
                public void execute(MxpBaseDelegator routine) {
                    
                    Intent param = self.mxp.getIntent();
                    
                    Bundle bundle = self.mxp.getIntent().getExtras();
                    Set<String> keys = bundle.keySet();
                    String hard_coding_params[] = {
                        "localNotificationId"
                        , "image"
                        , "sound"
                    };
                    for ( String key : keys ) {
                        LogUtil.log("MxpBaseDelegator", " !!! Engine : [" + key + " ] ");
                        for ( String x : hard_coding_params ) {
                            if ( key.equals(x) == true ) {
                                param.removeExtra(key);
                                LogUtil.log("MxpBaseDelegator", " !!! Engine : delete from intent [ " + key + " ] ");
                                break;
                            }
                        }
                    }
                    
                    MXPApplication.getNativePluginHandler(self.mxp).onLocalNotificationNotify(self.mxp, param);
                }
            };
        }
        return null;
    }
    
    protected void addSpalshImage() {
        // With a splash screen the root is hidden and holds only the web view; removeSplashImage
        // makes it visible later.
        this.mxp.setContentView(root);
        if (this.isUseSplashImage == true) {
            this.root.setVisibility(View.INVISIBLE);
            if (MxpBaseProperties.clearWebCache == true) {
            	this.appView.clearCache(true);
            }
            this.root.addView(this.appView);
        }
    }
    
    /**
     * Load the start page into the webview and attach the layouts.
     */
    protected void loadMXPPage() {
    	// With a splash screen, the page is loaded here only for a release build with patching
    	// off. That is the one initUpdatePatch branch that neither reinstalls resources nor calls
    	// runMainPage, and no layouts are attached in this case.
    	if (isUseSplashImage == true) {
    		boolean isDebug = (( this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0);
    		
    		if ( !MxpBaseProperties.useResourcePatch && isDebug == false ) {
    			this.loadPage(true, true);
    		}
    		
            return;
        }
    	
        // Without a splash screen, the page is loaded and the header, web view and footer are
        // stacked in root before it becomes the content view.
        this.loadPage(true, true);
        
        if (this.getHeaderLayout() !=null) {
        	root.addView(this.getHeaderLayout());
        } else {
        	root.removeView(this.getHeaderLayout());
        }
        
        root.addView(this.appView);
        if (this.getFooterLayout() !=null) {
        	root.addView(this.getFooterLayout());
        } else {
        	root.removeView(this.getFooterLayout());
        }
        this.mxp.setContentView(root);
    }
    
    /**
     * remove splash image
     */
    public void removeSplashImage() {
        // Runs at most once per delegator, because isFirstShow is cleared at the end even when no
        // splash is used.
        if (!this.isFirstShow) return;
        if (this.isUseSplashImage == true) {
        	final MxpBaseDelegator self = this;
            this.mxp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Short pause before showing the view
                    int sleepTime = 10; 
                    try {
                        // The 10 ms pause runs on the UI thread before the dark background is set
                        // and the root is made visible.
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {}
                    self.mxp.getWindow().setBackgroundDrawableResource(android.R.color.background_dark);
                    self.root.setVisibility(View.VISIBLE);
                }
            });
        }
        this.isFirstShow = false;
    }
    
    public void init() {
        
        // Both scroll bars follow the single showWebViewScrollbar setting.
        if (MxpBaseProperties.showWebViewScrollbar) {
        	this.appView.setVerticalScrollBarEnabled(true);
            this.appView.setHorizontalScrollBarEnabled(true);
        } else {
        	this.appView.setVerticalScrollBarEnabled(false);
            this.appView.setHorizontalScrollBarEnabled(false);
        }

        this.appView.requestFocusFromTouch();
        
        final MxpBaseDelegator self = this;
        this.appView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                LogUtil.log("MxpBaseDelegator", "url = " + url);
                LogUtil.log("MxpBaseDelegator", "userAgent = " + userAgent);
                LogUtil.log("MxpBaseDelegator", "contentDisposition = " + contentDisposition);
                LogUtil.log("MxpBaseDelegator", "mimetype = " + mimetype);
                LogUtil.log("MxpBaseDelegator", "contentLength = " + Long.toString(contentLength));
                
                // Download links are passed to an ACTION_VIEW intent for another app to handle; if
                // no activity can take it, a toast is shown instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                	self.mxp.startActivity(i);
                } catch(ActivityNotFoundException e) {
                    MXPReportHandler.getInstance().reportThrowable(e);
                	LogUtil.log("MxpBaseDelegator", e);
                    // No application can handle download file.
                    Toast.makeText(self.mxp, "No Activity found to handle", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        //Add a UserAgent
        WebSettings webSettings = this.appView.getSettings();
        // " MXP" is appended to the default user agent, and the combined string is also stored in
        // MxpBaseProperties.
        String userAgent = webSettings.getUserAgentString() + " MXP";
        webSettings.setUserAgentString(userAgent);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); 
        
        // Remote debugging of web contents is enabled only in debuggable builds.
        if ( (this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        MxpBaseProperties.setUserAgent(userAgent);
    }

    
    /**
     * Load the page for the current intent.
     * 
     * @param init          True when the page is loaded for the first time.
     * @param useStartPage  Load the start page when no url is passed in the intent.
     */
    public void loadPage(boolean init, boolean useStartPage) {
        
        // If first page of app
        if(this.mxp.getIntent().getBooleanExtra("isPush", false)) 
        {
        	// Picks the page to load from the current intent. For a push intent, the push handler
        	// page is checked first; checkPageExist turns it into an empty string when the page
        	// cannot be found.
        	MxpBaseProperties.setPushHandlerPage(this.checkPageExist(MxpBaseProperties.pushHandlerPage));
            // Without forced foreground switching, a first load queues the push script and loads a
            // page. A later intent runs the script at once on the page already shown.
            if(!MxpBaseProperties.pushForceSwitchForeground) {
	            if(init) 
	            {
	                String sPath = MxpBaseProperties.startPage;
	                
	                this.addDynamicJavaScript(this.processPushIntent());
	                
	                // With the DMS console, a non-empty targetSvc extra is loaded and becomes the
	                // push handler page; otherwise the start page is loaded.
	                if(MxpBaseProperties.useDMSPushConsole) {
	                    String targetSvc = this.mxp.getIntent().getStringExtra("targetSvc");
	                    if(targetSvc != null && !"".equals(targetSvc)){
	                    	MxpBaseProperties.setPushHandlerPage(this.checkPageExist(targetSvc));
	                        this.loadUrl(targetSvc);
	                    } else {
	                    	this.loadUrl(MxpBaseProperties.startPage);
	                    }
	                    
	                }
	                
	                // Without the DMS console the start page is loaded, and the push script runs
	                // later through executeDynamicJavaScript.
	                if(!MxpBaseProperties.useDMSPushConsole) {
	                    this.loadUrl(sPath);
	                }
	            } else {
	                //푸시하고 새 앱을 띄운게 아닌 백그라운드에서 푸시를 이용해서 가져왔을경우 이전 화면에서 바로 자바스크립트 이벤트를 날려준다.
	                
	                MxpDyamicJavaScriptIF script = this.processPushIntent();
	                // processPushIntent returns null when isPush is missing, so the check guards
	                // the direct execute.
	                if ( script != null ) {
	                    script.execute(this);
	                }
	            }
            } else {
            	// With forced foreground switching, a page is loaded even when init is false. The
            	// order of choice is: DMS target, then a non-empty push handler page, then the
            	// start page on first load.
            	if(MxpBaseProperties.useDMSPushConsole)
                {
                    this.addDynamicJavaScript(this.processPushIntent());
                    // 푸쉬 예약처리를 DMS 로 사용하고 있다.
                    String targetSvc = this.mxp.getIntent().getStringExtra("targetSvc");
                    if(targetSvc != null && !"".equals(targetSvc)){
                    	MxpBaseProperties.setPushHandlerPage(this.checkPageExist(targetSvc));
                        this.loadUrl(targetSvc);
                    } else {
                        this.loadUrl(MxpBaseProperties.startPage);
                    }
                }
                else if(MxpBaseProperties.pushHandlerPage != null && MxpBaseProperties.pushHandlerPage.length() > 0) {
                    // A push handler page that failed checkPageExist is empty and skips this
                    // branch.
                    this.addDynamicJavaScript(this.processPushIntent());
                    this.loadUrl(MxpBaseProperties.pushHandlerPage);
                }
                else if (init) 
                {
                    // This branch and the one after it run only when there is no DMS console and
                    // no push handler page.
                    this.addDynamicJavaScript(this.processPushIntent());
                    this.loadUrl(MxpBaseProperties.startPage);
                }
                else {
                    MxpDyamicJavaScriptIF script = this.processPushIntent();
                    if ( script != null ) {
                        script.execute(this);
                    }
                }
            }
        }
        // local notification 이 intent 에 포함된 경우
        else if ( this.mxp.getIntent().getBooleanExtra("isLocalNotification", false) ) {
            // Mirrors the push flow: a first load queues the script and loads the start page, and
            // a later intent runs the script at once.
            if ( init == true ) {
                this.addDynamicJavaScript(this.processLocalNotificationIntent());
                this.loadUrl(MxpBaseProperties.startPage);
            } else {
                MxpDyamicJavaScriptIF script = this.processLocalNotificationIntent();
                if ( script != null ) {
                    script.execute(this);
                }
            }
        }
        else {
            // A "url" extra is loaded only when isInvoke is also true; otherwise the error is
            // logged and the start page is loaded.
            String url = this.getStringProperty("url", null);
            
            if ( url != null ) {
                if ( this.mxp.getIntent().getBooleanExtra("isInvoke", false) == true ) {
                    this.loadUrl(url);
                } else {
                    LogUtil.log("MxpBaseDelegator", "ERROR : Does not match extra data of Intent");
                    this.loadUrl(MxpBaseProperties.startPage);
                }
            } else if ( useStartPage ) {
                // onNewIntent passes useStartPage false, so a new intent without a url keeps the
                // current page.
                this.loadUrl(MxpBaseProperties.startPage);
            }
            
            this.getStringProperty("reqHeaderValues", null);
        }
    }
    
    /**
     * Load the url into the webview.
     * 
     * @param url
     */
    public void loadUrl(final String url) {
    	// Loading is posted to the UI thread, so this can be called from any thread.
    	final MxpBaseDelegator self = this;
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.mxp.loadUrl(url);
            }
        });
    }
    
    /**
     * Load the url into the webview.
     * 
     * @param url
     */
    public void loadUrl(final String url, int reqHeaderValues) {
    	final MxpBaseDelegator self = this;
        this.mxp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.mxp.loadUrl(url);
            }
        });
    }
    
    /**
     * Clear web history in this web view.
     */
    public void clearHistory() {
        // Acts on the activity's own web view, taken from the activity rather than the appView
        // field.
        this.mxp.getAppView().clearHistory();
    }
    
    /**
     * Returns a String property passed in the MXP start intent.
     * 
     * @param name
     * @param defaultValue
     * @return
     */
    public String getStringProperty(String name, String defaultValue) {
        // Returns defaultValue when the intent has no extras or the key has no string value.
        Bundle bundle =  this.mxp.getIntent().getExtras();
        
        if (bundle == null) {
            return defaultValue;
        }
        
        String p = bundle.getString(name);
        if (p == null) {
            return defaultValue;
        }
        return p;
    }
    
    /**
     * Called when a new intent is sent.
     * 
     * @param intent
     */
    public void onNewIntent(Intent intent) {
    	// The flag is set on the incoming intent before it becomes the activity's intent, so
    	// onAppForeground can tell a push to a running app from a push launch.
    	intent.putExtra("isNewIntent", true);
    	
    	// When AppIntentHelper handles the intent, the method returns before the new intent is
    	// installed and no page is loaded.
    	boolean isSAMLintent = AppIntentHelper.handleIntentData(this.mxp, this.appView); 
        if ( isSAMLintent ) {
          return;
        }
        
        this.mxp.setIntent(intent);
        
        // init is false so queued-script handling runs the notification script immediately, and
        // useStartPage is false so a plain intent does not reload the start page.
        this.loadPage(false, false);
    }
    
    /**
     * app foreground
     */
    public void onAppForeground() {
    	// Both flags are read before isNewIntent is removed at the end of this method, so a later
    	// resume without a new intent counts as not new.
    	boolean isPushIntent = mxp.getIntent().getBooleanExtra("isPush", false);
    	boolean isNewIntent = mxp.getIntent().getBooleanExtra("isNewIntent", false);
    	
    	// Picks the DMS or the standard feedback builder depending on the DMS console setting.
    	if(MxpBaseProperties.useDMSPushConsole) {
    		// 푸쉬피드백 데이터 구성
    		// 피드백을 위해 푸쉬다이렉트로 들어왔는지,기존 앱이 열려있어서 푸쉬 데이터만 받은 경우인지 는 
    		// onresume 보다 onnewintent 가 먼저 호출되므로 플래그를 통해 판단할수 있습니다.
    		setFeedbackDataDMS(isPushIntent,isNewIntent);
    	}else {
    		// 피드백을 위해 푸쉬다이렉트로 들어왔는지,기존 앱이 열려있어서 푸쉬 데이터만 받은 경우인지 는 
    		// onresume 보다 onnewintent 가 먼저 호출되므로 플래그를 통해 판단할수 있습니다.
    		setFeedbackData(isPushIntent,isNewIntent);
    	}
    	
        // This for pushnotify search block 
        this.mxp.getIntent().removeExtra("isNewIntent");
    }
    
    /**
     * app destroyed
     */
    public void onAppDestroy() {
        // Cancel dialog 
        MxpBaseDelegator.setIsDestroy(true);
        // The static destroy flag is set first, so dialogs queued afterwards are not shown; open
        // dialogs are then dismissed.
        if(this.userInterface != null) {
        	this.userInterface.dismissAlertDialog();
        }
        
        if ( this.progress != null ) {
        	this.progress.dismiss();
            // Clearing the field keeps later code from dismissing the same dialog a second time.
            this.progress = null;
        }
    }
    
    /**
     * send javascript
     * 
     * @param statement
     */
    public void sendJavascript(String statement) {
        // Forwards the statement to the activity unchanged.
        mxp.sendJavascript(statement);
    }
    
    protected void initPushService(){
        LogUtil.log("MxpBaseDelegator", "initPushService() call");
        MxpBaseDelegator.recvFcmToken(this.mxp.getApplicationContext());
    }
    
    public static void recvFcmToken( Context context ) {
        LogUtil.log("MxpBaseDelegator", "MXPBaseDelegator recvFcmToken > will be delete.");
    }
    
    /**
     * Stores a non-empty FCM token and hands it to the native plugin handler, together with the
     * push server URL, the device MAC address without separators, and the app id. A null or empty
     * token returns before anything is stored.
     */
    public static void onNewToken( Context context, String token ) {
        LogUtil.log("MxpBaseDelegator", "MXPBaseDelegator onNewToken call");
        LogUtil.log("MxpBaseDelegator", "Firebase getToken() = " + token);
        
        // 만일 가져온 토큰이 없다면 추가적인 작업을 하지 않음
        if(token == null || "".equals(token) )
        {
            return;
        }
        
        final String pushToken = token;
        
        // 디바이스 토큰을 가져온 곳
        MxpBaseProperties.setDeviceToken(pushToken);
        
        String url = MxpBaseProperties.pushServerURL;
        String macAdr = DeviceUtil.getMacAddress(context);
        if(macAdr != null) {
        	// Both separator kinds are removed, so "AA:BB-CC" becomes "AABBCC"; a null address is
        	// passed on as null.
        	macAdr = macAdr.replaceAll(":", "");
        	macAdr = macAdr.replaceAll("-", "");
        }
        MXPApplication.getNativePluginHandler(context).onDeviceTokenReceive(url, pushToken, macAdr,MxpBaseProperties.appId); 
    }
	
	public synchronized void addDynamicJavaScript(MxpDyamicJavaScriptIF script) {
		// Null is accepted, since processPushIntent may return null; executeDynamicJavaScript
		// skips null entries.
		this.dynamicScripts.add(script);
	}
    
	public synchronized void removeDynamicJavaScript(MxpDyamicJavaScriptIF script) {
		this.dynamicScripts.remove(script);
	}
    
	public void executeDynamicJavaScript() {
		// Runs every queued script in insertion order and then empties the list, so each script
		// runs once.
		for ( MxpDyamicJavaScriptIF script : this.dynamicScripts ) {
            if ( script != null ) {
                script.execute(this);
            }
        }
		this.dynamicScripts.clear();
	}
	
	/**
	 * Synchronized on this delegator, the same lock as the dynamic script add and remove methods.
	 */
	public synchronized void setBounds(boolean bound) {
		this.bound = bound;
    }
    
	public synchronized boolean isBounds() {
		return this.bound;
	}
	
	/**
     * 스타트 페이지에 등록한 URL값이 실제 번들내의 존재하는 지 검사..
     * 
     * @param pageUrl
     * @return
     */
    public String checkPageExist(String pageUrl) {                
        // URLs with an http, https or file scheme are returned unchanged without any existence
        // check.
        if ( pageUrl.startsWith("http://") || pageUrl.startsWith("https://") || pageUrl.startsWith("file://") ) {
            return pageUrl;
        }
        
        boolean isDebug = (( this.mxp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0);
        
        // 번들 assets 에서 페이지 존재 여부 확인
        if ( !MxpBaseProperties.useResourcePatch && isDebug == false ) {
	        // Release build with patching off: the page is looked up under the bundled "www"
	        // assets, so "index.html" opens "www/index.html".
	        AssetManager am = this.mxp.getResources().getAssets();
			InputStream is;
		    try {
		        is = am.open("www" + File.separator + pageUrl);
		    } catch (IOException e) {
		        // A page missing from the assets yields an empty string, which callers treat as no
		        // page.
		        return "";
		    }
		    
		    // The asset check uses the raw name, but the path returned is the one changePagePath
		    // produces.
		    return MxpBaseProperties.changePagePath(pageUrl);
        } else {
        	// Patched or debug builds check the path produced by changePagePath with FileUtils. An
        	// empty name is returned as it is, and any IOException during the check yields an
        	// empty string.
        	if("".equals(pageUrl)) return pageUrl;
	    	pageUrl = MxpBaseProperties.changePagePath(pageUrl);
	        try {
				FileUtils.checkFileExists(pageUrl);
	        } catch (FileNotFoundException e) {
	            return "";
	        } catch (IOException e) {
	            return "";
	        }
	        return pageUrl;
        }
    }
    
    /**
     * reRunR2Client
     */
    public void reRunR2Client() {
    	if ( this.mxp instanceof MXPBaseActivity ) {
    		((MXPBaseActivity) this.mxp).runR2Client();
    	}
    	
    	// Clears the flag that runResourceAutoPatchMode set before the patch check.
    	R2DeviceEngineStatus.setIsExecutingUpdateResource(false);
    }
    
    /** 
     * 토큰 최초로 들어왔을 때 확인용
     */
    final class FcmTokenListener implements OnCompleteListener<String> {
    	private MxpBaseDelegator self;

    	private FcmTokenListener() {}

		/**
		 * Logs and ignores a failed token request. A successful, non-empty token is only stored in
		 * MxpBaseProperties; unlike onNewToken, it is not sent to the native plugin handler.
		 */
		@Override
		public void onComplete(Task<String> task) {
			if (!task.isSuccessful()) {
                LogUtil.log("MxpBaseDelegator","Fetching FCM registration token failed::" + task.getException());
                return;
            }
			
            // Get new FCM registration token
            String token = task.getResult();

            LogUtil.log("MxpBaseDelegator","pushToken : " + token);
            
            // 만일 가져온 토큰이 없다면 추가적인 작업을 하지 않음
            if(token == null || "".equals(token) )
            {
                return;
            }
            
            // 디바이스 토큰을 가져온 곳
            MxpBaseProperties.setDeviceToken(token);
		}
    }
	
}

package com.solvador.nativeapi.app;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

/**
 * Lifecycle callbacks at two levels. The first three hooks get only the Application, so they have
 * no activity to work with. The rest get the MXPBaseActivity that raised the event.
 */
public interface MXPAppContextPluginIF extends MXPNativePluginIF {
	
	boolean onApplicationCreate( Application application);
	
	boolean onConfigurationChange( Application application, Configuration newConfig);
	
	boolean onMemoryLow( Application application);

	/**
	 * The Bundle is passed through unchanged from the caller.
	 */
	boolean onAppCreate( MXPBaseActivity activity, Bundle savedInstanceState);
	
	/**
	 * activity 가 destroy될때 호출된다.
	 * @param activity
	 * @return
	 */
	boolean onAppDestroy( MXPBaseActivity activity);
	
	/**
	 * 이미 실행된 액티비티가 새 인텐트로 다시 호출될 경우(onNewIntent)에 호출된다.
	 * @param activity
	 * @param data
	 * @return
	 */
	boolean onAppIntent( MXPBaseActivity activity, Intent data);
	
	/**
	 * activity 가 foreground 로 나갈때 호출된다.
	 * @param activity
	 * @return
	 */
	boolean onAppForeground( MXPBaseActivity activity);
	
	/**
	 * activity 가 background 로 들어갈때 호출된다.
	 * @param activity
	 * @return
	 */
	boolean onAppBackground( MXPBaseActivity activity);
	
	/**
	 * activity 의 result가 발생할 경우에 호출된다.
	 * @param activity
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	boolean onActivityResult( MXPBaseActivity activity, int requestCode, int resultCode, Intent data);
	
	
	/**
	 * activity의 orientation 변경시 호출된다.
	 * @param activity
	 * @param newConfig
	 * @return
	 */
	boolean onAppOrientationChange( MXPBaseActivity activity, Configuration newConfig);
}

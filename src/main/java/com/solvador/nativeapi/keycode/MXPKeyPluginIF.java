package com.solvador.nativeapi.keycode;

import android.view.KeyEvent;

import com.solvador.command.MXPBaseActivity;
import com.solvador.nativeapi.MXPNativePluginIF;

/**
 * Key hooks. New code should implement dispatchKeyEvent, because onKeyDown is deprecated.
 */
public interface MXPKeyPluginIF extends MXPNativePluginIF {
	
	/**
	 * 전체적으로 key와 관련하여서 처리할 필요가 있는 경우에는 dispatchKeyEvent를 사용하자.
	 * @param activity
	 * @param keyCode
	 * @param event
	 */
	@Deprecated
	boolean onKeyDown( MXPBaseActivity activity, int keyCode, KeyEvent event);
	
	boolean dispatchKeyEvent( MXPBaseActivity activity, KeyEvent event);
}

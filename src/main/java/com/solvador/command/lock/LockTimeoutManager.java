/*
 * Process-wide singleton that runs a repeating java.util.Timer. Every "mxp_lock_timeout" seconds
 * it has a LockThread start the lock screen for the activity supplied most recently. LockAppPlugin
 * drives it, calling cancelTimer on background and destroy, and cancelTimer followed by startTimer
 * on foreground.
 */
package com.solvador.command.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvador.api.MxpActivity;

import java.util.Timer;
import java.util.TimerTask;

public final class LockTimeoutManager {

	private SharedPreferences prefs = null;
	private Timer timer;	
	private TimerTask timerTask;	
	private static LockTimeoutManager instance;
	/**
	 * Replaced on every getInstance call and read by the timer task when it fires.
	 */
	MxpActivity activity;
	private Context context;

	private LockTimeoutManager(MxpActivity activity){
		this.activity=activity;
		this.prefs =PreferenceManager.getDefaultSharedPreferences(activity );
	}
	
	/**
	 * The instance lives for the life of the process. Each call replaces the held activity
	 * with the caller's.
	 */
	public static synchronized LockTimeoutManager getInstance(MxpActivity activity)
	{
		if ( LockTimeoutManager.instance == null )
		{
			 LockTimeoutManager.instance = new LockTimeoutManager(activity);
		}
		else
		{
			 LockTimeoutManager.instance.activity = activity;
		}
		return LockTimeoutManager.instance;
			
	}	



	private void createTimer() {

		this.timer = new Timer();

		this.timerTask = new TimerTask() {
			@Override
			public void run() {
				
				LockThread lockThread = new LockThread(activity);
				lockThread.startLockScreenThread();				
			}
		};
	}
	
	/**
	 * Can be called when nothing is scheduled; each non-null field is cancelled and then cleared.
	 */
	public void cancelTimer(){
		if( this.timer != null ) 
		{
			this.timer.cancel();
			this.timer = null;
		}
		if( this.timerTask != null ) 
		{
			this.timerTask.cancel();
			this.timerTask = null;
		}
	
	}

	public void startTimer(){
	
		// A new Timer is built each time because a cancelled Timer cannot schedule again.
		this.timer = new Timer();
		this.timerTask = new TimerTask() {
			@Override
			public void run() {				
				// Runs on the Timer's own background thread and reads the activity field when it
				// fires, so it uses whichever activity getInstance stored last.
				LockThread lockThread = new LockThread(activity);
				lockThread.startLockScreenThread();			
			}
		};	
		
		int timeout = this.prefs.getInt( "mxp_lock_timeout", 0 ) * 1000;// seconds to milliseconds
		
		if(timeout > 0)
		{
			// Delay and period are the same. Example: a timeout of 60 gives 60000 ms, so the first
			// firing comes after one minute and then one every minute; a timeout of 0 schedules
			// nothing.
			this.timer.schedule( this.timerTask , timeout, timeout);
		}
	}
}

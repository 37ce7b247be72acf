/*
 * Locks the app behind a passcode activity when the "mxp_lock_mode" preference is on, and acts on
 * app lifecycle callbacks. On create it starts LockManager at once. On return to foreground it
 * starts the lock screen only if the pause time recorded on going to background is older than
 * "mxp_lock_timeout" seconds, and then restarts the LockTimeoutManager timer. The static isLocked
 * flag is set before each launch and cleared in onActivityResult or onAppDestroy, so a second
 * callback cannot stack another lock screen. RESULT_OK from the lock screen resets the pause time,
 * while RESULT_CANCELED finishes the host activity.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.solvador.command.MXPBaseActivity;
import com.solvador.log.LogUtil;
import com.solvador.nativeapi.app.MXPAppContextPlugin;
import com.solvador.report.MXPReportHandler;

public final class LockAppPlugin
extends MXPAppContextPlugin
{

  // request code for startActivityForResult
  private static int LOCK_REQUEST_CODE = 909191;
  private static int secondaryRequestCode = 909192;
  
  /**
   * Loaded in onAppCreate and read by the later callbacks, so onAppCreate must run before them.
   */
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  private String lockClassName;

  // lock flag - prevents the lock screen from being started twice
  public static boolean isLocked;
  /**
   * Synchronized writer for the shared static flag; the callbacks below read the field directly.
   */
  public static synchronized void setLocked( final boolean lock )
  {
    LockAppPlugin.isLocked = lock;
  }
  /**
   * Resets the shared static flag, so a new plugin instance starts unlocked even if an earlier one
   * left it set.
   */
  public LockAppPlugin()
  {
    LockAppPlugin.setLocked( false );
  }

  @Override
  public final boolean onAppCreate( final MXPBaseActivity activity, final Bundle bundle )
  {
    this.prefs = PreferenceManager.getDefaultSharedPreferences( activity );

    LogUtil.log( "LOCK TEST", "pref.getBoolean( 'mxp_lock_mode', false ) = " + this.prefs.getBoolean( "mxp_lock_mode", false ) );
    LogUtil.log( "LOCK TEST", "isLock = " + LockAppPlugin.isLocked );

    // Both conditions must hold: lock mode is on and no lock screen has already been started. The
    // flag is set before startActivityForResult so that a callback arriving in between cannot
    // launch a second one.
    if ( this.prefs.getBoolean( "mxp_lock_mode", false ) && !LockAppPlugin.isLocked )
    {
      final Intent intent = new Intent( activity, LockManager.class );
      intent.putExtra( "type", 0 );
      LockAppPlugin.setLocked( true );
      activity.startActivityForResult( intent, LockAppPlugin.LOCK_REQUEST_CODE );
    }

    return super.onAppCreate( activity, bundle );
  }

  private void launchLockIfEnabled( final MXPBaseActivity appContext )
  {
    this.prefs = PreferenceManager.getDefaultSharedPreferences( appContext );

    LogUtil.log( "LOCK TEST", "pref.getBoolean( 'mxp_lock_mode', false ) = " + this.prefs.getBoolean( "mxp_lock_mode", false ) );
    LogUtil.log( "LOCK TEST", "isLock = " + LockAppPlugin.isLocked );

    if ( this.prefs.getBoolean( "mxp_lock_mode", false ) && !LockAppPlugin.isLocked )
    {
      final Intent intent = new Intent( appContext, LockManager.class );
      intent.putExtra( "type", 0 );
      LockAppPlugin.setLocked( true );
      appContext.startActivityForResult( intent, LockAppPlugin.LOCK_REQUEST_CODE );
    }
  }

  // Launch lockscreen when mxp app from background to foreground
  @Override
  public final boolean onAppForeground( final MXPBaseActivity activity )
  {
    if ( this.prefs.getBoolean( "mxp_lock_mode", false ) && !LockAppPlugin.isLocked )
    {
    
      // A timeout of 0 or less turns off both the elapsed-time check and the idle timer restart.
      if ( this.prefs.getInt( "mxp_lock_timeout", 0 ) > 0 )
      {
        final long pauseTime = this.prefs.getLong( "mxp_lock_pausetime", 0 );
        // Example: a timeout of 30 with a pause recorded 45000 ms ago gives 45000 > 30000, so the
        // lock screen starts; a pause 20000 ms ago does not. With no recorded pause time the
        // default 0 makes the elapsed time the whole epoch time, so it locks.
        if ( System.currentTimeMillis() - pauseTime > this.prefs.getInt( "mxp_lock_timeout", 0 ) * 1000 )
        {
          Class cls = LockManager.class;
          // An empty or unresolvable "mxp_lock_screen_class_name" leaves cls as LockManager; a
          // failed lookup is reported and logged, not rethrown.
          final String className = this.prefs.getString( "mxp_lock_screen_class_name", "" );
          if ( !"".equals( className ) )
          {
            try {
              cls = Class.forName( className );
            }
            catch( final ClassNotFoundException e )
            {
              MXPReportHandler.getInstance().reportThrowable( e );
              LogUtil.log( "LockHandler", "class cast exception" );
              LogUtil.log( "LockHandler", e );
            }
          }
          
          final Intent intent = new Intent( activity, cls );
          intent.putExtra( "type", 0 );
          LockAppPlugin.setLocked( true );
          activity.startActivityForResult( intent, LockAppPlugin.LOCK_REQUEST_CODE );
        }
      
      // Runs whether or not the lock screen was started, so the idle countdown restarts on each
      // return to foreground. The cancel comes first because startTimer replaces the timer fields
      // without stopping the old timer.
      LockTimeoutManager.getInstance(activity).cancelTimer();
      LockTimeoutManager.getInstance(activity).startTimer();
      }
    }

    return super.onAppForeground( activity );
  }

  // When go to background, stop the lock timer and store current time 
  @Override
  public final boolean onAppBackground( final MXPBaseActivity activity )
  {
    // Cancel lock timer when go to background
  	LockTimeoutManager.getInstance(activity).cancelTimer();
    // The pause time is recorded only in lock mode; onAppForeground measures the elapsed time from
    // it.
    if ( this.prefs.getBoolean( "mxp_lock_mode", false ) )
    {
      final long current = System.currentTimeMillis();
      this.editor = this.prefs.edit();
      this.editor.putLong( "mxp_lock_pausetime", current );
      this.editor.commit();
    }
    return super.onAppBackground( activity );
  }

  @Override
  public final boolean onAppDestroy( final MXPBaseActivity activity )
  {
    // Cancel timer when activity destroy
    LockTimeoutManager.getInstance(activity).cancelTimer();
    // Clearing the flag lets the next onAppCreate start a lock screen again.
    LockAppPlugin.setLocked( false );
    return super.onAppDestroy( activity );
  }

  @Override
  public final boolean onActivityResult( final MXPBaseActivity activity, final int requestCode, final int resultCode, final Intent intent )
  {
    // Result of the lock screen started by this plugin
    if ( requestCode == LockAppPlugin.LOCK_REQUEST_CODE ) {
      // Any result for this request code clears the flag, including result codes other than OK and
      // CANCELED.
      LockAppPlugin.setLocked( false );
      if ( resultCode == Activity.RESULT_OK )
      {
        // A successful unlock counts as fresh activity, so the next foreground check measures from
        // this moment.
        final long current = System.currentTimeMillis();
        this.editor = this.prefs.edit();
        this.editor.putLong( "mxp_lock_pausetime", current );
        this.editor.commit();
      }
      else if ( resultCode == Activity.RESULT_CANCELED )
      {
        // Lock screen was cancelled: finish the current activity
        activity.finish();
      }
    }
    
    return super.onActivityResult( activity, requestCode, resultCode, intent );
  }
}

/*
 * Base activity for setting a new passcode. A subclass builds its views in initViews, restricts
 * input with configureInput, checks entries with isValidPasscode and stores the chosen passcode
 * with savePasscode, which ends the activity with RESULT_OK. The passcode is stored encrypted
 * under "mxp_lock_passcode" with the same MSecurity setup that MLockScreen.verifyPasscode uses, so
 * both must read the same configuration properties. The "mxp_lock_type" preference decides whether
 * passcodes must be numeric (0) or non-numeric (1).
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.wellevel.mxp.module.security.MSecurity;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.ScreenCaptureUtil;

import java.util.regex.Pattern;


public abstract class MPasscodeScreen extends Activity {

  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  private String passcodeValue;
  private Configuration2 config = null;
  // accepts alphanumeric input only
  private InputFilter passcodeFilter = new InputFilter() {
    @Override
    public final CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
    {
      // Same rule as the lock screen's filter: the whole inserted text must be ASCII letters or
      // digits, or it is replaced with nothing; returning null keeps it.
      if ( !Pattern.compile( "[a-zA-Z0-9]+$" ).matcher( source ).matches() ) return "";
      return null;
    }
  };

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
      ScreenCaptureUtil.setScreenCapturable( this );
      super.onCreate( savedInstanceState );
      // config and prefs must be set before initViews, because subclasses call configureInput and
      // the passcode checks from there.
      this.config = ConfigurationProvider.getInstance( this );
      this.prefs = PreferenceManager.getDefaultSharedPreferences( this );
      this.initViews();
  }

  public abstract void initViews() ;

  /**
   * Lock type 0 gives a number keyboard and anything else a text keyboard; input is filtered and
   * masked.
   */
  public final EditText configureInput( EditText ed ) {
    if (this.getLockType() == 0)
    {
      ed.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
    else
    {
      ed.setInputType(InputType.TYPE_CLASS_TEXT);
    }
    ed.setFilters( new InputFilter[] { this.passcodeFilter } );
    ed.setTransformationMethod( new PasswordTransformationMethod() ); 
    return ed;
  }

  /**
   * Reads each security property from the "security" module of the configuration, encrypts the
   * passcode, commits it to preferences and then finishes with RESULT_OK. commit writes
   * synchronously, so the value is stored before the activity ends.
   */
  public final void savePasscode( String newPasscode )
  {
    this.editor = this.prefs.edit();
  	String algorithm = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.algorithm.name() );
  	String mode = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.mode.name() );
  	String hash = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.hash.name() );
  	String seedAlgorithm = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.randomSeedAlgorithm.name() );
  	String publickey = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.publickey.name() );
  	String buffer = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.buffer.name() );
  	String publickeyServer = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.publickeyServer.name() );
  	String symmetrickeyServer = this.config.getModuleProperty( MLockScreen.confKey.security.name(), MLockScreen.confKey.symmetrickeyServer.name() );
  	MSecurity mSec = new MSecurity( this, algorithm, mode, hash, seedAlgorithm, publickey, buffer, publickeyServer, symmetrickeyServer );
  	String encrypted =  "";
  	mSec.initLocalObject( "abcde" );
  	encrypted = mSec.encryptLocalData( newPasscode ).getStringData();
    this.editor.putString( "mxp_lock_passcode", encrypted );
    this.editor.commit();
    this.finishWithSuccess();
  }
  
  protected final int getLockType()
  {
    return this.prefs.getInt( "mxp_lock_type", 0 );
  }

  private int getTimeout()
  {
    return this.prefs.getInt( "mxp_lock_timeout", 0 );
  }

  private int getRetryCount()
  {
    return this.prefs.getInt( "mxp_lock_retry", 0 );
  }

  protected final int getPasscodeLength()
  {
    // Defaults to 4 when the preference is unset; PasscodeManager judges an entry once its length
    // reaches this value.
    return this.prefs.getInt( "mxp_lock_passcode_length", 4 );
  }

  public final boolean isValidPasscode( final String passcode )
  {
    boolean nummericPasscode = false;
    try
    {
      // parseInt decides what counts as numeric: "0042" is numeric and "12a4" is not. A digit
      // string beyond the int range, such as "9999999999", also throws and counts as non-numeric.
      Integer.parseInt( passcode );
      nummericPasscode = true;
    }
    catch ( final Exception e )
    {
      // A non-numeric entry is an expected case here; it is reported and logged, then treated as
      // non-numeric.
      MXPReportHandler.getInstance().reportThrowable( e );
      LogUtil.log( "MPasscodeScreen", e );
    }
  // Example: with lock type 0, "1234" is valid and "ab12" is not; with type 1 the reverse holds.
  // Any other lock type makes every passcode invalid.
  return( ( this.getLockType() == 0 && nummericPasscode ) || ( this.getLockType() == 1 && !nummericPasscode ) );
  }

  private void finishWithSuccess()
  {
    // RESULT_OK tells the caller that the passcode was saved.
    this.setResult( RESULT_OK );
    this.finish();
  }

  private void finishWithMessage( final String message )
  {
    if ( message == null ) this.finishWithSuccess();
    else
    {
      final Intent intent = new Intent();
      intent.putExtra( "resultMessage", message );
      this.setResult( RESULT_OK, intent );
      this.finish();
    }
  }
  private void cancelAndFinish()
  {
    this.setResult( RESULT_CANCELED );
    this.finish();
  }
  private void cancelWithMessage( final String message )
  {
    if ( message == null )
    {
      this.setResult( RESULT_CANCELED );
      this.finish();
    }
    else
    {
      final Intent intent = new Intent();
      intent.putExtra( "resultMessage", message );
      this.setResult( RESULT_CANCELED, intent );
      this.finish();
    }
  }

}

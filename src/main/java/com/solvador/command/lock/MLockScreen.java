/*
 * Base activity for a lock screen: subclasses build the UI in initViews and use the protected
 * helpers to restrict input, check an entered passcode and end with a result. A passcode is
 * checked by encrypting it with MSecurity, built from the "security" module properties of the
 * configuration, and comparing the result with the stored "mxp_lock_passcode" string that
 * MPasscodeScreen.savePasscode writes the same way. Ending with RESULT_OK or RESULT_CANCELED tells
 * LockAppPlugin to keep or finish the host activity. Back must be pressed twice within two seconds
 * to cancel, and reaching the retry limit shows a dialog that cancels.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import com.wellevel.mxp.module.security.MSecurity;
import com.solvador.configuration.Configuration2;
import com.solvador.configuration.ConfigurationProvider;
import com.solvador.util.ScreenCaptureUtil;
import com.solvador.util.StringResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;


public abstract class MLockScreen extends Activity
{

    /**
     * Key names passed through name() to the configuration lookup: security names the module, the
     * others name its properties.
     */
    enum confKey
    {
    	registServerUrl,
        loginServerUrl,
        security,
        algorithm,
        mode,
        hash,
        publickey,
        publickeyServer,
        symmetrickeyServer,
        randomSeedAlgorithm,
        buffer
    }

        /**
         * Set by the first back press and cleared by the handler message two seconds later.
         */
        private boolean backPressArmed = false;
        private int backButtonTextId;
        private Configuration2 config = null;
        private Handler handler;
    	private SharedPreferences prefs;

    /**
     * config and prefs are set before initViews runs, because a subclass's initViews may call
     * configureInput, which reads prefs.
     */
    public void onCreate( Bundle savedInstanceState )
    {
        ScreenCaptureUtil.setScreenCapturable( this );
		config = ConfigurationProvider.getInstance( this );
    	super.onCreate( savedInstanceState );
        this.prefs = PreferenceManager.getDefaultSharedPreferences( this );
        this.backButtonTextId = this.getResources().getIdentifier( "mxp_lock_backbutton", "string", this.getPackageName() );
        final MLockScreen screen = this;
        // Created during onCreate on the main thread, so its delayed message is handled there too.
        this.handler = new Handler()
        {
          @Override
          public final void handleMessage( final Message m )
          {
            switch( m.what )
            {
            case 0:
            	// back press window elapsed
            	screen.backPressArmed = false;
            	break;
            }
          }
        };
        this.initViews();
    }

   /**
    * Lock type 0 asks for a numeric keyboard and any other value for a text keyboard; either way
    * only alphanumeric characters pass and the text is masked.
    */
   protected final EditText configureInput( final EditText editText )
    {
    	if  (this.getLockType() == 0)
                editText.setInputType( InputType.TYPE_CLASS_NUMBER );
            else
            	editText.setInputType( InputType.TYPE_CLASS_TEXT );

            editText.setFilters( new InputFilter[] { this.passcodeFilter } );
            editText.setTransformationMethod( new PasswordTransformationMethod() ); 

            return editText;
    }

    /**
     * The stored value and this result both come from encryptLocalData with the same
     * configuration, so equal ciphertexts stand for equal passcodes. Changing any security
     * property makes passcodes stored earlier stop matching.
     */
    protected final boolean verifyPasscode( final String passcode )
    {
        	String algorithm = this.config.getModuleProperty( confKey.security.name(), confKey.algorithm.name() );
        	String mode = this.config.getModuleProperty( confKey.security.name(), confKey.mode.name() );
        	String hash = this.config.getModuleProperty( confKey.security.name(), confKey.hash.name() );
        	String seedAlgorithm = this.config.getModuleProperty( confKey.security.name(), confKey.randomSeedAlgorithm.name() );
        	String publickey = this.config.getModuleProperty( confKey.security.name(), confKey.publickey.name() );
        	String buffer = this.config.getModuleProperty( confKey.security.name(), confKey.buffer.name() );
        	String publickeyServer = this.config.getModuleProperty( confKey.security.name(), confKey.publickeyServer.name() );
        	String symmetrickeyServer = this.config.getModuleProperty( confKey.security.name(), confKey.symmetrickeyServer.name() );

        	MSecurity mSec = new MSecurity( this, algorithm, mode, hash, seedAlgorithm, publickey, buffer, publickeyServer, symmetrickeyServer );
        	mSec.initLocalObject("abcde");
        	String encrypted =  "";
        	encrypted = mSec.encryptLocalData( passcode ).getStringData();
        	return encrypted.equals( this.getStoredPasscode() );
    }

    // 최대 시도 횟수 계산
    protected final void handleRetryLimit( final int count )
     {
    	// A limit of 0 or less turns the check off. Example: with a limit of 5, a count of 5 shows
    	// the dialog and a count of 4 does not. The caller supplies the attempt count.
    	if (this.getRetryCount() > 0 && count >= this.getRetryCount())
        	this.failWithDialog();
     }
    
    private int getLockType() {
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
     	return this.prefs.getInt( "mxp_lock_passcode_length", 4 );
     }
     
     private String getStoredPasscode()
     {
     	return this.prefs.getString( "mxp_lock_passcode", "" );
     }
     
     /**
      * RESULT_OK makes LockAppPlugin record a new pause time and keep the host activity.
      */
     protected final void finishWithSuccess()
     {
             this.setResult( RESULT_OK );
             this.finish();
     }
     
    private void failWithDialog()
     {
     // The result is set before the dialog so that, when the dialog's button finishes the
     // activity, it returns RESULT_CANCELED and LockAppPlugin finishes the host activity.
     this.setResult( RESULT_CANCELED );
     this.showRetryExceededDialog();
     }
    private void cancelAndFinish(){
    	
        this.setResult( RESULT_CANCELED );
        this.finish();
    }
    
    public abstract void initViews() ;


    // accepts alphanumeric input only
    private InputFilter passcodeFilter = new InputFilter() {
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
			
				
				// matches() requires the whole inserted text to be one or more ASCII letters or
				// digits. Returning null keeps the typed text and returning "" drops it. Example:
				// "a" passes, "-" is dropped, and a pasted "ab-1" is dropped whole.
				Pattern pattern = Pattern.compile("[a-zA-Z0-9]+$");
				Matcher matcher = pattern.matcher(source);
				CharSequence r = null;
				if ( !matcher.matches()) r = "";
				return r;
			}
	};
	

	@Override
    public boolean  onKeyDown( final int keyCode, final KeyEvent event )
    {
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
       		 // The first press shows the hint toast, arms the flag and returns false without
       		 // passing the key on. A second press before the message clears the flag cancels the
       		 // screen.
       		 if( !this.backPressArmed )
                    {
                        Toast.makeText( this, this.getString( this.backButtonTextId ), Toast.LENGTH_SHORT ).show();
                        this.backPressArmed = true;
                        // The what value 0 matches the handler case that disarms the flag.
                        this.handler.sendEmptyMessageDelayed( 0, 2000 );
                        return false;
                    }
                    else
                    {
                        this.cancelAndFinish();
                    }
    	
            }

            return super.onKeyDown( keyCode, event );
    }

	/**
	 * Not cancellable, so the only way out is the button, which finishes with the result
	 * failWithDialog has already set. The texts are looked up by name through StringResolver.
	 */
	private void showRetryExceededDialog()
	{
		AlertDialog.Builder ad = new AlertDialog.Builder( this );
		ad.setCancelable( false );
		
		String ok = StringResolver.getInstance().lookupString("mxp_lock_err_alertBtn_ok");
		
		ad.setPositiveButton( ok, new DialogInterface.OnClickListener( )
		{
			public void onClick( DialogInterface dialog, int id )
	        {
				finish();
	        }
		});
		
		
		String title = StringResolver.getInstance().lookupString("mxp_lock_err_alertTitle");
		ad.setTitle( title );
		
		String msg = StringResolver.getInstance().lookupString("mxp_lock_err_alertMsg_retry_excceed");
		ad.setMessage( msg );
		
		ad.show();
	}
	

}

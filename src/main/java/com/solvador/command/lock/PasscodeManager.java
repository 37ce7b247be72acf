/*
 * Activity that sets a new passcode by asking for it twice. A TextWatcher on the input field acts
 * once the entry reaches the configured passcode length. It first checks the lock type rule, then
 * either keeps the entry as the first passcode and asks for confirmation, or compares the second
 * entry with the first and saves it on a match. awaitingConfirm is true while the first entry is
 * expected, and any invalid entry or mismatch clears the field and returns to that state. Views
 * and text ids are looked up by resource name at runtime.
 */
package com.solvador.command.lock;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;


public class PasscodeManager extends MPasscodeScreen {

  /**
   * True means the next full-length entry is the first one; false means it is the confirmation.
   */
  private boolean awaitingConfirm = true;
  private EditText passcodeInput;
  private TextWatcher textWatcher;
  /**
   * Holds the first entry until the confirmation arrives.
   */
  private String firstPasscode;
  private TextView titleView;
  private TextView messageView;
  private int titleTextId;
  private int enterNewTextId;
  private int confirmTextId;
  private int mismatchTextId;
  private int numericRequiredTextId;
  private int alphanumericRequiredTextId;
  
  public PasscodeManager() {
    final PasscodeManager manager = this;
    // Built in the constructor before the views exist. It refers to fields that initViews fills,
    // so it must only be attached after those are set, as initViews does.
    this.textWatcher = new TextWatcher() {
      @Override
      public final void afterTextChanged( final Editable editable ) {}

      @Override
      public final void beforeTextChanged( final CharSequence charSequence, final int start, final int before, final int count ) {}

      @Override
      public final void onTextChanged( final CharSequence charSequence, final int start, final int before, final int count ) {
        // Only an entry of exactly the configured length is judged; with a length of 4, "12" and
        // "123" are ignored. Clearing the field with setText("") calls back in with length 0,
        // which does not match a positive length.
        if( charSequence.length() == manager.getPasscodeLength() ) {
        	boolean r = manager.isValidPasscode( charSequence.toString() );
        	
            if( !r )
            {
                // An invalid entry discards a pending first passcode as well, so the user starts
                // over.
                manager.awaitingConfirm = true;
                manager.passcodeInput.setText("");

                if( manager.getLockType() == 0)
                {
                manager.messageView.setText(manager.numericRequiredTextId);
                }
                else
                {
                manager.messageView.setText(manager.alphanumericRequiredTextId);
                }

               
                return;
            }
        	
          // Example with numeric type and length 4: "1234" is stored and the confirm prompt is
          // shown. A second "1234" saves and finishes, while "1243" shows the mismatch text and
          // the next entry is taken as a new first passcode.
          if( manager.awaitingConfirm ) {
        
            manager.firstPasscode = charSequence.toString();
            manager.awaitingConfirm = false;
            manager.passcodeInput.setText( "" );
            manager.messageView.setText( manager.confirmTextId );
            
          }
          else {
        	  
            // Reset before comparing so that a mismatch starts over from the first entry.
            manager.awaitingConfirm = true;
            
            // compare the first entered passcode and the second entered passcode
            if( manager.firstPasscode.equals( charSequence.toString() ) ) {
              manager.savePasscode( charSequence.toString() );
            }
            else {
              manager.passcodeInput.setText( "" );
              manager.messageView.setText( manager.mismatchTextId );
            }
          } // awaitingConfirm
        } // valid length
      } // onTextChanged
    }; //textWatcher
  } // Constructor

  @Override
  public final void initViews() {
	  
	  
    // The layout must be set before findViewById, and the text ids resolved before the first
    // setText calls.
    this.setContentView( this.getResources().getIdentifier( "mxp_passcode", "layout", this.getPackageName() ) );
    
    this.titleTextId 				 = this.getResources().getIdentifier( "mxp_lock_passcode", "string", this.getPackageName() );
    this.enterNewTextId 			 = this.getResources().getIdentifier( "mxp_lock_enter_new_passcode", "string", this.getPackageName() );
    this.confirmTextId 				 = this.getResources().getIdentifier( "mxp_lock_confirm_passcode", "string", this.getPackageName() );
    this.mismatchTextId 			 = this.getResources().getIdentifier( "mxp_lock_mismatch", "string", this.getPackageName() );
    this.numericRequiredTextId = this.getResources().getIdentifier( "mxp_lock_require_numeric", "string", this.getPackageName() );
    this.alphanumericRequiredTextId = this.getResources().getIdentifier( "mxp_lock_require_alphanumeric", "string", this.getPackageName() );

    this.titleView 					 = (TextView) this.findViewById( this.getResources().getIdentifier("mxp_lock_title", "id", this.getPackageName() ) );
    this.messageView 				 = (TextView) this.findViewById( this.getResources().getIdentifier("mxp_lock_message", "id", this.getPackageName() ) );
   
    this.titleView.setText( this.titleTextId );
    this.messageView.setText( this.enterNewTextId );

    this.passcodeInput = (EditText) this.findViewById( this.getResources().getIdentifier( "lock_pwd","id", this.getPackageName() ) );
    // The watcher is attached before configureInput sets the filters and input type; the filters
    // apply to later typing.
    this.passcodeInput.addTextChangedListener( this.textWatcher );
    this.configureInput( this.passcodeInput );

  }
  
  private void reinitViews()
  {
      this.titleTextId 				 = this.getResources().getIdentifier( "mxp_lock_passcode", "string", this.getPackageName() );
      this.enterNewTextId 			 = this.getResources().getIdentifier( "mxp_lock_enter_new_passcode", "string", this.getPackageName() );
      this.confirmTextId 				 = this.getResources().getIdentifier( "mxp_lock_confirm_passcode", "string", this.getPackageName() );
      this.mismatchTextId 			 = this.getResources().getIdentifier( "mxp_lock_mismatch", "string", this.getPackageName() );
      this.numericRequiredTextId = this.getResources().getIdentifier( "mxp_lock_require_numeric", "string", this.getPackageName() );
      this.alphanumericRequiredTextId = this.getResources().getIdentifier( "mxp_lock_require_alphanumeric", "string", this.getPackageName() );

      this.titleView 					 = (TextView) this.findViewById( this.getResources().getIdentifier("mxp_lock_title", "id", this.getPackageName() ) );
      this.messageView 				 = (TextView) this.findViewById( this.getResources().getIdentifier("mxp_lock_message", "id", this.getPackageName() ) );
     
      this.titleView.setText( this.titleTextId );
      this.messageView.setText( this.enterNewTextId );

      this.passcodeInput = (EditText) this.findViewById( this.getResources().getIdentifier( "lock_pwd","id", this.getPackageName() ) );
      this.passcodeInput.addTextChangedListener( this.textWatcher );
      this.configureInput( this.passcodeInput );
  }
}

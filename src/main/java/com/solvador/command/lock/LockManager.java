/*
 * Runs a passcode entry screen on top of MLockScreen: initViews loads the layout, strings and
 * views by resource name and watches the input field. Once the typed text reaches the length
 * returned by getPasscodeLength, the watcher checks it with verifyPasscode. On a match it closes
 * with RESULT_OK; otherwise it shows the incorrect message, clears the field and passes the
 * running attempt count to handleRetryLimit.
 */
package com.solvador.command.lock;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

public class LockManager extends MLockScreen {
	private int passcodeTitleId;
	private int enterPasscodeId;
	private int incorrectId;
	
	/**
	 * Counts completed entries on this screen and is never reset here, so handleRetryLimit always
	 * receives the total since the screen opened.
	 */
	private int attempts = 0;
	private EditText passcodeInput;

	private String pendingPasscode;
	private TextView titleView;
	private TextView messageView;
	
	@Override
	public final void initViews() {
		// Resources are looked up by name at run time, so these names must exist in the app's
		// package; getIdentifier returns 0 for a missing one.
		setContentView(getResources().getIdentifier("mxp_passcode", "layout", getPackageName()));

		passcodeTitleId = getResources().getIdentifier("mxp_lock_passcode", "string", getPackageName());
		enterPasscodeId = getResources().getIdentifier("mxp_lock_enter_passcode", "string", getPackageName());
		incorrectId = getResources().getIdentifier("mxp_lock_incorrect", "string", getPackageName());
		titleView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_title", "id", getPackageName()));
		messageView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_message", "id", getPackageName()));

		titleView.setText(passcodeTitleId);
		messageView.setText(enterPasscodeId);

		passcodeInput = (EditText) findViewById(getResources().getIdentifier("lock_pwd", "id", getPackageName()));
		passcodeInput.addTextChangedListener(textWatcher);

		configureInput(passcodeInput);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Using >= means that pasted text longer than the passcode length is still checked
				// rather than ignored.
				if (s.length() >= getPasscodeLength()) {
					attempts++;

					if (verifyPasscode(s.toString())) {
						setResult(Activity.RESULT_OK);
						finish();
					} else {
						messageView.setText(incorrectId);
						// Clearing fires onTextChanged again with empty text, which is below the
						// threshold, so the reset is not counted as an attempt.
						passcodeInput.setText("");
						handleRetryLimit(attempts);
					}
				}	
			} catch (Exception e) {
				// A failure during the check is reported and logged, not rethrown, so the screen
				// stays open.
				MXPReportHandler.getInstance().reportThrowable(e);
				LogUtil.log("LockManager", e);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void getTimeout() {
		passcodeTitleId = getResources().getIdentifier("mxp_lock_passcode", "string", getPackageName());
		enterPasscodeId = getResources().getIdentifier("mxp_lock_enter_passcode", "string", getPackageName());
		incorrectId = getResources().getIdentifier("mxp_lock_incorrect", "string", getPackageName());
		titleView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_title", "id", getPackageName()));
		messageView = (TextView) findViewById(getResources().getIdentifier("mxp_lock_message", "id", getPackageName()));

		titleView.setText(passcodeTitleId);
		messageView.setText(enterPasscodeId);

		passcodeInput = (EditText) findViewById(getResources().getIdentifier("lock_pwd", "id", getPackageName()));
		passcodeInput.addTextChangedListener(textWatcher);

		configureInput(passcodeInput);
	}
}

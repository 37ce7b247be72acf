/*
 * Exposes NFC tag reading to Cordova JavaScript through execute, which matches action names
 * case-insensitively. Every action except showSettings first requires an enabled adapter. A read
 * stores its properties and callback, turns on foreground dispatch on the UI thread, and leaves
 * the callback open so that each later tag can be sent to it. Tags arrive through onNewIntent,
 * which stores the intent on the activity. processIntent then parses that intent on the thread
 * pool and clears it. A stop call or a multitasking pause turns dispatch off, and a resume turns
 * it back on while the dispatching flag is still set.
 */
package com.solvador.command.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.solvador.command.nfc.model.NFCProperties;
import com.solvador.log.LogUtil;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bnfc extends CordovaPlugin {

	private static final String ACTION_ENABLED = "enabled";
	private static final String ACTION_SHOW_SETTINGS = "showSettings";
	private static final String ACTION_READ = "read";
	private static final String ACTION_STOP = "stop";

	/**
	 * Payload sent back to a successful "enabled" call, which is reached only after the adapter
	 * check passes.
	 */
	private static final String NFC_OK = "NFC_OK";

	/**
	 * Callback from the latest read; each asynchronous tag result and error goes here, and a new
	 * read replaces it.
	 */
	private CallbackContext callbackContext;

	private String savedAction;

	/**
	 * Built on first use and reused afterwards, so every enable of dispatch shares one
	 * PendingIntent.
	 */
	private PendingIntent pendingIntent = null;
	/**
	 * Built from the first element of read's data and passed into the tag-to-JSON conversion.
	 */
	private NFCProperties properties = null;

	/**
	 * Set by read and cleared by stop; onResume uses it to decide whether to re-enable dispatch.
	 */
	private boolean dispatching = false;

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		LogUtil.log("Bnfc", "execute call, action : " + action + ", data : " + data.toString());
		// Handled before the enabled check, so the settings screen can still be opened while NFC
		// is off.
		if(action.equalsIgnoreCase(ACTION_SHOW_SETTINGS)) {
			Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
			getActivity().startActivity(intent);
			callbackContext.success();
			return true;
		}
		// NFCブリッジのexecuteはどのアクションでも実行前にNFCの有効がチェックされる
		boolean isEnable = isNfcEnabled();
		if(!isEnable) {
			// For example, a device with no adapter gets {"code":1,"message":"NFC not support"}.
			callbackContext.error(errorToJson(getNfcError()));
			return true;
		}

		this.createPendingIntent();
		if(action.equalsIgnoreCase(ACTION_READ)) {
			// A missing first element throws JSONException, which execute passes back to Cordova.
			JSONObject obj = data.getJSONObject(0);
			properties = new NFCProperties(obj);
			
			this.createPendingIntent();
			this.getActivity().runOnUiThread(new DispatchEnabler(this));
			this.dispatching = true;
			
			Intent i = this.getActivity().getIntent();
			int intentFlag = i.getFlags();
			
			boolean isLaunchingForNFC = false;
			// A relaunch from history carries a stale intent, so it is replaced with an empty one
			// and not parsed; an empty intent has a null action, which processIntent ignores.
			if((intentFlag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
				this.setIntent2(new Intent());
				isLaunchingForNFC = true;
			}
			this.callbackContext = callbackContext;
			if(!isLaunchingForNFC) {
				// Otherwise the intent that started the activity may itself be a tag discovery, so
				// it is parsed right away.
				this.processIntent(properties);
			}
			// NO_RESULT with keepCallback leaves the JavaScript callback pending, so that later
			// results can still reach it.
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT, "");
			pr.setKeepCallback(true);
			callbackContext.sendPluginResult(pr);

		}else if(action.equalsIgnoreCase(ACTION_ENABLED)) {
			callbackContext.success(NFC_OK);
			
		}else if (action.equalsIgnoreCase(ACTION_STOP)) {
			// The flag is cleared first so that a later onResume does not turn dispatch back on.
			this.dispatching = false;
			this.stopDispatch();
			callbackContext.success();
			
		}else {
			// Returning false tells Cordova that the action is unknown.
			return	false;
		}
		return true;
	}

	/**
	 * A JSONException is only logged, and the object built up to that point is still returned.
	 */
	private static JSONObject errorToJson(NfcError error) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("code", error.getCode());
			obj.put("message", error.getMessage());
		}catch(JSONException ex) {
			LogUtil.log("Bnfc", ex);
		}
		return obj;
	}

	private boolean isNfcEnabled() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getActivity());
		
		if(adapter==null) {
			return false;

		}else if(!adapter.isEnabled()) {
			return false;

		}else {
			return true;
		}
	}

	/**
	 * Repeats the checks of isNfcEnabled in the same order; UNKNOWN is returned when both of them
	 * pass.
	 */
	private NfcError getNfcError(){
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.getActivity());
		if(adapter==null) {
			return NfcError.NOT_SUPPORT;
		}
		if(!adapter.isEnabled()) {
			return NfcError.DISABLE;
		}
		return NfcError.UNKNOWN;
	}

	private void listen(CallbackContext callbackContext) {
		this.enableDispatch();

		if(!hasNfcLaunchFlag()) {
			this.processIntent(properties);
		}

		this.callbackContext = callbackContext;
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT, "");
		pr.setKeepCallback(true);
		callbackContext.sendPluginResult(pr);
	}

	private void openNfcSettings(CallbackContext callbackContext) {
		Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
		getActivity().startActivity(intent);
		callbackContext.success();
	}

	private void createPendingIntent() {
		if(this.pendingIntent == null) {
			Activity activity = this.getActivity();
			Intent intent = new Intent(activity, activity.getClass());
			// SINGLE_TOP with CLEAR_TOP delivers a tag to the running activity through onNewIntent
			// instead of starting a new instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			int flags = 0;
			// Android 12以降からPendingIntentに可変フラグを設定する必要性があるとのことなので、フラグがある場合のみ追加する
			flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
			this.pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
		}
	}

	private void enableDispatch() {
		this.createPendingIntent();
		this.getActivity().runOnUiThread(new DispatchEnabler(this));
	}

	/**
	 * Runs on the UI thread; an IllegalStateException goes to the current read callback as
	 * ILLEGALSTATE, code 7.
	 */
	private void stopDispatch() {
		final Bnfc bnfc = this;

		this.getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				NfcAdapter adapter = NfcAdapter.getDefaultAdapter(bnfc.getActivity());
				if(adapter != null) {
					try {
						adapter.disableForegroundDispatch(bnfc.getActivity());
					} catch(IllegalStateException ex) {
						LogUtil.log("Bnfc", ex);
						bnfc.callbackContext.error(Bnfc.errorToJson(NfcError.ILLEGALSTATE));
					}
				}
			}
		});
	}

	/**
	 * Package-private so that DispatchEnabler can hand this intent to the adapter.
	 */
	final PendingIntent getPendingIntent() {
		return this.pendingIntent;
	}

	/**
	 * Runs on the Cordova thread pool so that tag work stays off the UI thread; the intent is read
	 * when the task runs, not when it is scheduled.
	 */
	private void processIntent(final NFCProperties properties) {
		final Bnfc bnfc = this;

		cordova.getThreadPool().execute(new Runnable() {
			@Override public void run() {
				Intent intent = bnfc.getIntent2();

				String action = intent.getAction();
				if(action == null) {
					return;
				}

				Tag tag;
				Parcelable[] rawMsgs;
				try {
					tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
					rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				} catch(ArrayIndexOutOfBoundsException ex) {
					LogUtil.log("MXP", "NFC UNKNOWN ERROR");
					bnfc.callbackContext.error(Bnfc.errorToJson(NfcError.UNKNOWN));
					return;
				}

				if(action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
					if(tag == null) {
						bnfc.callbackContext.error(Bnfc.errorToJson(NfcError.MESSAGENOTFOUND));
						return;
					}

					Ndef ndef = Ndef.get(tag);
					bnfc.sendNdefResult(ndef, rawMsgs);
				}
				
				else if(action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
					String[] techList = tag.getTechList();

					// Each listed tech is handled in turn, so a tag that lists both NdefFormatable
					// and Ndef produces two results.
					for(String tech : techList) {
						if(tech.equals(NdefFormatable.class.getName())) {
							bnfc.reportTag(tag);

						}else if(tech.equals(Ndef.class.getName())) {
							Ndef ndef = Ndef.get(tag);
							bnfc.sendNdefResult(ndef, rawMsgs);
						}
					}
				}

				// This is a separate if, not else-if, and reads the tag with the properties
				// captured when the task was scheduled.
				if(action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
					bnfc.readTag(tag, properties);
				}

				// Clearing the intent keeps the same tag from being reported again when
				// processIntent next runs without a new intent.
				bnfc.setIntent2(new Intent());

				if(action.equals(Intent.ACTION_MAIN)) {
				}
			}
		});
	}

	/**
	 * Starts from the Ndef JSON; when there is no Ndef but raw messages exist, the first message
	 * is added and the type is set to "NDEF Push Protocol".
	 */
	private void sendNdefResult(Ndef ndef, Parcelable[] rawMsgs) {
		try {
			JSONObject json = Util.ndefToJson(ndef);
			if (ndef == null && rawMsgs != null) {
				if (rawMsgs.length > 0) {
					json.put("ndefMessage", Util.messageToJson((NdefMessage)rawMsgs[0]));
					json.put("type", "NDEF Push Protocol");
				}
				if (rawMsgs.length > 1) {
					callbackContext.error(Bnfc.errorToJson(NfcError.MESSAGENOTFOUND));
				}
			}
			sendTagResult(json);
		}catch(JSONException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.JSONERROR));
		}
	}

	/**
	 * Sends a tag result and keeps the read's callback open, so each later scan reaches it too.
	 */
	private void sendTagResult(JSONObject json) {
		// keepCallback lets this same callback receive results from later scans.
		PluginResult result = new PluginResult(PluginResult.Status.OK, json);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	/**
	 * Converts the tag with the stored properties; a null tag, NFCVException or index error gives
	 * READERROR (8), JSONException gives JSONERROR (4), and IOException gives IOERROR (5).
	 */
	private void reportTag(Tag tag) {
		try {
			if(tag!=null) {
				JSONObject json = Util.tagToJson(tag, properties);
				if(json.length()==0) {
					callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
				}
				sendTagResult(json);
			}else {
				callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
			}

		}catch(JSONException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.JSONERROR));

		}catch(IOException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.IOERROR));
			
		}catch(NFCVException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));

		}catch(ArrayIndexOutOfBoundsException ex) {
			LogUtil.log("Bnfc",ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
		}
	}

	/**
	 * Same conversion and error mapping as reportTag, but it uses the properties passed in instead
	 * of the field.
	 */
	private void readTag(Tag tag, NFCProperties properties) {
		try {
			if(tag!=null) {
				JSONObject json = Util.tagToJson(tag, properties);
				if(json.length()==0) {
					callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
				}
				sendTagResult(json);
				
			}else {
				callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
			}

		}catch(JSONException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.JSONERROR));

		}catch(IOException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.IOERROR));
			
		}catch(NFCVException ex) {
			LogUtil.log("Bnfc", ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));

		}catch(ArrayIndexOutOfBoundsException ex) {
			LogUtil.log("Bnfc",ex);
			callbackContext.error(Bnfc.errorToJson(NfcError.READERROR));
		}
	}

	/**
	 * Builds the same JSON as sendNdefResult, but returns it instead of sending it.
	 */
	private JSONObject buildNdefJson(Ndef ndef, Parcelable[] rawMsgs) throws JSONException {
		JSONObject json = Util.ndefToJson(ndef);

		if(ndef == null && rawMsgs != null) {
			if(rawMsgs.length > 0) {
				NdefMessage ndefMessage = (NdefMessage)rawMsgs[0];
				json.put("ndefMessage", Util.messageToJson(ndefMessage));
				json.put("type", "NDEF Push Protocol");
			}

			if(rawMsgs.length > 1) {
				callbackContext.error(Bnfc.errorToJson(NfcError.MESSAGENOTFOUND));
			}
		}

		return json;
	}


	/**
	 * Makes the same history-launch check as the read branch of execute, and also clears the
	 * activity's intent when the flag is set.
	 */
	private boolean hasNfcLaunchFlag() {
		Intent i = this.getActivity().getIntent();
		int intentFlag = i.getFlags();
		boolean isLaunchingForNFC = false;
		if((intentFlag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
			this.setIntent2(new Intent());
			isLaunchingForNFC = true;
		}
		return isLaunchingForNFC;
	}

	final Activity getActivity() {
		return this.cordova.getActivity();
	}

	/**
	 * The activity's intent is the shared slot between onNewIntent, which fills it, and
	 * processIntent, which reads and clears it.
	 */
	private Intent getIntent2() {
		return this.getActivity().getIntent();
	}

	private void setIntent2(Intent i) {
		this.getActivity().setIntent(i);
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Dispatch is stopped only when multitasking is true; onResume turns it back on if a read
		// is still active.
		if(multitasking) {
			this.stopDispatch();
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		if(multitasking && this.dispatching) {
			this.enableDispatch();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored on the activity before parsing, because processIntent reads it from there on
		// another thread.
		this.setIntent2(intent);
		this.processIntent(properties);
	}
}

/*
 * Turns on NFC foreground dispatch for the plugin's activity on the UI thread, using the plugin's
 * shared PendingIntent, and skips the step when there is no adapter or the activity is finishing.
 */
package com.solvador.command.nfc;

import android.nfc.NfcAdapter;

final class DispatchEnabler implements Runnable {
	private Bnfc plugin;

	DispatchEnabler(Bnfc plugin) {
		this.plugin = plugin;
	}

	@Override public final void run() {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(plugin.getActivity());
		if(adapter != null && !plugin.getActivity().isFinishing()) {
			// Null filters and tech lists route every discovered tag to this activity.
			adapter.enableForegroundDispatch(plugin.getActivity(), plugin.getPendingIntent(), null, null);
		}
	}
}

/*
 * Bound service that gives the system the binder of an MXPCustomAuthenticator created in onCreate;
 * MAppComm looks this service up to decide whether account storage can be used.
 */
package com.solvador.command.appcomm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MXPAuthenticationService extends Service {

	private MXPCustomAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent arg0) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		authenticator = new MXPCustomAuthenticator(this);
	}

	@Override
	public void onDestroy() {

	}
}

/*
 * Account authenticator for the app's account type that returns fixed or empty results to the
 * framework's callbacks. Accounts themselves are created by MAppComm through addAccountExplicitly
 * rather than through this class.
 */
package com.solvador.command.appcomm;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

public class MXPCustomAuthenticator extends AbstractAccountAuthenticator {

	public MXPCustomAuthenticator(Context context) {
		super(context);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse arg0, String arg1, String arg2, String[] arg3, Bundle arg4) {
		// The bundle holds only a message under KEY_ACCOUNT_NAME, with no account type or intent.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, "This account can not added");
		return result;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse arg0, Account arg1, Bundle arg2) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse arg0, String arg1) {
		// Throws for any caller.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		// Returns the account's name and type but no KEY_AUTHTOKEN entry.
		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String arg0) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse arg0, Account arg1, String[] arg2) {
		final Bundle result = new Bundle();
		// Reports false for any requested feature list.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse arg0, Account arg1, String arg2, Bundle arg3) {
		return null;
	}
}

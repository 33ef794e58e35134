package com.obmenia.lenzofleet.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * Screen started for the account manager: the result set through setAccountAuthenticatorResult
 * goes back to the caller when the screen finishes (no result means canceled).
 */
public class AccountAuthenticatorActivity extends DialogFragmentActivity {

	private AccountAuthenticatorResponse response;
	private Bundle result;

	public final void setAccountAuthenticatorResult(Bundle result) {
		this.result = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null)
			response.onRequestContinued();
	}

	@Override
	public void finish() {
		if (response != null) {
			if (result != null)
				response.onResult(result);
			else
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			response = null;
		}
		super.finish();
	}
}

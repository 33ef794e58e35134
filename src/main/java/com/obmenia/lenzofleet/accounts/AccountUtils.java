package com.obmenia.lenzofleet.accounts;

import static com.obmenia.lenzofleet.accounts.AccountConstants.ACCOUNT_TYPE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;

/**
 * Helpers for the app's account in the account manager and for checks on credentials.
 */
public class AccountUtils {

	private static final String TAG = "AccountUtils";

	/**
	 * @return true when the text is an email address
	 */
	public static boolean validateEmail(final String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the exception, or one of its causes, is the IOException HttpURLConnection throws
	 * for a 401 reply.
	 */
	public static boolean isUnauthorized(final Exception e) {
		Throwable cause = e;
		while (cause != null) {
			if (cause instanceof IOException) {
				String message = cause.getMessage();
				if (message != null && (message.contains("authentication challenge") || message.contains("response code: 401")))
					return true;
			}
			cause = cause.getCause();
		}
		return false;
	}

	/**
	 * Get the app's account; null when none has been added yet.
	 *
	 * @param manager
	 * @param activity
	 * @return account or null
	 */
	public static Account getAccount(final AccountManager manager, final Activity activity) {
		Account[] accounts = manager.getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * Ask the account manager to renew the account's credentials, with the activity for any
	 * prompt. Blocks, so call it off the main thread.
	 *
	 * @return true when the credentials were renewed
	 */
	public static boolean updateAccount(final Account account, final Activity activity) {
		if (account == null)
			return false;
		try {
			AccountManager.get(activity).updateCredentials(account, ACCOUNT_TYPE, null, activity, null, null)
					.getResult();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Updating account credentials failed", e);
			return false;
		}
	}
}

package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Obmenia account backed by the account manager
 */
public class ObmeniaAccount {

    private static final String TAG = "ObmeniaAccount";

    private final Account account;

    private final AccountManager manager;

    public ObmeniaAccount(final Account account, final AccountManager manager) {
        this.account = account;
        this.manager = manager;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return account.name;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return manager.getPassword(account);
    }

    /**
     * @return session token
     */
    public String getSessionToken() {
        // The session token is stored as account user data under the KEY_AUTHTOKEN key, apart from
        // the token returned by getAuthToken.
        return manager.getUserData(account, AccountManager.KEY_AUTHTOKEN);
    }

    public void setSessionToken(String sessionToken) {
        manager.setUserData(account, AccountManager.KEY_AUTHTOKEN, sessionToken);
    }

    /**
     * @return session timeout
     */
    public long getSessionTimeout() {
        // Account user data holds only strings, so the timeout is stored as decimal text; unset or
        // empty reads back as 0.
        String value = manager.getUserData(account, "sessionTimeout");
        long sessionTimeout = 0;
        if (!TextUtils.isEmpty(value))
        	sessionTimeout = Long.valueOf(value);
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        manager.setUserData(account, "sessionTimeout", String.valueOf(sessionTimeout));
    }

    /**
     * Get auth token for the account from the account manager
     *
     * This will attempt to get the auth token with no interaction with the user
     *
     * @return auth token or null if not available
     */
    public String getAuthToken() {
        String token = null;
        // notifyAuthFailure is false, so no prompt is posted if a token is not available.
        // getResult() blocks, so this must not run on the main thread.
        AccountManagerFuture<Bundle> future = manager.getAuthToken(account,
        		"com.obmenia.lenzofleet", false, null, null);
        try {
            Bundle bundle = future.getResult();
            if (bundle != null)
                token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (AccountsException e) {
            Log.e(TAG, "Auth token lookup failed", e);
        } catch (IOException e) {
            Log.e(TAG, "Auth token lookup failed", e);
        }
        return token;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + account.name + "]";
    }
}

/*
 * Extends the shared HTTP client so each outgoing request is authenticated from the account the
 * injected provider returns. It prefers the account's session token and falls back to username and
 * password.
 */
package com.obmenia.lenzofleet.accounts;

import android.text.TextUtils;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Provider;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.service.UdidProvider;

public class AccountClient extends DefaultClient {

    private static final String TAG = "AccountObmeniaClient";

    /**
     * Queried on every call rather than cached, so each call reads the account afresh.
     */
    private final Provider<ObmeniaAccount> accountProvider;

    public AccountClient(Provider<ObmeniaAccount> accountProvider, UdidProvider udidProvider) {
        super(udidProvider);
        this.accountProvider = accountProvider;
    }

    public void updateSessionToken() {
        ObmeniaAccount account = accountProvider.get();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Authenticating using " + account);
        }
        final String sessionToken = account.getSessionToken();
        // TextUtils.isEmpty treats null and "" alike, so an account with no token goes to the
        // credentials branch.
        if (!TextUtils.isEmpty(sessionToken)) {
            setSessionToken(sessionToken);
        } else {
            setCredentials(account.getUsername(), account.getPassword());
        }
    }

    @Override
    public HttpRequest configureRequest(HttpRequest request) {
        ObmeniaAccount account = accountProvider.get();
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Authenticating using " + account);
        }
        final String sessionToken = account.getSessionToken();
        if (!TextUtils.isEmpty(sessionToken)) {
            setSessionToken(sessionToken);
        } else {
            setCredentials(account.getUsername(), account.getPassword());
        }
        // Authentication is set before the base configuration runs, so that configuration runs
        // with the choice made here.
        return super.configureRequest(request);
    }

}

/*
 * Lets the system account manager add this app's account, renew its credentials and fetch its
 * session token. The service hands out one lazily built authenticator binder for the authenticator
 * intent action. Adding and updating both build a login intent for the account manager to launch.
 * getAuthToken answers straight from the account's user data when a token is there, and otherwise
 * falls back to the same login intent. The remaining requests are not supported.
 */
package com.obmenia.lenzofleet.accounts;

import static com.obmenia.lenzofleet.accounts.AccountConstants.ACCOUNT_TYPE;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator for the app's account type: adding an account or renewing its credentials opens
 * the login screen, which stores the account itself.
 */
public class AccountAuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with any other action get no binder, so only the account manager's authenticator
        // bind reaches the authenticator.
        if (!AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()))
            return null;
        // Built on the first bind and reused afterwards, so every later bind returns the same
        // binder.
        if (authenticator == null)
            authenticator = new Authenticator(this);
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Returns a bundle whose KEY_INTENT entry makes the account manager start LoginActivity;
         * the response travels inside the intent so the activity can deliver its result to the
         * waiting caller.
         */
        private Bundle login(AccountAuthenticatorResponse response, Account account, String authTokenType) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra(LoginActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
            // Only a known account prefills the user name; addAccount passes null, so the form
            // starts empty.
            if (account != null)
                intent.putExtra(LoginActivity.PARAM_USERNAME, account.name);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return login(response, null, authTokenType);
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return login(response, account, authTokenType);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // The session token LoginActivity stored with the account, else the login screen.
            String token = AccountManager.get(context).getUserData(account, AccountManager.KEY_AUTHTOKEN);
            if (token == null)
                return login(response, account, authTokenType);
            // The type written is always ACCOUNT_TYPE, not the passed account's own type.
            Bundle bundle = new Bundle();
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            return bundle;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        /**
         * Returning null leaves every token type without a label.
         */
        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}

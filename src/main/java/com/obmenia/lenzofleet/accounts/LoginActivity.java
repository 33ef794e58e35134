/*
 * Shows the sign-in screen and checks the typed email and password against the server, then stores
 * the session in Android's AccountManager. A login starts from the button, which calls
 * handleLogin. That runs a background task that authorizes, fills sessionId and csrftoken, adds or
 * updates the account, saves the remember-me choice and the user profile, and returns whether
 * sign-in worked. onSuccess or onException then hands that outcome to onAuthenticationResult,
 * which opens the project list or returns a credential-confirmation result to the caller. onCreate
 * also prefills saved credentials, checks GCM registration and wires a hidden developer host
 * picker.
 */
package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.wishlist.ViewFinder;
import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.core.service.UserService;
import com.obmenia.lenzofleet.ui.AccountAuthenticatorActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;
import com.obmenia.lenzofleet.ui.project.ProjectListActivity;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

/**
 * Activity to authenticate the user against the API
 */
public class LoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/plus.login";
    private static final String TAG = "LoginActivity";
    private static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
    /**
     * Handed to DefaultClient for each login request.
     */
    @Inject
    private UdidProvider udidProvider;
    /**
     * Taken in onCreate; used to add the account, update its password and list Google accounts for
     * autocomplete.
     */
    private AccountManager accountManager;
    private RoboAsyncTask<Boolean> authenticationTask;
    /**
     * Filled from the launching intent, then overwritten with the typed login by the auth task; it
     * becomes the Account name.
     */
    private String username;
    private String authTokenType;
    private AutoCompleteTextView loginText;
    private EditText passwordText;
    /**
     * Set from the "sessionid" field of a successful authorize response; it is stored as the auth
     * token by addAccountExplicitly and finishConfirmCredentials, so it must be set before either
     * runs.
     */
    private String sessionId;
    /**
     * Set from the "csrftoken" field of the same response; it is saved to preferences only when a
     * new account is added.
     */
    private String csrftoken;
    private String password;
    private CheckBox cb_remember_pass;

    // developer host selection
    private Spinner host;
    private LinearLayout hostLayout;
    private Button updateHost;

    private RoboAsyncTask<Void> settingsTask;
    private AuthType authType = AuthType.EMAIL;
    /**
     * True only when the launching intent asks to confirm credentials; onAuthenticationResult then
     * returns a result instead of opening the project list.
     */
    private Boolean confirmCredentials = false;
    /**
     * True when the intent carries no username, meaning a new account is added rather than an
     * existing one's password updated; it also picks which invalid-login message is shown.
     */
    protected boolean requestNewAccount = false;
    /**
     * Created on the first login attempt and reused on later ones.
     */
    private AlertDialog loadingDialog;


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.login);

        accountManager = AccountManager.get(this);

        ViewFinder finder = new ViewFinder(this);
        loginText = finder.find(R.id.et_login);
        passwordText = finder.find(R.id.et_password);
        cb_remember_pass = finder.find(R.id.cb_remember_pass);
        TextView recoverText = finder.find(R.id.tv_forgotP);
        TextView jobAppText = finder.find(R.id.tv_job_app);
        finder.find(R.id.ll_rememberPass).setOnClickListener(this);

        if (PreferenceUtils.isRememberPassword()) {
            cb_remember_pass.setChecked(true);
            loginText.setText(PreferenceUtils.getSavedLoginPass().split(",")[0]);
            passwordText.setText(PreferenceUtils.getSavedLoginPass().split(",", 2)[1]);
        }

        host = finder.find(R.id.host);
        hostLayout = finder.find(R.id.hostLayout);
        updateHost = finder.find(R.id.updateHost);
        updateHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the chosen server and clears both fields, so the developer trigger text is
                // not left behind and the picker closes.
                PreferenceUtils.saveBaseUrl(host.getSelectedItem().toString());
                loginText.setText(null);
                passwordText.setText(null);
                hostLayout.setVisibility(View.GONE);
            }
        });
        Button btLogin = finder.find(R.id.btLogin);
        btLogin.setOnClickListener(this);

        Intent intent = getIntent();
        username = intent.getStringExtra(PARAM_USERNAME);
        authTokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
        // A null extra means a new account. An empty string still counts as an existing account,
        // but the field stays editable because of the isEmpty check below.
        requestNewAccount = username == null;
        confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);
        // A known account keeps its login fixed so only the password can change.
        if (!TextUtils.isEmpty(username)) {
            loginText.setText(username);
            loginText.setEnabled(false);
            loginText.setFocusable(false);
        }

        registerToGCM();

        // A single watcher serves both fields, so editing either one re-runs the developer-host
        // check.
        TextWatcher watcher = new TextWatcherAdapter() {
            public void afterTextChanged(final Editable editable) {
                updateEnablement();
            }
        };

        loginText.addTextChangedListener(watcher);
        passwordText.addTextChangedListener(watcher);

        passwordText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(final View view, final int keyCode, final KeyEvent event) {
                // Enter on key-down is consumed only when the form is valid; it sets the auth type
                // and does not start a login, which only the button does.
                if (event != null && KeyEvent.ACTION_DOWN == event.getAction())
                    if (KeyEvent.KEYCODE_ENTER == keyCode && loginEnabled()) {
                        authType = AuthType.EMAIL;
                        return true;
                    }
                return false;
            }
        });

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // The Done action hides the keyboard and moves focus to the remember checkbox,
                // leaving the login button as the next step.
                if (EditorInfo.IME_ACTION_DONE == actionId && loginEnabled()) {
                    authType = AuthType.EMAIL;
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    cb_remember_pass.requestFocus();

                    return true;
                }
                return false;
            }
        });

        // Offers the names of the device's Google accounts as login suggestions.
        loginText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, getEmailAddresses()));

        recoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        jobAppText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        ApiUtils.hideKeyboard(loginText);
    }

    /**
     * Valid means a non-empty login that AccountUtils accepts as an email, plus a non-empty
     * password.
     */
    private boolean loginEnabled() {
        return !TextUtils.isEmpty(loginText.getText())
                && AccountUtils.validateEmail(loginText.getText().toString())
                && !TextUtils.isEmpty(passwordText.getText());
    }

    private void updateEnablement() {
        // The exact pair "devhostuser" and "dev" reveals the host picker. The picker is
        // preselected at the position of the current base URL in the hosts array.
        if ("devhostuser".equals(loginText.getText().toString()) && "dev".equals(passwordText.getText().toString())) {
            hostLayout.setVisibility(View.VISIBLE);
            host.setSelection(Arrays.asList(getResources().getStringArray(R.array.hosts)).indexOf(PreferenceUtils.getBaseUrl()));
        } else {
            hostLayout.setVisibility(View.GONE);
        }
    }

    private void setSettings() {
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to
     * the server for authentication.
     *
     * @param view The Submit button for which this method is invoked
     */
    public void handleLogin(View view) {
        // Only emptiness is checked here, not the email format that loginEnabled applies.
        if (TextUtils.isEmpty(loginText.getText().toString())
                || TextUtils.isEmpty(passwordText.getText().toString())
                ) return;

        if (loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(LoginActivity.this, R.string.login_activity_authenticating);
            // Cancelling the dialog cancels the running task, using the latest task held in
            // authenticationTask.
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (authenticationTask != null) {
                        authenticationTask.cancel(true);
                    }
                }
            });
            loadingDialog.show();
        } else {
            if (!loadingDialog.isShowing()) loadingDialog.show();
        }

        authenticationTask = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                // Clears the stored UID before each attempt so a failed login does not keep the
                // previous user's value.
                PreferenceUtils.setUID("");
                if (!TextUtils.isEmpty(loginText.getText().toString())) {
                    username = loginText.getText().toString();
                    password = passwordText.getText().toString();
                }

                DefaultClient defaultClient = new DefaultClient(udidProvider);
                defaultClient.setCredentials(username, password);
                UserService userService = new UserService(defaultClient);

                // A non-OK response falls through with result false, which onSuccess reports as
                // invalid credentials. Exceptions, including a missing "sessionid" or "csrftoken"
                // field, go to onException instead.
                HttpRequest request = userService.authorize(username, password);
                boolean result = false;
                if (request.ok()) {
                    JSONObject jResponse = new JSONObject(request.body());
                    final Account account = new Account(username, AccountConstants.ACCOUNT_TYPE);
                    sessionId = jResponse.getString("sessionid");
                    csrftoken = jResponse.getString("csrftoken");
                    // A new account gets the tokens saved and is added with its password. An
                    // existing one only has its stored password replaced.
                    if (requestNewAccount) {
                        addAccountExplicitly(password, account);
                    } else {
                        accountManager.setPassword(account, password);
                    }

                    // Unchecked clears the saved pair, so the next launch starts with empty
                    // fields.
                    if (cb_remember_pass.isChecked()) {
                        PreferenceUtils.rememberPassword(true);
                        PreferenceUtils.saveLoginPass(username, password);
                    } else {
                        PreferenceUtils.rememberPassword(false);
                        PreferenceUtils.saveLoginPass(null, null);
                    }

                    User user = userService.getUserInfo();
                    // A saved form is cleared only when the user differs from the last one (or
                    // none is recorded) and the new user's role is exactly "6_PROMOTER". For
                    // example, with last id "12" and a promoter with id 15 signing in, the form is
                    // cleared; if the same user 12 signs in again, it is kept.
                    if (TextUtils.isEmpty(PreferenceUtils.getLastUserId())
                            || !(PreferenceUtils.getLastUserId().equals(String.valueOf(user.getId())))) {
                        if (user.getRole().equals("6_PROMOTER")) {
                            PreferenceUtils.clearSavedForm();
                        }
                    }
                    PreferenceUtils.saveUser(user);
                    result = true;
                }
                return result;
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                loadingDialog.dismiss();
                Log.d(TAG, "Exception requesting authenticated user", e);

                // A rejected login raised as an exception shows the same message as a false
                // result. Any other failure shows a connection error built from the exception.
                if (AccountUtils.isUnauthorized(e)) {
                    onAuthenticationResult(false);
                } else {
                    ToastUtils.show(LoginActivity.this, e, R.string.connection_failed);
                }
            }

            @Override
            public void onSuccess(Boolean signedIn) {
                loadingDialog.dismiss();
                if (signedIn) {
                    onAuthenticationResult(true);
                } else {
                    onAuthenticationResult(false);
                }
            }
        };

        authenticationTask.execute();
    }

    /**
     * Called when response is received from the server for confirm credentials
     * request. See onAuthenticationResult(). Sets the
     * AccountAuthenticatorResult which is sent back to the caller.
     *
     * @param result the confirmCredentials result.
     */
    protected void finishConfirmCredentials(boolean result) {
        // Rebuilds the account from the current username and stores the password that was just
        // confirmed.
        final Account account = new Account(username, AccountConstants.ACCOUNT_TYPE);
        accountManager.setPassword(account, password);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, sessionId);
        // Records the moment of confirmation, in epoch milliseconds as a string, under
        // "sessionTimeout".
        intent.putExtra("sessionTimeout",
                String.valueOf(System.currentTimeMillis()));
        // The extras go both to the authenticator response and to the activity result, so
        // AccountManager callers and startActivityForResult callers each get them.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called after a successful login. Opens the project list and closes
     * this screen.
     */
    protected void finishLogin(String username, String password) {
        Intent intent = new Intent(this, ProjectListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Called when the authentication process completes (see handleLogin()).
     *
     * @param result the confirmCredentials result.
     */
    public void onAuthenticationResult(boolean result) {
        // Success leads to the project list, or, in confirm mode, back to the caller with a true
        // result. Failure only shows a toast and leaves the screen open for another try.
        if (result) {
            if (!confirmCredentials) {
                finishLogin(username, password);
            } else {
                finishConfirmCredentials(true);
            }
        } else {
            if (requestNewAccount) {
                ToastUtils.show(LoginActivity.this, R.string.invalid_login_or_password);
            } else {
                ToastUtils.show(LoginActivity.this, R.string.invalid_password);
            }
        }
    }

    private List<String> getEmailAddresses() {
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        final List<String> strings = new ArrayList<String>(accounts.length);
        for (Account account : accounts)
            strings.add(account.name);
        return strings;
    }

    /**
     * Stores the session and CSRF tokens and adds the account to the
     * AccountManager.
     * <p/>
     * We retain the authToken as well as the password.
     *
     * @param password the password for the account
     */
    private void addAccountExplicitly(String password, Account account) {
        // The session id is kept as the auth token alongside the password, with "sessionTimeout"
        // set to the current epoch milliseconds.
        final Bundle userData = new Bundle();
        userData.putString(AccountManager.KEY_AUTHTOKEN, sessionId);
        userData.putString("sessionTimeout",
                String.valueOf(System.currentTimeMillis()));
        PreferenceUtils.saveSessionToken(sessionId);
        PreferenceUtils.saveCSRFToken(csrftoken);
        accountManager.addAccountExplicitly(account, password, userData);

        // Runs the loader on the calling thread (the auth task's background thread). Its failures
        // are only logged, so the login still succeeds.
        try {
            new AccountLoader(this).call();
        } catch (IOException e) {
            Log.d(TAG, "Exception loading users", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerToGCM() {
        // These GCM helpers throw if the device or manifest does not support GCM, which would stop
        // onCreate.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);
        // An empty id means the device has not registered yet. Otherwise the id is stored locally
        // only when the server side is not yet marked registered.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Device is already registered on GCM, check server.
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.
                Log.d(TAG, "Device is already registered on server. RegId: " + regId);
            } else {
                Log.d(TAG, "registering device (regId = " + regId + ")");
                PreferenceUtils.saveGcmRegId(regId);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_rememberPass:
                // The whole row toggles the checkbox, so tapping the label works too.
                cb_remember_pass.setChecked(!cb_remember_pass.isChecked());
                break;
            case R.id.btLogin:
                authType = AuthType.EMAIL;
                handleLogin(v);
                break;
        }
    }

    /**
     * Authenticated task run after a new account is added.
     */
    private static class AccountLoader extends AuthenticatedUserTask<List<User>> {

        /**
         * Constructor
         *
         * @param context - not null
         */
        protected AccountLoader(final Context context) {
            super(context);
        }

        @Override
        protected List<User> run(Account account) throws Exception {
            return Collections.emptyList();
        }

    }
}

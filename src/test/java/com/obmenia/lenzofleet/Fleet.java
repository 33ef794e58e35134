/*
 * Test helper for a running FleetServer and a signed-in session. start() launches the server and
 * points the app's base URL at it, and stop() shuts it down. signIn() authorizes against it,
 * stores the session and CSRF tokens, adds an account, then fetches and stores the user. The one
 * server lives in a static field shared by all three.
 */
package com.obmenia.lenzofleet;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.core.service.UserService;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.json.JSONObject;

import fleetstub.FleetServer;

/** Test support: the server stand-in on a free port, and a sign-in as LoginActivity does it. */
public final class Fleet {

    private static FleetServer server;

    private Fleet() {
    }

    public static FleetServer start() {
        // Stopping any earlier server first leaves only one running after repeated start calls.
        stop();
        // Port 0 lets the system choose a free port; url() then reports the address actually used.
        server = FleetServer.start(0);
        PreferenceUtils.saveBaseUrl(server.url());
        return server;
    }

    public static User signIn(String username, String password) throws Exception {
        UserService userService = new UserService(new DefaultClient(new UdidProvider()));
        HttpRequest request = userService.authorize(username, password);
        // A refused sign-in fails here with its HTTP code, before the body is parsed as JSON.
        if (!request.ok()) {
            throw new IllegalStateException("sign-in refused: " + request.code());
        }
        JSONObject response = new JSONObject(request.body());
        // The body must hold "sessionid" and "csrftoken"; getString throws JSONException if either
        // is missing.
        PreferenceUtils.saveSessionToken(response.getString("sessionid"));
        PreferenceUtils.saveCSRFToken(response.getString("csrftoken"));
        // The account type is the app's package name, and the password is stored with the account.
        AccountManager.get(ObmeniaApplication.getAppContext())
                .addAccountExplicitly(new Account(username, "com.obmenia.lenzofleet"), password, null);
        // Called after both tokens are saved.
        User user = userService.getUserInfo();
        PreferenceUtils.saveUser(user);
        return user;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}

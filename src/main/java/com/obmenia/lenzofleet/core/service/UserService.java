/*
 * Builds and sends the HTTP requests for login, fetching the signed-in user, password reset and
 * password change, each configured by the shared client before it is sent. Every network method
 * first calls getNetworkConnection, which throws an Exception with the localized no-internet
 * message when no network is active. Requests with a body send a JSON object, and a JSONException
 * while building it returns null instead of a request.
 */
package com.obmenia.lenzofleet.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User related service methods
 *
 */
public class UserService extends ObmeniaService {

	/**
	 * Create user service
	 *
	 * @param client
	 */
	public UserService(ObmeniaClient client) {
		super(client);
	}

    /**
     * Returns true when a network is connected or connecting; otherwise it throws, so it never
     * returns false.
     */
    private boolean getNetworkConnection()throws Exception{
        ConnectivityManager connMgr = (ConnectivityManager) ObmeniaApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
            return true;
        }
        else{
            throw new Exception(ObmeniaApplication.getAppContext().getString(R.string.error_no_internet));
        }
    }

	/**
	 * Issue new HTTP request to authorize the user with the given password
	 *
	 * @param login
     * @return request
	 * @throws Exception
	 */
	public HttpRequest authorize(final String login, final String password)throws Exception {
        getNetworkConnection();
        JSONObject jsonObject = new JSONObject();
        HttpRequest request = null;
        try {
            jsonObject.put("username", login);
            jsonObject.put("pass", password);
            // The device id and type "A" are added only when a GCM registration id is stored.
            if(!TextUtils.isEmpty(PreferenceUtils.getGcmRegId())){
                jsonObject.put("device_id", PreferenceUtils.getGcmRegId());
                jsonObject.put("device_type", "A");
            }
        }
        catch (JSONException e) {
            return request;
        }

        // The request is created, configured by the client and then sent; the caller reads the
        // status and body from the returned request.
        request = HttpRequest.post(getUrl("/mobile-login/"));
        client.configureRequest(request);
        request.send(jsonObject.toString());

        return request;
	}

	/**
	 * Get user information for currently authenticated user
	 *
	 * @return user
	 * @throws Exception
	 */
	public User getUserInfo() throws Exception{
        getNetworkConnection();
        final HttpRequest request = HttpRequest.get(getUrl("/api/users/me/"));
        client.configureRequest(request);
        // ok() reads the response code; a non-OK response yields null, otherwise the JSON body is
        // parsed into a User.
        return request.ok() ? new User(new JSONObject(request.body())) : null;
	}

	/**
	 * Get session token
	 *
	 * @return token
	 * @throws Exception
	 */
    public String getSessionToken() throws Exception{
        return null;
        }

	/**
	 * Request a password reset for the given email
	 *
	 * @param email
	 * @return response
	 * @throws Exception
	 */
    public HttpRequest forgotPassword(String email) throws Exception{
        getNetworkConnection();
        JSONObject jsonObject = new JSONObject();
        HttpRequest request = null;
        try {
            jsonObject.put("email", email);
        }
        catch (JSONException e) {
            return request;
        }

        // Same pattern as authorize: the email is posted as JSON and the request is returned for
        // the caller to inspect.
        request = HttpRequest.post(getUrl("/forgot-password/"));
        client.configureRequest(request);
        request.send(jsonObject.toString());

        return request;
        }

    /**
     * Posts the current and new password as JSON after the network check; null is returned if the
     * JSON cannot be built.
     */
    public HttpRequest changePassword(String old_pass, String new_pass) throws Exception{
        getNetworkConnection();
        JSONObject jsonObject = new JSONObject();
        HttpRequest request = null;
        try {
            jsonObject.put("current_password", old_pass);
            jsonObject.put("new_password", new_pass);
        }
        catch (JSONException e) {
            return request;
        }

        request = HttpRequest.post(getUrl("/change-password/"));
        client.configureRequest(request);
        request.send(jsonObject.toString());

        return request;
    }
}

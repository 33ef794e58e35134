/*
 * Builds the common setup for outgoing JSON HTTP requests. configureRequest sets timeouts,
 * identification and accept headers, and tokens read from PreferenceUtils. It adds a JSON content
 * type for POST and PUT, then appends the signature header and the session token held in this
 * client. The session token and credentials live in instance fields set by callers, while the
 * CSRF, session id and device tokens come from preferences on every call.
 */
package com.obmenia.lenzofleet.core.client;

import android.os.Build;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.util.PreferenceUtils;

public abstract class ObmeniaClient {

	static {
		// This runs once, when the class loads, and affects every HttpRequest on devices at or
		// below SDK level FROYO.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			HttpRequest.keepAlive(false);
		}
	}

	final UdidProvider udidProvider;

	public UdidProvider getUdidProvider() {
		return udidProvider;
	}

	private String username;
	private String password;
	private String sessionToken;

	public ObmeniaClient(UdidProvider udidProvider) {
		this.udidProvider = udidProvider;
	}	

	public HttpRequest configureRequest(HttpRequest request) {
		// Both the connect timeout and the read timeout are 60000 ms, which is 60 seconds.
		request.connectTimeout(60000).readTimeout(60000);
		request.userAgent("Android");
		request.accept("application/json");
		request.header("app", "Android");
		
		populateHeader(request);
		
		// The method is read from the underlying connection, so it must be set before this is
		// called; any method other than POST or PUT gets no content type.
		if (isPostOrPut(request))
			request.contentType("application/json");

		return addCredentialsTo(request);
	}
	
	
	private boolean isPostOrPut(HttpRequest request) {
		return request.getConnection().getRequestMethod().equals("POST") || request.getConnection().getRequestMethod().equals("PUT");
	}

	/**
	 * Each header is added only when its preference value is non-empty. The CSRF token goes out
	 * under two header names, and the device type "A" is sent only together with a device token.
	 */
	private void populateHeader(HttpRequest request) {
		
		String csrf = PreferenceUtils.getCSRFToken();
		if (!TextUtils.isEmpty(csrf)) {
			request.header("X-CSRFToken", csrf);
			request.header("csrftoken", csrf);
		}
		
		String session = PreferenceUtils.getSessionToken();
		if (!TextUtils.isEmpty(session)) {
			request.header("sessionid", session);
		}
		
		String device_token_id = PreferenceUtils.getGcmRegId();
		if (!TextUtils.isEmpty(device_token_id)) {
			request.header("device_token_id", device_token_id);
			request.header("device_token_type", "A");
		}
	}
	
	private HttpRequest addCredentialsTo(HttpRequest request) {
		request.header("sig", "YOUR_API_SIGNATURE");

		// The "s" header carries the token stored through setSessionToken and is separate from the
		// "sessionid" header taken from preferences; null or empty tokens are skipped.
		if (sessionToken != null && !sessionToken.isEmpty()) {

			request.header("s", sessionToken);
		}

		return request;
	}

	/**
	 * This returns this so that calls can be chained.
	 */
	public ObmeniaClient setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
		return this;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getPassword() {
		return password;
	}
}

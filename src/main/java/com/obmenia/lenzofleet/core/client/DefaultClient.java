/*
 * Concrete ObmeniaClient that applies the base request configuration unchanged. On Android 2.2 and
 * older, it also turns off HTTP keep-alive when the class loads.
 */
package com.obmenia.lenzofleet.core.client;

import android.os.Build;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.core.service.UdidProvider;

public class DefaultClient extends ObmeniaClient {
	
	static {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			HttpRequest.keepAlive(false);
	}
	
	public DefaultClient(UdidProvider udidProvider) {
		super(udidProvider);		
	}
	
	@Override
	public HttpRequest configureRequest(HttpRequest request) {
		// The base method mutates the request in place, so this returns the same object that was
		// passed in.
		super.configureRequest(request);
		return request;
	}
	
}

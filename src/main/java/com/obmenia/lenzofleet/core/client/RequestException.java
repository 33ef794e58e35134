package com.obmenia.lenzofleet.core.client;

import java.io.IOException;

/**
 * Failed request to the server; its message is shown to the user.
 */
public class RequestException extends IOException {

	public RequestException(final String message) {
		super(message);
	}
}

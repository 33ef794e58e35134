package com.obmenia.lenzofleet.core.service;

import com.github.kevinsawicki.http.HttpRequest;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.util.PreferenceUtils;

/**
 * Service base class
 *
 */
public abstract class ObmeniaService {

	/**
	 * Client to request service
	 */
	protected final ObmeniaClient client;

	/**
	 * Ensure client
	 */
	public ObmeniaService(final ObmeniaClient client) {
		if (client == null)
			throw new IllegalArgumentException("Client cannot be null");
		this.client = client;
	}

	/**
	 * Get URL for
	 *
	 * @param resource
	 * @return resource or URL based on baseUrl
	 */
	protected String getUrl(final String resource) {
		// A resource already starting with the base URL is returned unchanged. Anything else gets
		// the base URL prepended, e.g. base "B/" and "forms" gives "B/forms".
		if (resource == null || !resource.startsWith(PreferenceUtils.getBaseUrl()))
			return (PreferenceUtils.getBaseUrl() + resource);
		else
			return resource;
	}

	/**
	 * Hook for subclasses to add request headers. It does nothing by default.
	 */
	public void getHeader(final HttpRequest request) {}

	/**
	 * Create iterator for resource retrieval
	 *
	 * @param <V>
	 * @return iterator
	 */
	protected <V> PageIterator<V> createPageIterator() {
		return new PageIterator<>();
	}
}

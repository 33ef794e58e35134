/*
 * Supplies each message's id to the generic pager, boxed as a Long.
 */
package com.obmenia.lenzofleet.core.domain;

import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class MessagePager extends ResourcePager<Message> {
	@Override
	protected Object getId(Message resource) {
		return resource.getId();
	}
}

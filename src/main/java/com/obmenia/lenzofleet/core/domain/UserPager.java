/*
 * Supplies each user's id, from User.getId, to the generic pager.
 */
package com.obmenia.lenzofleet.core.domain;

import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class UserPager extends ResourcePager<User> {
	@Override
	protected Object getId(User resource) {
		return resource.getId();
	}
}

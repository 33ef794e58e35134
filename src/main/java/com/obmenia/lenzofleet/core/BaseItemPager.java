/*
 * Pages BaseItem resources through ResourcePager, using each item's own getId value as its key.
 */
package com.obmenia.lenzofleet.core;

import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class BaseItemPager extends ResourcePager<BaseItem> {
	
	@Override
	protected Object getId(BaseItem resource) {
		return resource.getId();
	}

}

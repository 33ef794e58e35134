/*
 * Pages CheckIn records through ResourcePager, with each id cast to long so that the boxed key is
 * a Long.
 */
package com.obmenia.lenzofleet.core;

import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class MonitorListPager extends ResourcePager<CheckIn> {

	@Override
	protected Object getId(CheckIn resource) {
		return (long)resource.getId();
	}

}

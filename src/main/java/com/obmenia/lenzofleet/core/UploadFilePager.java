/*
 * Pages UploadFile resources through ResourcePager, using each file's getId value as its key.
 */
package com.obmenia.lenzofleet.core;

import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class UploadFilePager extends ResourcePager<UploadFile> {

	@Override
	protected Object getId(UploadFile resource) {
		return resource.getId();
	}

}

/*
 * Pages Project resources through ResourcePager, using each project's getId value as its key.
 */
package com.obmenia.lenzofleet.core;

import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.core.service.ResourcePager;

public abstract class ProjectPager extends ResourcePager<Project> {
	
	@Override
	protected Object getId(Project resource) {
		return resource.getId();
	}

}

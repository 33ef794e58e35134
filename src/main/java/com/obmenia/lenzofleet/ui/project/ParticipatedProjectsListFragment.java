/*
 * Pages through the projects assigned to the promoter of ParticipatedProjectsListActivity, twenty
 * per page, and shows them with ProjectListAdapter with grouping off. For each page, the pager
 * builds the path from the start offset and the activity's promoter_id. It then asks PublicService
 * for that page.
 */
package com.obmenia.lenzofleet.ui.project;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.ProjectPager;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class ParticipatedProjectsListFragment extends PagedItemFragment<Project> {

	ParticipatedProjectsListActivity activity;
	@Inject
	PublicService publicService;
	private ProjectListAdapter adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// createIterator reads promoter_id through this field, so it must be set before the pager
		// requests a page.
		activity = ((ParticipatedProjectsListActivity) getActivity());
		emptyView.setText(this.getString(R.string.you_do_not_have_any) + " "
				+ this.getString(R.string.em_projects));
	}

	@Override
	protected ResourcePager<Project> createPager() {
		return new ProjectPager() {
			public PageIterator<Project> createIterator(long start)
					throws Exception {
				// The long start offset is cast to int and sent with a page size of 20. The
				// assignee query follows the list params; for example, promoter 7 adds
				// "&assignee=7".
				String param = "/api/" + "projects/by_assignee/" + "?"
						+ ServiceUtils.createListParams((int) start, 20)
						+ "&assignee=" + activity.promoter_id;
				return publicService.getProjectListParticipated(param);
			}
		};
	}

	@Override
	protected int getLoadingMessage() {
		return R.string.projects_loading;
	}

	@Override
	protected int getErrorMessage(Exception exception) {
		return R.string.error_loading_projects;
	}

	public void onLoadFinished(Loader<List<Project>> loader,
			List<Project> items) {
		super.onLoadFinished(loader, items);
	}

	@Override
	protected SingleTypeAdapter<Project> createAdapter(List<Project> items) {
		// Keeps in the adapter field the same instance it returns, built with the grouping
		// argument false.
		return adapter = new ProjectListAdapter(this.getActivity(), items,false);
	}

	@Override
	public void forceRefresh() {
		super.forceRefresh();
	}

}

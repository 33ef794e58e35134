/*
 * Pages through all projects, twenty per page, in one of three modes: plain, filtered by the
 * activity's filter map, or grouped by the activity's group parameter. Mode changes arrive as
 * Integer events on EventBus, and each one refreshes the list, so the next pager call picks its
 * request from the current filterMap and grouping fields. After each load the fetched facets go to
 * ProjectListActivity and event 1 is posted. The filter and grouping items open the right menu
 * only once facets exist, and then post event 2. Tapping a project opens ProjectInfoActivity for
 * its id.
 */
package com.obmenia.lenzofleet.ui.project;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.ProjectPager;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.Project;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectListFragment extends PagedItemFragment<Project> {

	@Inject
	PublicService publicService;
	private ProjectListAdapter adapter;
	private List<Facet> facets;
	private HashMap<Integer,List<Facet>> filterMap;
	/**
	 * True only after event 5; grouped mode takes priority over filterMap if both are set.
	 */
	private boolean grouping;
    private  Map<String, Object> filterData = new HashMap<String, Object>();
	/**
	 * Facets are fetched only once per fragment instance, on the first plain load that gets them.
	 */
	private boolean first_time=true;

	@Override
	protected ResourcePager<Project> createPager() {
		return new ProjectPager() {
			public PageIterator<Project> createIterator(long start)
					throws Exception {
				PageIterator<Project> list;
				// Plain mode means no filter and no grouping. Facets are fetched here, during the
				// background load, before the page itself.
				if(filterMap==null && !grouping) {
					if(first_time){
						facets = publicService.getFacets("/facets/projects/facts/");
						// Set only after getFacets returns, so if that call throws, the next plain
						// load tries again.
						first_time=false;
					}
					list = publicService.getProjectList(ServiceUtils.createListParams((int) start, 20));
				}else{
					// The grouped request is used while the list is grouped. Otherwise filterMap
					// is sent as filter params.
					if(grouping){
						// The activity's group parameter is appended to the list params. The same
						// parameter then goes to ServiceUtils.correctGrProjectList together with
						// the fetched page.
						list = ServiceUtils.correctGrProjectList(publicService.getProjectList(ServiceUtils.createListParams((int) start, 20)+ServiceUtils.createGroupingParam(((ProjectListActivity)getActivity()).getGroup_param())),((ProjectListActivity)getActivity()).getGroup_param());
					}else {
						list = publicService.getProjectList(ServiceUtils.createListParams((int) start, 20) + ServiceUtils.createFilterParams(filterMap));
					}
				}
				return list;
			}
		};
	}


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // onCreateView can run again for the same fragment, and EventBus rejects a second
        // registration of the same subscriber.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
			// Each new view starts ungrouped, while filterMap keeps its value.
			grouping=false;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyView.setText(this.getString(R.string.you_do_not_have_any) + " " +this.getString(R.string.em_projects));

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.projects_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				((ProjectListActivity)getActivity())
						.showMenu();
				break;
			case R.id.m_filter:
				// Facets come from the first plain load; until then the filter and grouping items
				// do nothing.
				if(((ProjectListActivity)getActivity())
						.getFacets()!=null && ((ProjectListActivity)getActivity())
						.getFacets().size()>0) {
					((ProjectListActivity) getActivity())
							.setFilter(true);
					((ProjectListActivity) getActivity())
							.showSecondaryMenu();
					// Notify that the right menu was opened
					EventBus.getDefault().post(2);
				}
				break;
			case R.id.m_grouping:
				if(((ProjectListActivity)getActivity())
						.getFacets()!=null && ((ProjectListActivity)getActivity())
						.getFacets().size()>0) {
					((ProjectListActivity) getActivity())
							.setFilter(false);
					((ProjectListActivity) getActivity())
							.showSecondaryMenu();
					// Notify that the right menu was opened
					EventBus.getDefault().post(2);
				}
				break;
			default:
				break;
		}
		// Returns true for every item, so no other handler sees these clicks.
		return true;
	}

	@Override
	protected int getLoadingMessage() {
		return R.string.projects_loading;
	}

	
	public void onLoadFinished(Loader<List<Project>> loader,
			List<Project> items) {
		((ProjectListActivity)getActivity()).setFacets(facets);
        // Event 1 reaches every registered Integer subscriber, including this fragment, which
        // ignores it.
        EventBus.getDefault().post(1);
		// Only a filtered load that comes back empty shows the error dialog; an empty plain or
		// grouped list shows no dialog.
		if(filterMap != null && !grouping) {
			if(items.size()==0){
				showError(getString(R.string.on_empty_list_filtering));
			}
		}
		adapter = new ProjectListAdapter(getActivity(), items,grouping);
        adapter.notifyDataSetChanged();

		super.onLoadFinished(loader, items);
	}

	@Override
	protected int getErrorMessage(Exception exception) {
		return R.string.error_loading_projects;
	}

	@Override
	protected SingleTypeAdapter<Project> createAdapter(List<Project> items) {
		return adapter =new ProjectListAdapter(getActivity(), items,grouping);
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(getActivity(), ProjectInfoActivity.class);
		intent.putExtra("project_id", (int) adapter.getItem(position).getId());
		// Uses request code 1; the long id is cast to int for the "project_id" extra.
		startActivityForResult(intent, 1);
	}

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so events stop reaching this fragment once
        // its view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus calls this on the main thread for each Integer posted. Event 3 applies the
     * activity's filter map, 4 and 6 clear filtering and grouping, and 5 switches to grouped mode;
     * any other value, such as 1 or 2, is ignored.
     */
    public void onEventMainThread(Integer eventId){
		switch(eventId){
			case 3:
				// Apply the filter chosen in the activity
				filterMap=((ProjectListActivity)getActivity()).getFilterMap();
				grouping =false;
				refreshWithProgress();
				break;
			case 4:
				filterMap=null;
				grouping =false;
				refreshWithProgress();
				break;
			case 5:
				// Switch to grouped list
				filterMap=null;
				grouping =true;
				refreshWithProgress();
				break;
			case 6:
				filterMap=null;
				grouping = false;
				refreshWithProgress();
				break;
			default:
				break;
		}

    }

	private void showError(String error){
		MessageDialog show_dialog = new MessageDialog(getActivity(),getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		show_dialog.show();
	}
}

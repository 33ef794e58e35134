/*
 * Shows a dialog in which the user picks facet values for each category to filter the data of the
 * hosting MonitoringMapActivity. A loader lists six category entries in filter mode and none
 * otherwise. Clicking a category swaps in a FilterFacetAdapter built from the facets the activity
 * supplied; Done files the picks in filterMap and in the activity's selected items, and Apply
 * hands a copy of filterMap to the activity. Unlike FilterGroupingMonitorFragment, clicks do
 * nothing outside filter mode, and a category click made before any facets arrive clears the
 * filter. Integer events 1 and 2 are handled here, and events 3 and 4 are posted.
 */
package com.obmenia.lenzofleet.ui.filter;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.EntryItem;
import com.obmenia.lenzofleet.core.domain.Item;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.filter.Facet;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.ui.DialogFragment;
import com.obmenia.lenzofleet.ui.monitoring.MonitoringMapActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ListViewScrolls;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterMonitorMapFragment extends DialogFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Item>>, View.OnClickListener  {

	private User user;
	private ListViewScrolls list_view;
	private int actionBarHeight;
	private  ArrayList<Item> items = new ArrayList<Item>();
	private  FilterGroupingAdapter adapter ;
	private  FilterFacetAdapter facetAdapter ;
	/**
	 * Category id (1 to 5) mapped to the facets chosen with Done; it is reset on view creation and
	 * by clearFilterData.
	 */
	private  HashMap<Integer, List<Facet>> filterMap;

	private List<Facet> facets;
	/**
	 * Category whose value list is open, or null while the categories are listed.
	 */
	private Integer facet_selected_id;
	private TextView btn_cancel, btn_apply,list_header,btn_done;
	
	/**
	 * Starts true; event 2 replaces it with the activity's flag before the list is reloaded.
	 */
	private boolean filter = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.filter_grouping_content, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TypedValue tv = new TypedValue();
		user = PreferenceUtils.getUser();
		// When the attribute does not resolve, the height stays 0 and the header row is left at
		// its layout size.
		if(this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}


		if(actionBarHeight>0)
		{
			View rl =  view.findViewById(R.id.rlAccount);
			rl.getLayoutParams().height = actionBarHeight;
		}

		list_header = (TextView) view.findViewById(R.id.tv_header_name);
		btn_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		btn_apply = (TextView) view.findViewById(R.id.tv_apply);
		btn_done = (TextView) view.findViewById(R.id.tv_done);
		list_header.setText(R.string.filter_monitor_header);
		
		btn_apply.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_done.setOnClickListener(this);
		
		list_header.setVisibility(View.INVISIBLE);
		if(filter){
			list_header.setVisibility(View.VISIBLE);
		}
		list_view = (ListViewScrolls) view.findViewById(R.id.filter_list);
		list_view.setOnItemClickListener(this);
		
		
		// Checked first so that a recreated view does not register the same subscriber again; the
		// matching unregister is in onDestroyView.
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}
		filterMap = new HashMap<Integer, List<Facet>>();
		
	}


	/**
	 * True while a value list is open, which shows Done in place of Apply.
	 */
	private void replaceMenuHeaders(boolean isFacet) {
		if(isFacet){
			btn_done.setVisibility(View.VISIBLE);
			btn_apply.setVisibility(View.GONE);
		}else{
			btn_done.setVisibility(View.GONE);
			btn_apply.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
		return new ThrowableLoader2<List<Item>>(getActivity(), items) {

			@Override
			public List<Item> loadData() throws Exception {
				// A new list each time, so a restart does not change the one the shown adapter
				// reads.
				List<Item> items = new ArrayList<Item>();
				// Outside filter mode no entries are built, so the list comes up empty.
				if(filter){
					items.add(new EntryItem(1,getString(R.string.fg_project)));
					items.add(new EntryItem(2,getString(R.string.fg_status)));
					items.add(new EntryItem(3,getString(R.string.fg_location)));
					items.add(new EntryItem(4,getString(R.string.fg_cities)));
					items.add(new EntryItem(5,getString(R.string.fg_channels)));
					items.add(new EntryItem(6,getString(R.string.fg_clear_filter)));
				}
				return items;
			}

		};
	}

	@Override
	public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
		// Built from the list the loader returned.
		adapter = new FilterGroupingAdapter(getActivity(), data, filter);
		list_view.setAdapter(adapter);

	}

	@Override
	public void onLoaderReset(Loader<List<Item>> loader) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks outside filter mode are ignored.
		if(filter){
			if(list_view.getAdapter() instanceof FilterFacetAdapter){
				EntryItem item = (EntryItem) facetAdapter.getItem(position);
				item.setSelected(!item.getIsSelected());
				facetAdapter.notifyDataSetChanged();
			}else{
				// Until event 1 has delivered facets, any category click clears the filter and
				// toggles the activity instead of opening a value list.
				if(facets!=null){
					switch (((EntryItem) adapter.getItem(position)).getId()) {
					case 1:
						facetAdapter = getFacetAdapter("project");
						break;
					case 2:
						facetAdapter = getFacetAdapter("status");
						break;
					case 3: 
						facetAdapter = getFacetAdapter("location");
						break;
					case 4: 
						facetAdapter = getFacetAdapter("city");
						break;
					case 5: 
						facetAdapter = getFacetAdapter("channel");
						break;
					case 6:
						// clearFilterData nulls facetAdapter, so no value list is opened for this
						// entry.
						clearFilterData();

						break;

					default:
						break;
					}
				}else{
					clearFilterData();
				}
				if(facetAdapter!=null){
					// Taken from the category adapter before the list is switched away from it.
					facet_selected_id = ((EntryItem) adapter.getItem(position)).getId();
					list_view.setAdapter(facetAdapter);
					replaceMenuHeaders(true);
					
				}
			}
		}
	}


	/**
	 * Empties both the local picks and the activity's selected items, posts event 4 and toggles
	 * the activity.
	 */
	private void clearFilterData() {
		facetAdapter = null;
		facet_selected_id = null;
		filterMap = new HashMap<Integer, List<Facet>>();
		((MonitoringMapActivity) getActivity()).setSelected_items(new HashMap<Integer, List<Integer>>());
		EventBus.getDefault().post(4);
		((MonitoringMapActivity) getActivity()).toggle();
	}

	/**
	 * Matches facet codes exactly with equals; a code with no facets yields an empty value list.
	 */
	private FilterFacetAdapter getFacetAdapter(String facet_code) {
		List<Item> entryItems = new ArrayList<Item>();
		for(int i=0 ; i<facets.size(); i++){
			if(facets.get(i).getFacet_code().equals(facet_code)){
				entryItems.add(new EntryItem(facets.get(i).getId(), ServiceUtils.getNormalStatus(facets.get(i).getValue())));
			}
		}
		return new FilterFacetAdapter(getActivity(), entryItems);
	}

	/**
	 * Event 2 here only reloads the list for the new mode; the buttons are left as they are.
	 */
	public void onEventMainThread(Integer eventId){
		switch (eventId) {
		case 1: 
			facets = ((MonitoringMapActivity) getActivity()).getFacets();
			break;
		case 2:
			filter = ((MonitoringMapActivity) getActivity()).isFilter();
			refresh();
			break;
		default:
			break;
		}
	}

	public void refresh(){
		refresh(null);
	}


	/**
	 * Reuses loader id 0 from onActivityCreated and does nothing while isUsable() is false.
	 */
	private void refresh(Bundle b){
		if(isUsable()){
			getLoaderManager().restartLoader(0, b, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			if(list_view.getAdapter() instanceof FilterFacetAdapter){
				list_view.setAdapter(adapter);
				facetAdapter = null;
				facet_selected_id = null;
				// Leaving the value list discards only its own picks; categories stored by Done
				// stay.
				replaceMenuHeaders(false);
			}else{
				((MonitoringMapActivity) getActivity()).toggle();
			}
			break;
		case R.id.tv_apply:
			((MonitoringMapActivity) getActivity()).toggle();
			// Only filter mode hands over the map and posts event 3.
			if(filter){
				// A copy: a later Done changes nothing applied until Apply.
				((MonitoringMapActivity) getActivity()).setFilterMap(new HashMap<Integer, List<Facet>>(filterMap));
				EventBus.getDefault().post(3);
			}
			break;
		case R.id.tv_done:
			if(filter){
				// Must run while facetAdapter and facet_selected_id still describe the open
				// category.
				addFilterData();
				list_view.setAdapter(adapter);
				facetAdapter = null;
				facet_selected_id = null;
				replaceMenuHeaders(false);
			}
			break;
		default:
			break;
		}
	}



	/**
	 * Each selected entry is matched by id against facets, and the index of each match within the
	 * selected list is recorded as well; both are stored under facet_selected_id, replacing
	 * earlier picks for that category.
	 */
	private void addFilterData() {
		List<Facet> list = new ArrayList<Facet>();
		HashMap<Integer, List<Integer>> item_sel = new HashMap<Integer, List<Integer>>();
		List<Integer> items = new ArrayList<Integer>();
		int position = 0;
		for(EntryItem item :facetAdapter.getSelectedItems()){
			for(int i=0 ; i<facets.size(); i++){
				if(item.getId() == facets.get(i).getId()){
					list.add(facets.get(i));
					items.add(position);
				}
			}
			position++;
		}
		if(facet_selected_id!=null){
			filterMap.put(facet_selected_id, list);		
			item_sel.put(facet_selected_id, items);

			((MonitoringMapActivity) getActivity()).getSelected_items().putAll(item_sel);	
		}
	}
	@Override
	public void onDestroyView() {
		// Undoes the registration made in onViewCreated.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
}

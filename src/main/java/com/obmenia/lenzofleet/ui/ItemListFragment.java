package com.obmenia.lenzofleet.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List of items loaded by the subclass's loader (onCreateLoader). The view, R.layout.item_list
 * unless the subclass inflates its own, holds the ListView R.id.listView, the TextView
 * android.R.id.empty shown when there are no items, the SwipeRefreshLayout R.id.ll_swipe_refresh
 * (pull to reload) and optionally the ProgressBar R.id.pb_loading shown while loading.
 *
 * @param <E> type of the items
 */
public abstract class ItemListFragment<E> extends DialogFragment
		implements LoaderManager.LoaderCallbacks<List<E>>, SwipeRefreshLayout.OnRefreshListener {

	public List<E> items = new ArrayList<E>();
	protected ListView listView;
	protected TextView emptyView;
	protected ProgressBar progressBar;
	protected SwipeRefreshLayout ll_swipe_refresh;
	private SingleTypeAdapter<E> listAdapter;
	private boolean listShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.item_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.listView);
		emptyView = (TextView) view.findViewById(android.R.id.empty);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		ll_swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.ll_swipe_refresh);
		if (ll_swipe_refresh != null)
			ll_swipe_refresh.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		listAdapter = createAdapter(items);
		listView.setAdapter(listAdapter);
		setListShown(listShown);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Adapter showing the items.
	 */
	protected abstract SingleTypeAdapter<E> createAdapter(List<E> items);

	/**
	 * Message shown when loading failed.
	 */
	protected abstract int getErrorMessage(Exception exception);

	@Override
	public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
		if (!isUsable())
			return;
		if (ll_swipe_refresh != null)
			ll_swipe_refresh.setRefreshing(false);
		Exception exception = loader instanceof ThrowableLoader2
				? ((ThrowableLoader2<List<E>>) loader).clearException() : null;
		if (exception != null) {
			ToastUtils.show(getActivity(), exception, getErrorMessage(exception));
		} else {
			this.items = items;
			listAdapter.setItems(items);
		}
		setListShown(true);
	}

	@Override
	public void onLoaderReset(Loader<List<E>> loader) {
	}

	/**
	 * Pull to refresh: loads the items again.
	 */
	@Override
	public void onRefresh() {
		forceRefresh();
	}

	/**
	 * Loads the items again, keeping the list shown meanwhile.
	 */
	public void forceRefresh() {
		if (isUsable())
			getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Shows the progress instead of the list and loads the items again.
	 */
	protected void refreshWithProgress() {
		setListShown(false);
		forceRefresh();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	private void setListShown(boolean shown) {
		listShown = shown;
		if (listView == null)
			return;
		if (progressBar != null)
			progressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
		listView.setVisibility(shown && !items.isEmpty() ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(shown && items.isEmpty() ? View.VISIBLE : View.GONE);
	}
}

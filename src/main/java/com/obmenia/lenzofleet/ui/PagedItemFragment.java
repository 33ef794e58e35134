package com.obmenia.lenzofleet.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;

import java.util.List;

/**
 * List loaded page after page from the subclass's pager: the first page on start, the next one
 * whenever the list is scrolled to its end while the pager has more. A refresh starts again from
 * the first page.
 *
 * @param <E> type of the items
 */
public abstract class PagedItemFragment<E> extends ItemListFragment<E> {

	protected ResourcePager<E> pager;
	private boolean loading;
	private TextView loadingView;

	/**
	 * Pager giving the pages of items.
	 */
	protected abstract ResourcePager<E> createPager();

	/**
	 * Message shown below the list while the next page loads.
	 */
	protected int getLoadingMessage() {
		return R.string.base_loading;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = createPager();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadingView = new TextView(getActivity());
		loadingView.setText(getLoadingMessage());
		loadingView.setGravity(Gravity.CENTER);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		loadingView.setPadding(padding, padding, padding, padding);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
				if (!loading && pager.hasMore() && !items.isEmpty()
						&& firstVisible + visibleCount >= totalCount)
					showMore();
			}
		});
	}

	@Override
	public Loader<List<E>> onCreateLoader(int id, Bundle args) {
		loading = true;
		return new ThrowableLoader2<List<E>>(getActivity(), items) {
			@Override
			public List<E> loadData() throws Exception {
				pager.next();
				return pager.getResources();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
		loading = false;
		if (listView != null && listView.getFooterViewsCount() > 0)
			listView.removeFooterView(loadingView);
		super.onLoadFinished(loader, items);
	}

	/**
	 * Loads the next page below the items shown.
	 */
	private void showMore() {
		if (!isUsable())
			return;
		listView.addFooterView(loadingView, null, false);
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Starts again from the first page.
	 */
	@Override
	public void forceRefresh() {
		if (!isUsable())
			return;
		pager.clear();
		super.forceRefresh();
	}
}

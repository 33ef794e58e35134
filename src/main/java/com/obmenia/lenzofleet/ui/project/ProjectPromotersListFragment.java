/*
 * Loads a project's promoters page by page from the promoters-by-project endpoint and shows them
 * through ProjectPromotersListAdapter. The owning activity supplies project_id for each request.
 * In return, the select-all row is made visible after a non-empty load, and getSelectedUsers
 * exposes the adapter's selection. Tapping a row opens PromoterInfoActivity for that promoter.
 */
package com.obmenia.lenzofleet.ui.project;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.domain.UserPager;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.ui.promoter.PromoterInfoActivity;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class ProjectPromotersListFragment extends PagedItemFragment<User> {

    /**
     * Assigned in createAdapter; the activity reaches into it directly to change selections and
     * redraw the rows.
     */
    public ProjectPromotersListAdapter adapter;
    ProjectPromotersListActivity activity;
    @Inject
    PublicService publicService;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here, so the pager and onLoadFinished depend on onViewCreated having run first.
        activity = (ProjectPromotersListActivity) getActivity();
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_promoters));
    }

    @Override
    protected ResourcePager<User> createPager() {
        return new UserPager() {
            @Override
            public PageIterator<User> createIterator(long start) throws Exception {
                // Pages hold 20 items starting at offset start. For start 40 and project 7, the
                // path is /api/promoters/by_project/? followed by createListParams(40, 20) and
                // &project=7.
                String param = "/api/promoters/by_project/?" + ServiceUtils.createListParams((int) start, 20) + "&project=" + activity.project_id;
                return publicService.getComposeUsers(param);
            }
        };
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.promoters_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_promoters;
    }

    @Override
    public void onLoadFinished(Loader<List<User>> loader, List<User> items) {
        // Only ever shows the row; a later empty load does not hide it again.
        if (items.size() > 0) {
            activity.ll_cb_select.setVisibility(View.VISIBLE);
        }
        super.onLoadFinished(loader, items);
    }

    @Override
    protected SingleTypeAdapter<User> createAdapter(List<User> items) {
        return adapter = new ProjectPromotersListAdapter(getActivity(), items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), PromoterInfoActivity.class);
        intent.putExtra("promoter_id", adapter.getItem(position).getId());
        // The details screen is started for a result, with request code 4.
        startActivityForResult(intent, 4);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void forceRefresh() {
        super.forceRefresh();
    }

    public List<User> getSelectedUsers() {
        return adapter.getSelectedItems();
    }

}

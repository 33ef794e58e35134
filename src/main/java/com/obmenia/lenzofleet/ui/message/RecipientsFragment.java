/*
 * Lists users, 20 per page, so the compose screen can pick message recipients. Which server list
 * is loaded depends on the host ComposeRecipientsTabActivity's fragment code and on the filters
 * stored there. Selection lives on each User object: a header checkbox selects or clears every
 * loaded user, a click flips one user, and deselecting removes users from the activity's shared
 * selected_items list. Users whose ids appear in the activity's from_activity_ids are marked
 * selected whenever a page arrives.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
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
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;

import java.util.List;

public class RecipientsFragment extends PagedItemFragment<User> {

    @Inject
    PublicService publicService;
    public String search_query;
    private ComposeRecipientsTabActivity activity;
    private LinearLayout ll_not_header;
    public CheckBox cb_message;
    public ComposeListAdapter adapter;

    /**
     * Nothing happens unless the box is checked; the listener is detached first so setting the box
     * does not select or clear every loaded user, then an identical listener is attached again.
     */
    public void setCheckAll(boolean is_show_checked) {
        if (cb_message.isChecked()) {
            cb_message.setOnCheckedChangeListener(null);
            cb_message.setChecked(is_show_checked);
            cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(b);
                        if (!b) {
                            activity.selected_items.remove(adapter.getItem(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compose_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (ComposeRecipientsTabActivity) getActivity();
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_recipients));
        ll_not_header = (LinearLayout)view.findViewById(R.id.ll_check_box);
        cb_message = (CheckBox) view.findViewById(R.id.cb_other);
        // Checking selects every loaded user; unchecking clears every flag and also removes each
        // loaded user from the activity's selected_items.
        cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(b);
                    if (!b) {
                        activity.selected_items.remove(adapter.getItem(i));
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected ResourcePager<User> createPager() {
        return new UserPager() {

            @Override
            public PageIterator<User> createIterator(long page) throws Exception {
                // The plain users list is the default, used for any fragment code outside 6 to 10,
                // including the -1 set by onRefresh.
                String params = "/api/users/?" + ServiceUtils.createListParams((int)page, 20);
                switch (activity.fragment) {
                    case 6:
                        // Code 6 adds the activity's projects and locations as item parameters,
                        // passing 1 and 4 respectively to the helper.
                        params = "/api/promoters/by_project_and_location/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createComposeItemsParam(activity.projects, 1)
                                + ServiceUtils.createComposeItemsParam(activity.locations, 4);
                            break;
                    case 7:
                        params = "/api/promoters/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createComposeFilterParams(activity.promotersFilter);
                            break;
                    case 8:
                        params = "/api/customers/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createComposeFilterParams(activity.customersFilter);
                        break;
                    case 9:
                        params = "/api/users/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createComposeFilterParams(activity.employeesFilter);
                        break;
                    case 10:
                        // Code 10 is the search case and is the only one that reads search_query.
                        params = "/api/users/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createSearchParam(search_query);
                        break;
                }
                return publicService.getComposeUsers(ApiUtils.getUrl(params));
            }
        };
    }

    @Override
    public void onRefresh() {
        // A refresh while in search mode drops to code -1, so the reload falls through to the
        // unfiltered users list.
        if(activity.fragment == 10)
            activity.fragment = -1;
        super.onRefresh();
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.users_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_users;
    }

    @Override
    public void onLoadFinished(Loader<List<User>> loader, List<User> data) {

        // The header row is only ever made visible here; an empty page leaves it as it was.
        if(data.size() > 0) {
            ll_not_header.setVisibility(View.VISIBLE);
        }

        // Users not already selected take the header checkbox state, so with select-all on every
        // newly loaded page arrives selected.
        for (User user : data) {
            if(!user.isSelected())
                user.setSelected(cb_message.isChecked());
        }
            // Users that match an id in from_activity_ids are then forced to selected, overriding
            // an unchecked header box.
            if(activity.from_activity_ids.size() > 0) {
                for (User user : data) {
                    for (User id : activity.from_activity_ids) {
                        if (user.getId() == id.getId()) {
                            user.setSelected(true);
                        }
                    }
                }
            }

        super.onLoadFinished(loader, data);
    }

    @Override
    protected SingleTypeAdapter<User> createAdapter(List<User> items) {
        // The adapter is kept in a field because the checkbox listeners and the click handler read
        // and change its items.
        return adapter = new ComposeListAdapter(getActivity(), items, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The flag flips either way, but the user is removed from selected_items in both cases;
        // this method never adds to that list.
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        adapter.notifyDataSetChanged();
        activity.selected_items.remove(adapter.getItem(position));
    }

    @Override
    public void forceRefresh() {
        super.forceRefresh();
    }

    /**
     * The query only affects the request when the activity's fragment code is 10.
     */
    public void onSearch(String search) {
        search_query = search;
        refreshWithProgress();
    }
}

/*
 * Pages active projects from the server and lets the user toggle them. On Apply, it stores the
 * chosen projects on ComposeRecipientsTabActivity and clears that activity's city, channel and
 * location lists. Cancel and Apply both post the Integer 11 on the default EventBus, leaving the
 * next step to its subscribers. Because the other lists are cleared, the next location query built
 * by ComposeLocationListFragment sends "city=all" and "channel=all" together with the new
 * projects.
 */
package com.obmenia.lenzofleet.ui.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.BaseItemPager;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.BaseItem;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ComposeProjectListFragment extends PagedItemFragment<BaseItem> implements View.OnClickListener {

    @Inject
    PublicService publicService;
    private int actionBarHeight;
    private ComposeFilterFirstAdapter adapter;

    //fields
    private ComposeFilterFragment filterFragment;
    private ComposeRecipientsTabActivity activity;

    @Override
    protected ResourcePager<BaseItem> createPager() {
        return new BaseItemPager() {
            @Override
            public PageIterator<BaseItem> createIterator(final long page) throws Exception {
                // Requests only projects with status ACTIVE, 20 per page; unlike the location
                // list, no activity filter is applied.
                return publicService.getBaseItems("/api/projects/?" + ServiceUtils.createListParams((int) page, 20) + "&status=ACTIVE");
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast fails unless the host is ComposeRecipientsTabActivity; onClick writes to its
        // filter lists.
        activity = (ComposeRecipientsTabActivity) getActivity();
        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        TypedValue tv = new TypedValue();
        // Resolves actionBarSize from the theme and converts it to pixels for the current display
        // metrics.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        // The header row takes the action bar height only when a positive value was found.
        if(actionBarHeight > 0) {
            view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
        }

        //views

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_apply = (TextView) view.findViewById(R.id.tv_apply);

        //init listeners
        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);

        filterFragment = new ComposeFilterFragment();

        // The base fragment setup runs after the buttons are wired, and emptyView is only touched
        // after this call.
        super.onViewCreated(view, savedInstanceState);
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_projects));
    }



    @Override
    protected int getLoadingMessage() {
        return R.string.projects_loading;
    }

    @Override
    public void onLoadFinished(Loader<List<BaseItem>> loader,
            List<BaseItem> items) {
        super.onLoadFinished(loader, items);


    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_projects;
    }

    @Override
    protected SingleTypeAdapter<BaseItem> createAdapter(List<BaseItem> items) {
         // Kept in a field so list clicks and Apply work on the same adapter and selection.
         return adapter = new ComposeFilterFirstAdapter(getActivity(), items, 1);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Toggles the tapped item's flag, hands the new selection to the adapter through setSaved,
        // then redraws the rows.
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        adapter.setSaved(adapter.getSelectedItems());
        adapter.notifyDataSetChanged();


    }

    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(getActivity(), getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        show_dialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel leaves all of the activity's filter lists untouched.
                EventBus.getDefault().post(11);
                break;
            case R.id.tv_apply:
                // An empty selection stores a new empty list. Otherwise getSelectedItems is called
                // a second time for the assignment.
                if(adapter.getSelectedItems().size() > 0) {
                    activity.projects =  adapter.getSelectedItems();
                } else {
                    activity.projects = new ArrayList<>();
                }
                // set other filter data to empty
                activity.cities = new ArrayList<>();
                activity.channels = new ArrayList<>();
                activity.locations = new ArrayList<>();

                EventBus.getDefault().post(11);
                break;
        }
    }



}

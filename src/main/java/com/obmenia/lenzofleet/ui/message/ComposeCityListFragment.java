/*
 * Lets the user pick cities as message recipients from a paged server list inside
 * ComposeRecipientsTabActivity. Each page holds 20 cities and is limited to the projects already
 * chosen on the host, or to all projects when none are chosen. Row taps toggle selection in the
 * adapter. Apply writes the selected cities into the host's cities field, Cancel keeps the field
 * as it was, and both post the integer 11 on the default EventBus. The fragment depends on that
 * host activity because it reads and writes the host's fields directly.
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

public class ComposeCityListFragment extends PagedItemFragment<BaseItem> implements View.OnClickListener {


    @Inject
    PublicService publicService;

    private int actionBarHeight;
    private ComposeRecipientsTabActivity activity;

    private ComposeFilterFirstAdapter adapter;

    private ComposeFilterFragment filterFragment;

    @Override
    protected ResourcePager<BaseItem> createPager() {
        // Each page request reads activity.projects afresh, so activity must already be set by
        // onCreateView; e.g. with two projects chosen, page 1 requests "/api/cities/?" +
        // createListParams(1, 20) + createComposeItemsParam(projects, 1).
        return new BaseItemPager() {
            @Override
            public PageIterator<BaseItem> createIterator(long page)
                    throws Exception {

                if (activity.projects.size() > 0)
                    return publicService.getBaseItems("/api/cities/?" + ServiceUtils.createListParams((int) page, 20) + ServiceUtils.createComposeItemsParam(activity.projects, 1));
                else
                    return publicService.getBaseItems("/api/cities/?" + ServiceUtils.createListParams((int) page, 20) + "&project=all");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any host other than ComposeRecipientsTabActivity makes this cast throw
        // ClassCastException.
        activity = (ComposeRecipientsTabActivity) getActivity();
        return inflater.inflate(R.layout.compose_filter_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TypedValue tv = new TypedValue();
        // Converts the theme's action bar size to pixels so the rlAccount bar matches it; an
        // unresolved attribute leaves actionBarHeight at 0, and the bar keeps its layout height.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());

        if (actionBarHeight > 0) {
            view.findViewById(R.id.rlAccount).getLayoutParams().height = actionBarHeight;
        }

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_apply = (TextView) view.findViewById(R.id.tv_apply);

        tv_cancel.setOnClickListener(this);
        tv_apply.setOnClickListener(this);

        filterFragment = new ComposeFilterFragment();

        super.onViewCreated(view, savedInstanceState);
        // Written after the superclass call, which handles the view first.
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_cities));
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading_cities;
    }


    @Override
    public void onLoadFinished(Loader<List<BaseItem>> loader, List<BaseItem> items) {

        super.onLoadFinished(loader, items);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_cities;
    }

    @Override
    protected SingleTypeAdapter<BaseItem> createAdapter(List<BaseItem> items) {
        // Stored in a field because row clicks and Apply both query the adapter's selection.
        adapter = new ComposeFilterFirstAdapter(getActivity(), items, 2);
        return adapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Toggles the item's selected flag, stores the resulting selection through setSaved, then
        // redraws the rows.
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        adapter.setSaved(adapter.getSelectedItems());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(getActivity(), getString(
                R.string.error), error);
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
                // Cancel sends the same event as Apply without touching activity.cities.
                EventBus.getDefault().post(11);
                break;
            case R.id.tv_apply:
                // When nothing is selected, Apply stores a new empty list, which clears any
                // earlier city choice on the host.
                if (adapter.getSelectedItems().size() > 0)
                    activity.cities = adapter.getSelectedItems();
                else
                    activity.cities = new ArrayList<BaseItem>();
                EventBus.getDefault().post(11);
                break;
            default:
                break;
        }
    }
}

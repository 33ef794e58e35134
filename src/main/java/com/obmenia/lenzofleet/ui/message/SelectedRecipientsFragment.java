/*
 * Shows the recipients already chosen, read straight from the host ComposeRecipientsTabActivity's
 * selected_items by a loader, with swipe-to-refresh turned off. Clicking a user removes it from
 * that list and reloads. The header checkbox, relabelled as deselect-all, opens a confirmation
 * dialog; confirming clears every selection flag, empties the loaded users out of selected_items
 * and reloads, while cancelling just unchecks the box. forceRefresh keeps the header row visible
 * only while selected_items holds at least one user.
 */
package com.obmenia.lenzofleet.ui.message;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.loader.ThrowableLoader2;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.ui.ItemListFragment;
import com.obmenia.lenzofleet.widget.SureDialog;

import java.util.List;

public class SelectedRecipientsFragment extends ItemListFragment<User> {

    private ComposeRecipientsTabActivity tabActivity;
    private SureDialog sureDialog;
    private LinearLayout ll_not_header;
    public CheckBox cb_message;
    private ComposeListAdapter adapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.compose_list_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabActivity = (ComposeRecipientsTabActivity) getActivity();
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_recipients));
        ll_swipe_refresh.setEnabled(false);
        ll_not_header = (LinearLayout)view.findViewById(R.id.ll_check_box);
        TextView tv_cb = (TextView)view.findViewById(R.id.tv_cb_select);
        tv_cb.setText(getString(R.string.tv_deselect_all));
        cb_message = (CheckBox) view.findViewById(R.id.cb_other);
        // Only checking the box opens the dialog; the unchecks done by the dialog handler pass
        // through here without reopening it.
        cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    sureDialog.show();
            }
        });
        sureDialog = new SureDialog(getActivity(), getString(R.string.message_recipients_header), getString(R.string.quest_recipients_remove));
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean action_ok) {
                if (action_ok) {
                    // Confirm clears each flag and removes each loaded user from the shared
                    // selected_items list before reloading.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(false);
                        tabActivity.selected_items.remove(adapter.getItem(i));
                    }
                    adapter.notifyDataSetChanged();
                    forceRefresh();

                    // The box is unchecked 100 ms later through a Handler on the current thread,
                    // after forceRefresh has started the reload.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cb_message.setChecked(false);
                        }
                    }, 100);
                } else {
                    // Cancel unchecks at once, which does nothing further since the listener
                    // ignores false.
                    cb_message.setChecked(false);
                }
            }
        });
    }

    @Override
    protected SingleTypeAdapter<User> createAdapter(List<User> items) {
        return adapter = new ComposeListAdapter(getActivity(), items, false);
    }

    @Override
    public void forceRefresh() {
        // The header row follows selected_items: shown when it has users, hidden when it is empty,
        // checked before each reload.
        if(tabActivity.selected_items.size() > 0)
            ll_not_header.setVisibility(View.VISIBLE);
        else
            ll_not_header.setVisibility(View.GONE);
        super.forceRefresh();
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_users;
    }

    @Override
    public Loader<List<User>> onCreateLoader(int id, Bundle args) {
        return new ThrowableLoader2<List<User>>(getActivity(), items) {
            @Override
            public List<User> loadData() throws Exception {
                // The loader returns the activity's own list object, so this fragment shows
                // exactly what selected_items holds at load time.
                return tabActivity.selected_items;
            }
        };
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
        // A click always takes the user out of selected_items, then forceRefresh reloads so the
        // row disappears and the header is rechecked.
        tabActivity.selected_items.remove(adapter.getItem(position));
        adapter.notifyDataSetChanged();
        forceRefresh();
    }

    @Override
    public void onLoadFinished(Loader<List<User>> loader, List<User> data) {

        // An empty result leaves the header as it was; hiding it is done only by forceRefresh.
        if(data.size() > 0) {
            ll_not_header.setVisibility(View.VISIBLE);
        }
        super.onLoadFinished(loader, data);
    }

}

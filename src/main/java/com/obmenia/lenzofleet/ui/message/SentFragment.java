/*
 * Lists sent messages page by page, 20 per page, asking the service with false as the first
 * argument, and lets the user open or delete them. Integer events from the EventBus drive
 * selection mode: 7 flips the checkbox header row, and while that row is visible a click toggles a
 * message's selection instead of opening it. Event 8 on tab 1 with a selection asks for
 * confirmation in a SureDialog; confirming deletes the selected messages in a RoboAsyncTask and
 * reloads on success. Either answer leaves selection mode by resetting the host
 * MessageTabActivity's flag and icon, clearing the preference and posting 7 again.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.domain.MessagePager;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.SureDialog;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class SentFragment extends PagedItemFragment<Message> {

    @Inject
    PublicService publicService;
    private LinearLayout ll_not_header;
    public MessageListAdapter adapter;

    private CheckBox cb_message;
    private AlertDialog loadingDialog;
    private RoboAsyncTask<Boolean> asyncTask;
    private SureDialog sureDialog;

    @Override
    protected ResourcePager<Message> createPager() {
        return new MessagePager() {

            @Override
            public PageIterator<Message> createIterator(final long page) throws Exception {
                // The page number is cast to int for the query parameters, with a fixed page size
                // of 20.
                return publicService.getMessages(false, ServiceUtils.createListParams((int) page, 20));
            }
        };
    }

    public void setCheckAll(boolean is_show_checked) {
        // Nothing happens unless the box is checked; the listener is detached so setting the box
        // does not change every loaded message's flag, then an identical listener is attached
        // again.
        if (cb_message.isChecked()) {
            cb_message.setOnCheckedChangeListener(null);
            cb_message.setChecked(is_show_checked);
            cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(b);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.sent_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_sent;
    }


    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        // The null check covers a load that finishes before onViewCreated has found the checkbox.
        if(cb_message != null) {
            // With select-all checked, every message in the new data is marked selected; an
            // unchecked box leaves existing flags untouched.
            if(cb_message.isChecked()) {
                for (Message item : data) {
                    item.setSelected(cb_message.isChecked());
                }

            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    protected SingleTypeAdapter<Message> createAdapter(List<Message> items) {
        return adapter = new MessageListAdapter(getActivity(), items, false, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Registering here and again in onResume is needed because onStop unregisters; the guard
        // prevents a double registration.
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);

        return inflater.inflate(R.layout.message_inbox_sent_view, null);
    }

    @Override
    public void onDestroyView() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView.setText(getString(R.string.you_do_not_have_any) + " " + getString(R.string.em_messages));
        ll_not_header = (LinearLayout)view.findViewById(R.id.ll_check_box);
        cb_message = (CheckBox) view.findViewById(R.id.cb_other);
        cb_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking or unchecking the header box sets every loaded message's flag to the
                // same value and redraws.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(b);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initSureDialog(String message) {
        sureDialog = new SureDialog(getActivity(), getString(R.string.delete_header), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean action_ok) {
                // Only an OK answer deletes, but both answers leave selection mode on the host
                // activity.
                if(action_ok) {
                    deleteMessages();
                }
                ((MessageTabActivity)getActivity()).is_check_shown = false;
                ((MessageTabActivity)getActivity()).toolbar.setNavigationIcon(R.drawable.menu);
                PreferenceUtils.setMessageVisible("message_check_box_visible", false);
                // Event 7 flips the header rather than setting it, so this hides the header only
                // because it was visible when the dialog opened.
                de.greenrobot.event.EventBus.getDefault().post(7);
                adapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The header row's visibility is the selection-mode test: hidden opens the message,
        // visible toggles its selection.
        if(ll_not_header.getVisibility() != View.VISIBLE) {
            final Intent intent = new Intent(getActivity(), MessageInfoActivity.class);
            intent.putExtra("message_item", adapter.getItem(position));
            // The whole loaded list and the position go along so the detail screen can move
            // between messages; the message is marked read before it opens.
            intent.putExtra("message_list", (ArrayList)items);
            intent.putExtra("select_message_position", position);
            intent.putExtra("message_from", false);
            adapter.getItem(position).setRead(true);
            startActivityForResult(intent, 5);
        } else {
            adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        if(!de.greenrobot.event.EventBus.getDefault().isRegistered(this))
            de.greenrobot.event.EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result carrying message_item names a message to drop from the list; an id of -1
        // triggers a full reload instead.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            if(data.hasExtra("message_item")){
                long id = data.getLongExtra("message_item", -1);
                if(id == -1) {
                    refreshWithProgress();
                }
                // Every item whose id equals the returned one is removed and the adapter is given
                // the list again; for example id 42 at index 3 removes that row.
                for(int i = 0; i < items.size(); i++) {
                    if(items.get(i).getId() == id) {
                        items.remove(i);
                        adapter.setItems(items);
                    }
                }
            }
        }

        // Any return from request 5, whatever its result, redraws so the read flag set before
        // opening is shown.
        if(requestCode == 5){
            adapter.notifyDataSetChanged();
        }

    }

    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 7:
                if(ll_not_header.getVisibility() != View.VISIBLE)
                    ll_not_header.setVisibility(View.VISIBLE);
                else
                    ll_not_header.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();

                break;

            case 8:
                // Only tab 1 reacts, and only with at least one selected message; one selected
                // gets the singular question, more get the plural.
                if(((MessageTabActivity)getActivity()).getCurrentTab() == 1 && adapter.getSelectedItems().size() > 0) {
                    if(adapter.getSelectedItems().size() == 1)
                        initSureDialog(getString(R.string.quest_message_delete));
                    else
                        initSureDialog(getString(R.string.quest_messages_delete));
                    sureDialog.show();
                }
                break;
        }
    }

    private void deleteMessages() {
        // The progress dialog is built once and reused; later calls only show it again if it is
        // hidden.
        if(loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(getActivity(), R.string.deleting_messages);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Cancelling the dialog cancels the running deletion task, interrupting it if
                    // it has started.
                    if (asyncTask != null) {
                        asyncTask.cancel(true);
                    }
                }
            });
            loadingDialog.show();
        } else if(!loadingDialog.isShowing())
            loadingDialog.show();


        asyncTask = new RoboAsyncTask<Boolean>(getActivity()) {
            @Override
            public Boolean call() throws Exception {
                // The selected messages are read from the adapter on the background thread when
                // the task runs.
                return publicService.deleteMessages(adapter.getSelectedItems());
            }

            @Override
            protected void onSuccess(final Boolean deleted) throws Exception {
                // The list reloads only when the service reports true; false leaves the list
                // unchanged.
                if(deleted)
                    refreshWithProgress();
                super.onSuccess(deleted);
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // onFinally dismisses the progress dialog whether the deletion succeeded or threw.
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        asyncTask.execute();
    }

}

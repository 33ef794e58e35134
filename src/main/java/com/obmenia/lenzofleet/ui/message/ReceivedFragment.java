/*
 * Extends the sent-messages list to show the inbox. Each page fetch loads 20 received messages
 * and, just before them, the unread count, which onLoadFinished hands to whichever known host
 * shows this list. A delete request (event 8) asks for confirmation first. On confirm, deletion
 * runs in a background task behind a cancelable progress dialog, and the list reloads if the
 * service reports success. Either answer ends selection mode in the host and posts event 7.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.Loader;

import com.github.kevinsawicki.wishlist.SingleTypeAdapter;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.Message;
import com.obmenia.lenzofleet.core.domain.MessagePager;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.SureDialog;

import java.util.List;

import roboguice.util.RoboAsyncTask;

/**
 * Received messages: the sent list's screen, rows and selection mode, for the inbox, in a
 * ReceivedListActivity or in the first tab of a MessageTabActivity. Each load also fetches the
 * unread count for the host's header; deleting closes selection mode in either host.
 */
public class ReceivedFragment extends SentFragment {

    private AlertDialog loadingDialog;
    private RoboAsyncTask<Boolean> asyncTask;
    private SureDialog sureDialog;
    /**
     * Set on every page fetch and read in onLoadFinished, so the header shows the count from the
     * latest fetch.
     */
    private int unread_count;

    @Override
    protected ResourcePager<Message> createPager() {
        return new MessagePager() {

            @Override
            public PageIterator<Message> createIterator(final long page) throws Exception {
                // Fetched before every page, so each load refreshes the header count; if this call
                // throws, the page is not fetched either.
                unread_count = publicService.getUnreadMessageCount();
                // The long page number is narrowed to int, and each page asks for 20 messages.
                return publicService.getMessages(true, ServiceUtils.createListParams((int) page, 20));
            }
        };
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.inbox_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_inbox;
    }

    @Override
    public void onLoadFinished(Loader<List<Message>> loader, List<Message> data) {
        // Only these two hosts get the count; any other host skips it and still receives the data.
        if (getActivity() instanceof MessageTabActivity)
            ((MessageTabActivity) getActivity()).setUnreadMessages(unread_count);
        else if (getActivity() instanceof ReceivedListActivity)
            ((ReceivedListActivity) getActivity()).setUnreadMessages(unread_count);
        super.onLoadFinished(loader, data);
    }

    @Override
    protected SingleTypeAdapter<Message> createAdapter(List<Message> items) {
        // Kept in the inherited adapter field, which the delete code reads for the selected
        // messages.
        return adapter = new MessageListAdapter(getActivity(), items, true, this);
    }

    /**
     * A row opens the detail as an inbox message (the sent list marks it as sent).
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Marks every intent started for a result through this fragment, not only row clicks,
        // because the extra is added to whatever intent is passed in.
        super.startActivityForResult(intent.putExtra("message_from", true), requestCode);
    }

    @Override
    public void onEventMainThread(Integer eventId) {
        // Events other than 8 go to the sent list's handling.
        if (eventId != 8) {
            super.onEventMainThread(eventId);
            return;
        }
        // In the tabbed screen only the inbox tab (0) acts on a delete request.
        if(getActivity() instanceof MessageTabActivity && ((MessageTabActivity)getActivity()).getCurrentTab() != 0)
            return;
        // Nothing happens with no selection. One selected message uses the singular question, and
        // two or more use the plural.
        if(adapter.getSelectedItems().size() > 0) {
            if(adapter.getSelectedItems().size() == 1)
                initSureDialog(getString(R.string.quest_message_delete));
            else
                initSureDialog(getString(R.string.quest_messages_delete));
            sureDialog.show();
        }
    }

    /**
     * Leaves selection mode in whichever host activity shows this list.
     */
    private void closeCheckMode() {
        // Any host other than MessageTabActivity is cast to ReceivedListActivity; a third kind of
        // host would throw ClassCastException.
        if (getActivity() instanceof MessageTabActivity) {
            ((MessageTabActivity) getActivity()).is_check_shown = false;
            ((MessageTabActivity) getActivity()).toolbar.setNavigationIcon(R.drawable.menu);
        } else {
            ((ReceivedListActivity) getActivity()).is_check_shown = false;
            ((ReceivedListActivity) getActivity()).toolbar.setNavigationIcon(R.drawable.menu);
        }
        PreferenceUtils.setMessageVisible("message_check_box_visible", false);
        de.greenrobot.event.EventBus.getDefault().post(7);
    }

    private void initSureDialog(String message) {
        sureDialog = new SureDialog(getActivity(), getString(R.string.delete_header), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean action_ok) {
                // Deletion starts only on confirm, but selection mode closes and the rows redraw
                // on either answer.
                if(action_ok) {
                    deleteMessages();
                }
                closeCheckMode();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void deleteMessages() {
        // The progress dialog is built once and reused on later deletes. Cancelling it cancels
        // whichever task is current.
        if(loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(getActivity(), R.string.deleting_messages);
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (asyncTask != null) {
                        // Passing true also interrupts the worker thread if the call is already
                        // running.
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
                // Runs off the main thread; the result says whether the service deleted the
                // selected messages.
                return publicService.deleteMessages(adapter.getSelectedItems());
            }

            @Override
            protected void onSuccess(final Boolean deleted) throws Exception {
                // The list reloads only when the service reports true; false leaves the shown rows
                // as they were.
                if(deleted)
                    refreshWithProgress();
                super.onSuccess(deleted);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // onFinally runs after both success and failure, so the dialog always closes once
                // the call ends.
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        asyncTask.execute();
    }

}

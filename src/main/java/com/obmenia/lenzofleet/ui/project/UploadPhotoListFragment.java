/*
 * Photo tab of the upload screen: a paged list of the project's uploaded images, an upload view
 * for a new photo, and a selection mode for deleting. The base paged fragment builds its pager
 * from createPager and its adapter from createAdapter, and onLoadFinished adjusts each loaded page
 * before handing it on. The activity drives the fragment by calling uploadFile and deleteItems on
 * the instance the tab adapter holds. It also posts integer events: 10 toggles the check-box
 * header and 26 forces a reload. Deletion asks for confirmation, runs in the background and
 * reloads the list on success.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.obmenia.lenzofleet.core.UploadFilePager;
import com.obmenia.lenzofleet.core.client.PageIterator;
import com.obmenia.lenzofleet.core.domain.UploadFile;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.ResourcePager;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.PagedItemFragment;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;
import com.obmenia.lenzofleet.widget.SureDialog;
import com.obmenia.lenzofleet.widget.UploadFileView;

import de.greenrobot.event.EventBus;

import java.util.List;

import roboguice.util.RoboAsyncTask;

public class UploadPhotoListFragment extends PagedItemFragment<UploadFile> implements UploadFileView.OnActionChangeListener{

    @Inject
    PublicService publicService;
    private UploadFileView ll_upload;
    UploadFilesTabActivity tabActivity;
    /**
     * Select-all box in the check-box header; checking it marks every loaded item selected, and
     * onLoadFinished applies its state to pages loaded later.
     */
    public CheckBox cb_other;
    private LinearLayout ll_not_header;
    public UploadFileListAdapter adapter;
    /**
     * The photo just handed over for upload, kept until the next non-empty load so its local file
     * can be shown on the first row.
     */
    private UploadFile uploadFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Registered here and in onResume, unregistered in onStop and onDestroyView, so events
        // arrive only while the fragment is started; the isRegistered checks prevent a double
        // registration.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        tabActivity = (UploadFilesTabActivity) getActivity();
        return inflater.inflate(R.layout.message_inbox_sent_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ll_upload = finder.find(R.id.ll_upload);
        ll_upload.setOnActionChangeListener(this);
        ll_upload.initView(getActivity());
        listView.setDividerHeight(0);
        ll_not_header = (LinearLayout) view.findViewById(R.id.ll_check_box);
        cb_other = (CheckBox) view.findViewById(R.id.cb_other);
        cb_other.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(isChecked);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets the box with its listener detached, so the items keep their own selections. It acts
     * only while the box is checked, so it can only uncheck the box or leave it checked, and the
     * same select-all listener is then put back.
     */
    public void setCheckAll(boolean checkAll) {
        if (cb_other.isChecked()) {
            cb_other.setOnCheckedChangeListener(null);
            cb_other.setChecked(checkAll);
            cb_other.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(isChecked);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts the upload in the header view for the activity's project and remembers the file for
     * onLoadFinished; the view reports back through onAction.
     */
    public void uploadFile(UploadFile uploadFile){
        this.uploadFile = uploadFile;
        ll_upload.uploadFile(uploadFile, tabActivity.project_id);
    }

    public void deleteItems(){
        // Exactly one selected item gets the singular question; zero or several items get the
        // plural one.
        if (adapter.getSelectedItems().size() == 1)
            initSureDialog(getString(R.string.quest_file_delete));
        else
            initSureDialog(getString(R.string.quest_files_delete));
    }

    @Override
    protected ResourcePager<UploadFile> createPager() {
        return new UploadFilePager() {
            @Override
            public PageIterator<UploadFile> createIterator(long start) throws Exception {
                // Requests 20 items from the offset the iterator passes, limited to this project
                // and to images by is_image=1; the long offset is narrowed to int.
                return publicService.getUploadFiles(ServiceUtils.createListParams((int) start, 20) + "&project=" + String.valueOf(tabActivity.project_id) + "&is_image=1");
            }
        };
    }

    private void initSureDialog(String message){
        SureDialog sureDialog = new SureDialog(getActivity(), getString(R.string.delete_header), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean yes) {
                if (yes)
                    deleteUploadFiles();
                // Whatever the answer, selection mode ends: the activity's flag and icon are
                // reset, 10 is posted to toggle the headers, and the preference is cleared.
                tabActivity.is_check_shown = false;
                tabActivity.toolbar.setNavigationIcon(R.drawable.back);
                EventBus.getDefault().post(10);
                PreferenceUtils.setMessageVisible("message_check_box_visible", false);
                adapter.notifyDataSetChanged();
            }
        });
        sureDialog.show();
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.upload_files_loading;
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.error_loading_upload_files;
    }

    @Override
    protected SingleTypeAdapter<UploadFile> createAdapter(List<UploadFile> items) {
        return adapter = new UploadFileListAdapter(getActivity(), items, true, this);
    }

    @Override
    public void onLoadFinished(Loader<List<UploadFile>> loader, List<UploadFile> items) {
        // With select-all on, every newly loaded item starts selected, so rows paged in later
        // match the box.
        if (items != null && cb_other != null && cb_other.isChecked())
            for (UploadFile item : items)
                item.setSelected(cb_other.isChecked());
        // After an upload, the first returned item gets the local file and is flagged to show it.
        // The pending file is cleared once any non-empty page arrives, so it is used only once; an
        // empty result keeps it for the next load.
        if (items != null && items.size() > 0 && uploadFile != null) {
            if (uploadFile.getUpload_file() != null) {
                items.get(0).setUpload_file(uploadFile.getUpload_file());
                items.get(0).setShowFile(true);
            }
            uploadFile = null;
        }
        super.onLoadFinished(loader, items);
    }

    @Override
    public void onAction(int id) {
        // Code 12 reloads with a progress indicator and 14 shows the server error; other codes
        // from the upload view are ignored.
        switch (id) {
            case 12:
                refreshWithProgress();
                break;
            case 14:
                showError(getString(R.string.server_error));
                break;
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Event 26 forces a reload; event 10 flips the check-box header between shown and gone on each
     * post, then redraws the list.
     */
    public void onEventMainThread(Integer eventId) {
        switch (eventId) {
            case 26:
                forceRefresh();
                break;
            case 10:
                if (ll_not_header.getVisibility() != View.VISIBLE)
                    ll_not_header.setVisibility(View.VISIBLE);
                else
                    ll_not_header.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                break;
        }
    }

    private void showError(String error){
        MessageDialog show_dialog = new MessageDialog(getActivity(), getString(R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        show_dialog.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Taps toggle an item's selection only while the check-box header is showing; otherwise
        // only the base behaviour runs.
        if (ll_not_header.getVisibility() == View.VISIBLE) {
            adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, sends the currently selected items to deleteFiles
     * off the main thread and reports the outcome; onFinally closes the dialog after success or
     * failure.
     */
    private void deleteUploadFiles(){
        final AlertDialog loadingDialog = LightProgressDialog.create(getActivity(), R.string.deleting_files);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        final RoboAsyncTask<Boolean> asyncTask = new RoboAsyncTask<Boolean>(getActivity()){
            @Override
            public Boolean call() throws Exception {
                return publicService.deleteFiles(adapter.getSelectedItems());
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                // The list reloads only when deletion reports true; otherwise the user is told.
                if (aBoolean)
                    refreshWithProgress();
                else
                    showError(getString(R.string.server_error));
                super.onSuccess(aBoolean);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // An exception during deletion shows its message in the error dialog, and the list
                // is not reloaded.
                showError(e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        asyncTask.execute();
    }
}

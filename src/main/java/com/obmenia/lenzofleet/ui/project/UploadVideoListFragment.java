/*
 * Shows a paged list of a project's upload files, fetched with is_image=0, with a header row for a
 * single upload in progress and a select-all checkbox used for deleting several files. Pages come
 * from publicService using the host activity's project_id. The upload row reports its outcomes to
 * onAction, which refreshes the list, shows an error or offers a retry. An Integer event 10 on
 * EventBus toggles the checkbox header, and the delete confirmation posts that same event after
 * either choice. The uploadFile field keeps the latest upload until a load made after the upload
 * row is hidden uses it.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class UploadVideoListFragment extends PagedItemFragment<UploadFile> implements UploadFileView.OnActionChangeListener {

    UploadFilesTabActivity tabActivity;
    private UploadFileView ll_upload;
    /**
     * Last file passed to uploadFile(); it is read by onLoadFinished and by the retry dialog shown
     * when compression fails.
     */
    private UploadFile uploadFile;
    public UploadFileListAdapter adapter;
    private LinearLayout ll_not_header;
    public CheckBox cb_other;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // The host must be an UploadFilesTabActivity, or this cast throws; project_id, toolbar and
        // is_check_shown are read from it later.
        tabActivity = (UploadFilesTabActivity) getActivity();
        // The guard is needed because onResume registers too, and greenrobot EventBus refuses a
        // second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);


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
        // Ticking or unticking select-all copies that state onto every item loaded so far, then
        // redraws the list.
        cb_other.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.getItem(i).setSelected(isChecked);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * This only acts while the box is ticked; when it is unticked the call does nothing, even with
     * true. The listener is detached while the box changes, so unticking it (for example after one
     * row is deselected) leaves the other rows' selections alone. The same listener is then
     * attached again.
     */
    public void setCheckAll(boolean check_all) {

        if (cb_other.isChecked()) {
            cb_other.setOnCheckedChangeListener(null);
            cb_other.setChecked(check_all);
            cb_other.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setSelected(isChecked);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }

    public void uploadFile(UploadFile uploadFile) {
        this.uploadFile = uploadFile;
        ll_upload.uploadFile(uploadFile, tabActivity.project_id);
    }

    public void deleteItems() {
        // Exactly one selected item gets the singular question. Zero or several get the plural
        // one, and the dialog opens either way.
        if (adapter.getSelectedItems().size() == 1)
            initSureDialog(getString(R.string.quest_file_delete));
        else
            initSureDialog(getString(R.string.quest_files_delete));


    }

    @Override
    protected ResourcePager<UploadFile> createPager() {
        return new UploadFilePager() {
            @Override
            public PageIterator<UploadFile> createIterator(long page) throws Exception {

                // Page size is 20, and the long page number is narrowed to int. Page 2 becomes
                // createListParams(2, 20) followed by "&project=<id>&is_image=0".
                String params = ServiceUtils.createListParams((int) page, 20);
                params += "&project=" + tabActivity.project_id + "&is_image=0";
                return publicService.getUploadFiles(params);
            }
        };
    }

    private void initSureDialog(String message) {
        SureDialog sureDialog = new SureDialog(getActivity(), getString(R.string.delete_header), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean is_sure) {
                // Confirmed or cancelled, selection mode is closed below. Item selection flags are
                // not cleared here, so the delete task, which reads getSelectedItems later on a
                // background thread, still sees them.
                if (is_sure)
                    deleteUploadFiles();
                tabActivity.is_check_shown = false;
                tabActivity.toolbar.setNavigationIcon(R.drawable.back);

                // event 10 toggles the check box header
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
        return adapter = new UploadFileListAdapter(getActivity(), items, false, this);
    }

    @Override
    public void onLoadFinished(Loader<List<UploadFile>> loader,
                               List<UploadFile> items) {

        // While select-all is ticked, items from newly loaded pages arrive already selected, so
        // paging keeps the all-selected state.
        if (cb_other != null && cb_other.isChecked())
            for (UploadFile file : items)
                file.setSelected(cb_other.isChecked());

        // Once the upload row is gone, the stored upload's thumbnail goes onto the first item,
        // which is assumed to be the new upload. The stored upload is then cleared, so it is
        // applied to one load only; a load during compression or upload leaves it kept.
        if (items != null && items.size() > 0) {
            if (uploadFile != null && ll_upload.getVisibility() != View.VISIBLE) {
                if (uploadFile.getUpload_thumbnail() != null) {
                    items.get(0).setUpload_file(uploadFile.getUpload_thumbnail());
                    items.get(0).setShowFile(true);
                }
                uploadFile = null;
            }
        }
        Handler handler = new Handler();

        // Each load schedules one more redraw five seconds later, on the looper of the thread that
        // ran onLoadFinished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }, 5000);

        // Called after the items are adjusted, so the base class gets the items with selection and
        // thumbnail already applied.
        super.onLoadFinished(loader, items);

    }

    @Override
    public void onAction(int action) {

        // 13: upload succeeded, 15: upload failed, 16: compressing failed
        switch (action) {
            case 13:
                // A refresh loads the new upload into the list; onLoadFinished then moves its
                // thumbnail onto the first item.
                refreshWithProgress();
                break;
            case 15:
                showError(getString(R.string.server_error));
                break;
            case 16:
                // Offers to retry the same upload or to discard its local file.
                initSureDialogOnCompress(getString(R.string.error_compressing_file));
                break;
            default:
                break;
        }


    }

    @Override
    public void onDestroyView() {
        // Unregistering happens both here and in onStop; onResume registers again when the
        // fragment returns.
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
     * greenrobot EventBus delivers posted Integers to this method on the main thread. Only id 10
     * is handled, and each one flips the header between visible and gone.
     */
    public void onEventMainThread(Integer event_id) {
        switch (event_id) {
            case 10:
                if (ll_not_header.getVisibility() != View.VISIBLE)
                    ll_not_header.setVisibility(View.VISIBLE);
                else
                    ll_not_header.setVisibility(View.GONE);

                adapter.notifyDataSetChanged();

                break;
        }

    }

    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(getActivity(),
                getString(R.string.error), error);

        // The error dialog cannot be dismissed with back or an outside tap; its dismiss listener
        // does nothing.
        show_dialog.setCancelable(false);

        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        show_dialog.show();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A row tap toggles that row's selection only while the checkbox header is visible;
        // otherwise it only reaches the base class.
        if (ll_not_header.getVisibility() == View.VISIBLE) {
            adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    private void deleteUploadFiles() {

        // A non-cancelable progress dialog covers the list until onFinally dismisses it.
        final AlertDialog loadingDialog = LightProgressDialog.create(getActivity(), R.string.deleting_files);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        RoboAsyncTask<Boolean> asyncTask = new RoboAsyncTask<Boolean>(getActivity()) {
            @Override
            public Boolean call() throws Exception {
                // This runs off the main thread and sends every currently selected item in one
                // call.
                return publicService.deleteFiles(adapter.getSelectedItems());
            }

            @Override
            protected void onSuccess(Boolean is_deleted) throws Exception {
                // The list is reloaded only when the service reports true. A false result leaves
                // the list as it was and says so.
                if (is_deleted) {
                    refreshWithProgress();
                } else {
                    showError(getString(R.string.server_error));
                }
                super.onSuccess(is_deleted);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The exception's message is used as the dialog text.
                showError(e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure, so the progress dialog is always removed.
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        asyncTask.execute();
    }

    @Inject
    PublicService publicService;

    private void initSureDialogOnCompress(String message) {
        // The field is copied into a final local, so the buttons act on the file whose compression
        // failed even if the field changes before the user answers.
        final UploadFile uploadFile = this.uploadFile;
        SureDialog sureDialog = new SureDialog(getActivity(), getString(R.string.error), message);
        sureDialog.setmItemClickListener(new SureDialog.OnActionItemClickListener() {
            @Override
            public void onItemClick(boolean is_sure) {
                // Confirming calls uploadFile() again with the same file; declining calls delete()
                // on its upload file.
                if (is_sure)
                    uploadFile(uploadFile);
                else
                    uploadFile.getUpload_file().delete();
            }
        });
        sureDialog.show();
    }
}

/*
 * Shows one day's history entries for a promoter in a list loaded in the background from the
 * public service. onCreate reads a query fragment and a header text from the launching intent,
 * binds an empty adapter, then loadHistory shows a non-cancelable progress dialog and runs a
 * RoboAsyncTask. The task's call runs off the UI thread and its callbacks run back on the UI
 * thread. On success it swaps in a new adapter over the fetched list. On failure it shows an error
 * dialog that closes the activity when dismissed. The progress dialog is dismissed in either case.
 */
package com.obmenia.lenzofleet.ui.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.History;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.widget.ListViewScrolls;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class HistoryDetailListActivity extends BaseActivity {

    private HistoryDetailListAdapter adapter;
    /**
     * Starts empty so the list can be bound in initFields before any data arrives; onSuccess
     * replaces this reference with the fetched list rather than filling it.
     */
    private List<History> historyList = new ArrayList<>();
    private ListViewScrolls listViewScrolls;

    /**
     * Kept so the progress dialog's cancel listener can cancel the running request.
     */
    private RoboAsyncTask<List<History>> asyncTask;

    private AlertDialog loadingDialog;
    /**
     * Extra query text from the "history_param" extra, appended after the paging parameters as
     * "..." + "&" + param.
     */
    private String param;
    private String header;
    private TextView tv_header_name;

    @Inject
    private UdidProvider udidProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_detail_list_view);

        initActionBar(true, R.layout.job_header, R.string.promoter_history_header);

        tv_header_name = finder.find(R.id.tv_header_name);
        // Both extras are optional; an empty or missing "history_param" calls finish, while a
        // missing header leaves the layout's default header text.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("history_param")) {
                this.param = getIntent().getStringExtra("history_param");
            }
            if (getIntent().hasExtra("history_header")) {
                this.header = getIntent().getStringExtra("history_header");
            }
            if (TextUtils.isEmpty(param))
                finish();
            if (!TextUtils.isEmpty(header)) {
                tv_header_name.setText(header);
            }
        }
        initFields();

        loadHistory();
    }

    private void initFields() {
        listViewScrolls = finder.find(R.id.list);
        listViewScrolls.setClickable(false);
        // The header view takes position 0 in the ListView, ahead of the adapter's rows.
        listViewScrolls.addHeaderView(getLayoutInflater().inflate(R.layout.history_detail_header, null)); //添加头布局

        adapter = new HistoryDetailListAdapter(this, historyList);
        listViewScrolls.setAdapter(adapter);
    }

    private void loadHistory() {

        // The dialog is built only once and then reused, so a repeated call just reshows it when
        // it is hidden.
        if (loadingDialog == null) {
            loadingDialog = LightProgressDialog.create(this,
                    R.string.loading_histories);
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (asyncTask != null)
                        asyncTask.cancel(true);
                }
            });
            loadingDialog.show();
        } else {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }


        asyncTask = new RoboAsyncTask<List<History>>(this) {
            @Override
            public List<History> call() throws Exception {

                // Runs on the background thread: builds a client from the injected UdidProvider
                // and requests page 1 with 200 entries, with param joined on by "&".
                DefaultClient client = new DefaultClient(udidProvider);
                return new PublicService(client).getHistories(ServiceUtils.createListParams(1, 200)
                        + "&" + param);
            }

            @Override
            protected void onSuccess(List<History> history) throws Exception {
                // Both the list and the adapter are replaced and the new adapter is reattached,
                // which drops the empty adapter bound in initFields; a divider height of 0 removes
                // the row separators.
                HistoryDetailListActivity.this.historyList = history;
                HistoryDetailListActivity.this.adapter = new HistoryDetailListAdapter(HistoryDetailListActivity.this, HistoryDetailListActivity.this.historyList);
                HistoryDetailListActivity.this.adapter.notifyDataSetChanged();
                HistoryDetailListActivity.this.listViewScrolls.setAdapter(HistoryDetailListActivity.this.adapter);
                HistoryDetailListActivity.this.listViewScrolls.setDividerHeight(0);
                super.onSuccess(history);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // The error dialog finishes the activity when dismissed, so a failed load leaves
                // this screen.
                showError(e.getMessage());
                super.onException(e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after both success and failure, so the progress dialog is closed whatever
                // the outcome.
                loadingDialog.dismiss();
                super.onFinally();
            }
        };
        asyncTask.execute();
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * The dialog is non-cancelable, so the user must use its button, and its dismissal then closes
     * the activity.
     */
    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(this, getString(
                R.string.error), error);
        show_dialog.setCancelable(false);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        show_dialog.show();
    }
}

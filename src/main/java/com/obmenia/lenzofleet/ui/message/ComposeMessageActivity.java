/*
 * Builds a message from a title, a body, push and/or email delivery and a recipient list, and
 * sends it in the background through PublicService. Recipients come first from the "user_ids"
 * extra. ComposeRecipientsTabActivity (request code 11) can add more, and the two lists are merged
 * by user id. send() validates the form, shows a modal progress dialog and runs a RoboAsyncTask. A
 * true result shows a toast and closes the screen; a false result or an exception shows an error
 * dialog.
 */
package com.obmenia.lenzofleet.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.domain.User;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.ServiceUtils;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.ArrayList;

import roboguice.util.RoboAsyncTask;

public class ComposeMessageActivity extends BaseActivity {

    //fields

    private EditText et_title;
    private EditText et_message_body;
    private LinearLayout ll_recipients;
    private TextView tv_selected_recipients;
    private CheckBox cb_push;
    private CheckBox cb_email;

    /**
     * Recipients passed in at launch. After each picker result it is replaced by the merged list,
     * which is also what the picker receives next time.
     */
    private ArrayList<User> from_activity_ids;
    /**
     * The recipients that send() checks and submits.
     */
    private ArrayList<User> ids;
    private RoboAsyncTask<Boolean> sendTask;

    @Inject
    private UdidProvider udidProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_message);

        initActionBar(true, R.layout.job_header, R.string.empty_string);

        // A missing extra, or one holding null, leaves an empty list so the later size checks and
        // loops still work.
        if(getIntent().hasExtra("user_ids")) {
            from_activity_ids = (ArrayList<User>) getIntent().getSerializableExtra("user_ids");
        }
        if(from_activity_ids == null) {
            from_activity_ids = new ArrayList<>();
        }

        init();
    }

    private void init() {

        //views
        et_title = finder.find(R.id.et_title);
        et_message_body = finder.find(R.id.et_message_bodyody);
        ll_recipients = finder.find(R.id.ll_recipients);
        tv_selected_recipients = finder.find(R.id.tv_selected_recipients);
        cb_push = finder.find(R.id.cb_push);
        // Push delivery is on by default, so the send-type check passes unless the user unchecks
        // it.
        cb_push.setChecked(true);
        cb_email = finder.find(R.id.cb_email);

        ids = new ArrayList<>();
        // With preset recipients, ids points to the same list object as from_activity_ids, not a
        // copy.
        if(from_activity_ids.size() > 0) {
            ids = from_activity_ids;
        }
        //prepared recipients to be sent
        tv_selected_recipients.setText(String.valueOf(from_activity_ids.size()));
        

        //init listeners

        ll_recipients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ComposeMessageActivity.this, ComposeRecipientsTabActivity.class);
                intent.putExtra("user_ids", from_activity_ids);
                // Request code 11 is matched in onActivityResult, and the current recipients are
                // passed so the picker can start from them.
                startActivityForResult(intent, 11);
            }
        });

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compose_message, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result, or one without "user_ids", leaves both lists and the counter
        // unchanged.
        if(requestCode == 11 && resultCode == RESULT_OK) {
            if(data.hasExtra("user_ids")) {
                ids = (ArrayList<User>) data.getSerializableExtra("user_ids");

                //Combine previously prepared recipients ids with new ones
                for(User from_id : from_activity_ids) {
                    // Adds each earlier recipient whose id is missing from the returned list. For
                    // example, returned [A, B] and earlier [B, C] give [A, B, C], so every earlier
                    // recipient stays.
                    boolean must_add = true;
                    for(User id : ids) {
                        if (id.getId() == from_id.getId()) {
                            must_add = false;
                        }
                    }
                    if(must_add) {
                        ids.add(from_id);
                    }
                }

                // Both fields now point to the merged list.
                from_activity_ids = ids;

                tv_selected_recipients.setText(String.valueOf(ids.size()));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.m_send:

                send();
                break;
            default:
                break;
        }

        // Returns true for every item, including those the switch does not handle.
        return true;
    }

    private boolean isSendTypeSelected() {
        // Sending needs at least one delivery channel checked.
        if(cb_email.isChecked() || cb_push.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    private void showError(String error) {
        MessageDialog show_dialog = new MessageDialog(this, getString(R.string.error), error);
        show_dialog.setCancelable(true);
        show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        show_dialog.show();
    }

    private void send() {

        // Checks run in the order title, body, delivery type, recipients. Only the first failure
        // is reported, and an empty text field also gets focus.
        if(TextUtils.isEmpty(et_title.getText().toString())) {
            showError(getString(R.string.error_on_title_empty));
            et_title.requestFocus();
        } else if(TextUtils.isEmpty(et_message_body.getText().toString())) {
            showError(getString(R.string.error_on_body_empty));
            et_message_body.requestFocus();
        } else if(!isSendTypeSelected()) {
            showError(getString(R.string.error_on_send_type));
        } else if(ids.size() == 0) {
            showError(getString(R.string.error_on_recipients_empty));
        } else {

            final AlertDialog loading_dialog = LightProgressDialog.create(this, R.string.base_loading);
            // The user cannot dismiss the progress dialog; onFinally closes it.
            loading_dialog.setCancelable(false);
            loading_dialog.show();

            sendTask = new RoboAsyncTask<Boolean>(this) {
                @Override
                public Boolean call() throws Exception {

                    // call() runs off the main thread and builds a new client and service from the
                    // injected UdidProvider for this one request.
                    DefaultClient client = new DefaultClient(udidProvider);

                    return new PublicService(client).sendMessage(et_title.getText().toString(),
                            et_message_body.getText().toString(),
                            ServiceUtils.getUserIds(ids),
                            cb_push.isChecked(),
                            cb_email.isChecked());



                }

                @Override
                protected void onSuccess(Boolean aBoolean) throws Exception {
                    // The boolean result decides between closing with a success toast and staying
                    // open with an error dialog.
                    if(aBoolean) {
                        ToastUtils.show(ComposeMessageActivity.this, R.string.success_message_send);
                        ComposeMessageActivity.this.finish();
                    } else {
                        showError(getString(R.string.error_on_sending_message));
                    }
                    super.onSuccess(aBoolean);
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // The exception's message becomes the dialog text.
                    showError(e.getMessage());
                    super.onException(e);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    // Runs after success and failure alike, so the progress dialog is always
                    // closed.
                    loading_dialog.dismiss();
                    super.onFinally();
                }
            };

            sendTask.execute();
        }
    }

}

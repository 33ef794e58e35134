/*
 * Lets a user change their password. Three fields (old, new and repeated new) gate a save button,
 * and a click first checks that the two new entries match. A background task then posts the change
 * through a fresh client and user service while a non-cancelable progress dialog is shown. Success
 * shows a message whose dismissal opens the login screen and closes this activity. Failure shows
 * the server's response body in an error dialog.
 */
package com.obmenia.lenzofleet.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.core.service.UserService;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.SlidingBaseActivity;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;
import com.obmenia.lenzofleet.widget.MessageDialog;

import roboguice.util.RoboAsyncTask;

public class ChangePassAcitivty extends SlidingBaseActivity {

    /**
     * Built lazily on the first save and reused afterwards; the task's onFinally dismisses it.
     */
    private AlertDialog loading_dialog;
    private EditText et_new_password;
    private EditText et_re_new_password;
    private EditText et_old_password;
    private Button btn_save;

    /**
     * Success message; dismissing it is what leads to login, so it is made non-cancelable.
     */
    private MessageDialog dialog;

    @Inject
    private UdidProvider udidProvider;
    /**
     * Latest change-password task, kept so the progress dialog's cancel listener can cancel it.
     */
    private RoboAsyncTask<Boolean> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_pass_view);

        dialog = new MessageDialog(this, getString(R.string.success), getString(R.string.on_changed_pass));
        dialog.setCancelable(false);

        et_new_password = finder.find(R.id.et_new_password);
        et_re_new_password = finder.find(R.id.et_re_new_password);
        et_old_password = finder.find(R.id.et_old_password);
        TextWatcher updater = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                updateEnablement();
            }
        };
        et_new_password.addTextChangedListener(updater);
        et_re_new_password.addTextChangedListener(updater);
        et_old_password.addTextChangedListener(updater);

        btn_save = finder.find(R.id.btn_save);
        // Starts disabled; updateEnablement turns it on only once all three fields hold text.
        btn_save.setEnabled(false);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the two new entries differ, the click does nothing and no request is sent.
                if (comparePass())
                    handleChangePass();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Reached only through the success dialog, so the login screen follows a completed
                // change.
                startActivity(new Intent(ChangePassAcitivty.this, LoginActivity.class));
                finish();
            }
        });

        initActionBar(R.id.tvTitle, R.string.reset_pass_header, false);
    }

    private void handleChangePass() {
        // The first click builds and shows the dialog. Later clicks reuse it and show it only if
        // it is hidden.
        if (loading_dialog == null) {
            loading_dialog = LightProgressDialog.create(this, R.string.base_loading);
            loading_dialog.setCancelable(false);
            loading_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (task != null)
                        task.cancel(true);

                }
            });
            loading_dialog.show();
        } else {
            if (!loading_dialog.isShowing())
                loading_dialog.show();
        }

        task = new RoboAsyncTask<Boolean>(this) {
            @Override
            public Boolean call() throws Exception {
                // Builds a plain client from the device id provider for each attempt, not the
                // account-backed client.
                DefaultClient client = new DefaultClient(udidProvider);
                UserService userService = new UserService(client);
                HttpRequest req = userService.changePassword(et_old_password.getText().toString(), et_new_password.getText().toString());
                // Any non-OK status becomes an exception carrying the response body, which
                // onException then shows as the error text.
                if (!req.ok()) {
                    throw new Exception(req.body());
                } else {
                    return true;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                showError(e.getMessage());
            }

            @Override
            protected void onSuccess(Boolean aBoolean) throws Exception {
                // call only ever returns true, so the success dialog appears whenever the request
                // succeeds.
                if (aBoolean)
                    dialog.show();
                super.onSuccess(aBoolean);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after both success and failure, so the progress dialog is closed on either
                // outcome.
                loading_dialog.dismiss();
                super.onFinally();
            }
        };
        task.execute();

    }

    private boolean otherEnabled() {

        // True only when all three fields are non-empty; whether the new entries match is checked
        // on click, not here.
        return !TextUtils.isEmpty(et_new_password.getText()) &&
                !TextUtils.isEmpty(et_re_new_password.getText()) &&
                !TextUtils.isEmpty(et_old_password.getText());
    }

    private boolean comparePass() {
        String new_pass = et_new_password.getText().toString();
        String re_new_pass = et_re_new_password.getText().toString();

        // Exact, case-sensitive comparison: "abc" against "abc " fails because the trailing space
        // counts.
        return new_pass.equals(re_new_pass);
    }

    private void updateEnablement() {

        btn_save.setEnabled(otherEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the sliding menu; every item, home included, still falls through
        // to the base handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Show an error dialog modally.
     *
     * @param error message to show
     */
    private void showError(final String error) {

        // Separate from the success dialog and with an empty dismiss listener, so closing an error
        // keeps the user here to retry.
        MessageDialog dialog = new MessageDialog(this, getString(R.string.error), error);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.show();
    }

}

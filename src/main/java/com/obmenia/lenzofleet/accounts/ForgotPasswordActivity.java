/*
 * Runs the forgot-password screen: the user types or picks an email, and Send is enabled only
 * while that text passes `AccountUtils.validateEmail`. Pressing Send shows a progress dialog and
 * runs a background task that asks `UserService` to start a password reset. Any failure ends in an
 * error dialog whose dismissal refocuses the email field. Success shows a message dialog whose
 * dismissal finishes the activity. Up and Back both finish with RESULT_CANCELED.
 */
package com.obmenia.lenzofleet.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.core.service.UserService;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;
import com.obmenia.lenzofleet.widget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class ForgotPasswordActivity extends BaseActivity {

	private Button btn_send;
	private AutoCompleteTextView et_email;

	private AccountManager accountManager;
	private MessageDialog dialog;
	private RoboAsyncTask<Boolean> forgotTask;
	private AlertDialog loading_dialog;
	@Inject
	private UdidProvider udidProvider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pass);
		initActionBar(true, R.layout.job_header, R.string.forgot_pass_header);

		// The success dialog is built once and cannot be cancelled, so dismissing it is the only
		// way out of it, and the listener set below turns that dismissal into `finish()`.
		dialog = new MessageDialog(this,
				getString(R.string.success),
				getString(R.string.on_forgot_pass_email));
		dialog.setCancelable(false);
		accountManager = AccountManager.get(this);
		// Every edit re-runs the validation, so Send follows the current text rather than the text
		// at the last click.
		TextWatcher watcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable editable) {
				updateEnablement();
			}
		};

		et_email = finder.find(R.id.et_email);
		et_email.addTextChangedListener(watcher);
		et_email.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				getEmailAddresses()));

		btn_send = finder.find(R.id.btn_send);
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handleForgotPass();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ForgotPasswordActivity.this.finish();
			}
		});
	}

	private boolean loginEnabled() {
		// `TextUtils.isEmpty` is true for null or zero length, so `validateEmail` is only asked
		// about non-empty text.
		return !TextUtils.isEmpty(et_email.getText())
				&& AccountUtils.validateEmail(et_email.getText().toString());
	}

	private void updateEnablement() {
		boolean enable = loginEnabled();
		btn_send.setEnabled(enable);
	}

	private List<String> getEmailAddresses() {
		// Suggestions are the names of accounts of type "com.google"; with no such accounts the
		// list is empty and the field offers no dropdown.
		Account[] accts = accountManager.getAccountsByType("com.google");

		List<String> emails = new ArrayList<String>(accts.length);
		for (Account acct : accts) {
			emails.add(acct.name);
		}

		return emails;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow acts as a cancel; the method returns true for every item, handled or not.
		case android.R.id.home:
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private void handleForgotPass() {
		// The progress dialog is created on the first send and reused afterwards, being shown
		// again only if it is not already visible.
		if (loading_dialog == null) {
			loading_dialog = LightProgressDialog.create(this,
					R.string.base_loading);
			loading_dialog.setCancelable(false);
			loading_dialog.show();
		} else {
			if (!loading_dialog.isShowing()) {
				loading_dialog.show();
			}
		}

		// A new task is built on each click, and `call()` reads the email text at the moment it
		// runs.
		forgotTask = new RoboAsyncTask<Boolean>(this) {
			@Override
			public Boolean call() throws Exception {

				DefaultClient client = new DefaultClient(udidProvider);
				UserService userService = new UserService(client);
				HttpRequest request = userService.forgotPassword(et_email
						.getText().toString());
				// Two failure paths exist: a response that is not OK throws with the raw body as
				// its message, and an OK body whose JSON has "status" equal to "fail" throws with
				// its "message". For example, {"status":"fail","message":"Unknown email"} shows
				// "Unknown email". A body with no status, or any other status, counts as success,
				// and a body that is not JSON throws a JSONException whose message is shown.
				if (!request.ok()) {
					throw new Exception(request.body());
				}
				JSONObject errorObj = new JSONObject(request.body());
				if (errorObj.has("status")
						&& errorObj.optString("status").equals("fail")) {
					throw new Exception(errorObj.optString("message"));
				}
				return true;
			}

			@Override
			protected void onException(final Exception e)
					throws RuntimeException {
				showError(e.getMessage());
				super.onException(e);
			}

			@Override
			protected void onSuccess(Boolean aBoolean) throws Exception {
				// `call()` returns true on every path that does not throw, so reaching here always
				// shows the success dialog.
				if (aBoolean) {
					dialog.show();
				}
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				// `onFinally` runs after either outcome, so the progress dialog is hidden on
				// success and on failure alike.
				loading_dialog.dismiss();
				super.onFinally();
			}
		};
		forgotTask.execute();
	}

	private void showError(String error) {
		// Each error gets a fresh, non-cancellable dialog; dismissing it puts focus back on the
		// email field so the address can be corrected.
		MessageDialog show_dialog = new MessageDialog(this,
				getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				et_email.requestFocus();
			}
		});
		show_dialog.show();

	}

}

/*
 * Lets the user write a comment on one project and send it to the server. onCreate takes the
 * project id from the "project_id" extra and closes the screen when that id is missing or 0. The
 * send menu item either shows an error for an empty body or calls send. send shows a blocking
 * progress dialog and runs sendComment on a background task. On a true result the task closes the
 * screen, otherwise it shows a toast, and in both cases it dismisses the dialog at the end.
 */
package com.obmenia.lenzofleet.ui.project;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.inject.Inject;
import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.service.PublicService;
import com.obmenia.lenzofleet.core.service.UdidProvider;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.LightProgressDialog;
import com.obmenia.lenzofleet.util.JsonSingleHelper;
import com.obmenia.lenzofleet.util.ToastUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

import roboguice.util.RoboAsyncTask;

public class CommentActivity extends BaseActivity {

	/**
	 * Stays 0 unless a non-zero extra is passed; 0 means there is no project and ends the screen.
	 */
	private int project_id;
	private EditText et_sb_text;

	private RoboAsyncTask<Boolean> send_task;

	private AlertDialog dialog;

	@Inject
	private UdidProvider udidProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_feedback_view);
		project_id = 0;

		et_sb_text = finder.find(R.id.et_sb_text);
		if (getIntent().getExtras() != null) {
			if (getIntent().hasExtra("project_id")) {
				project_id = getIntExtra("project_id");
			}
		}
		// finish() does not return from onCreate, so the action bar below is still set up for a
		// screen that is closing.
		if(project_id==0){
			finish();
		}
		initActionBar(R.id.tvTitle, R.string.comment_header, true);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
                break;
            case R.id.m_feed_back:
            	// TextUtils.isEmpty only rejects a zero-length string, so a body made only of
            	// spaces is still sent.
            	if(TextUtils.isEmpty(et_sb_text.getText().toString())){
            		// The error dialog finishes this screen once dismissed, so an empty submit
            		// leaves the screen instead of returning to editing.
            		showError(getString(R.string.error_on_body_empty));
            	}else{
            		send();
            	}      	
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_feed_back, menu);
		return true;
	}

	private void send() {
		// The dialog is not cancelable, so the user cannot start a second send while one is
		// running. onFinally dismisses it on both success and failure, or onDestroy if the screen
		// goes first.
		dialog =  LightProgressDialog.create(this, R.string.base_loading);
		dialog.setCancelable(false);
		dialog.show();

		send_task = new RoboAsyncTask<Boolean>(this) {
			@Override
			public Boolean call() throws Exception {
				DefaultClient client = new DefaultClient(udidProvider);
				PublicService service = new PublicService(client);
				
				return service.sendComment(project_id,et_sb_text.getText().toString());
			}

			protected void onSuccess(Boolean aBoolean) throws Exception {
				// A false result keeps the screen open with the typed text, so the user can try
				// again.
				if (aBoolean) {
					ToastUtils.show(CommentActivity.this, R.string.success_message_send);
					CommentActivity.this.finish();
				} else {
					ToastUtils.show(CommentActivity.this, R.string.error_on_send_comment);
				}
				super.onSuccess(aBoolean);
			}

			@Override
			protected void onException(Exception e)
					throws RuntimeException {
				
				// Anything thrown by call() lands here instead of onSuccess; onFinally still runs
				// afterwards and dismisses the progress dialog.
				JsonSingleHelper.showListError(CommentActivity.this, e, true);

				super.onException(e);
			}

			@Override
			protected void onFinally() throws RuntimeException {

				dialog.dismiss();
				super.onFinally();
			}
		};
		send_task.execute();
	}
	
	@Override
	protected void onDestroy() {
		// The send goes on; only its progress window, tied to this screen, is released.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch; once it is dismissed, the
	 * activity finishes.
	 */
	private void showError(String error){
		MessageDialog show_dialog = new MessageDialog(this,getString(R.string.error), error);
		show_dialog.setCancelable(false);
		show_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CommentActivity.this.finish();
			}
		});
		show_dialog.show();
	}
}

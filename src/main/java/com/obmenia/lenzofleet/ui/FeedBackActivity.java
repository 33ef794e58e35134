/*
 * Shows a text box under an action bar whose home button opens or closes the left menu. The send
 * item checks that text is present. It then passes the text to ApiUtils.sendFeed with the feedback
 * address and subject taken from resources.
 */
package com.obmenia.lenzofleet.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.util.ApiUtils;
import com.obmenia.lenzofleet.widget.MessageDialog;

/**
 * Feedback screen: the text written is sent as an e-mail through the device's mail app.
 */
public class FeedBackActivity extends SlidingBaseActivity {

	private EditText et_sb_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_feedback_view);
		et_sb_text = finder.find(R.id.et_sb_text);
		initActionBar(R.id.tvTitle, R.string.feedback_header, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_feed_back, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				toggle();
				break;
			case R.id.m_feed_back:
				// Empty text is not sent.
				if (TextUtils.isEmpty(et_sb_text.getText().toString())) {
					new MessageDialog(this, getString(R.string.error),
							getString(R.string.error_on_body_empty)).show();
				} else {
					ApiUtils.sendFeed(getString(R.string.feedback_email), et_sb_text.getText().toString(),
							getString(R.string.feedback_subject), this);
				}
				break;
			default:
				break;
		}
		// Both handled items still reach the superclass, so its own handling of the selection also
		// runs.
		return super.onOptionsItemSelected(item);
	}
}

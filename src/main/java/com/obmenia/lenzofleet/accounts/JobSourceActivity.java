/*
 * Lets the user pick one source from Facebook, flyer, friend, web site or free-text "other", and
 * returns the choice as a JobSource. A JobSource passed in under "job_source" is restored into the
 * boxes; otherwise a new one is used. Checkbox listeners write the four fixed flags into that
 * object as boxes change, and checking any box unchecks the rest. The "other" text is copied in
 * only when Done is pressed, and Done's enablement depends on that text while "other" is checked.
 */
package com.obmenia.lenzofleet.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.core.domain.JobSource;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;

public class JobSourceActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private CheckBox sm_fb, sm_flayer, sm_friend, sm_web, sm_other;
	private EditText et_sm_other;
	private Button bt_done, bt_cancel;
	private String other_text;
	private JobSource jobSource;
	private LinearLayout ll_sm_fb, ll_sm_flayer, ll_sm_friend, ll_sm_web,
			ll_sm_other;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_source_view);
		initActionBar(true, R.layout.job_header, R.string.about_job_header);

		// The incoming choice is restored before any listener is attached, so these `setChecked`
		// calls do not reach `onCheckedChanged` or `uncheckAll`, and several flags can show as
		// checked at once.
		if (getIntent().hasExtra("job_source")) {
			jobSource = (JobSource) getIntent().getSerializableExtra(
					"job_source");
		}

		bt_done = finder.find(R.id.bt_done);
		bt_cancel = finder.find(R.id.bt_cancel);
		sm_fb = finder.find(R.id.sm_fb);
		sm_flayer = finder.find(R.id.sm_flayer);
		sm_friend = finder.find(R.id.sm_friend);
		sm_web = finder.find(R.id.sm_web);
		sm_other = finder.find(R.id.sm_other);
		et_sm_other = finder.find(R.id.et_sm_other);
		ll_sm_fb = finder.find(R.id.ll_sm_fb);
		ll_sm_flayer = finder.find(R.id.ll_sm_flayer);
		ll_sm_friend = finder.find(R.id.ll_sm_friend);
		ll_sm_web = finder.find(R.id.ll_sm_web);
		ll_sm_other = finder.find(R.id.ll_sm_other);
		if (jobSource != null) {
			if (jobSource.isFacebook())
				sm_fb.setChecked(true);
			if (jobSource.isFlayer())
				sm_flayer.setChecked(true);
			if (jobSource.isFriend())
				sm_friend.setChecked(true);
			if (jobSource.isWeb_site())
				sm_web.setChecked(true);
			// "Other" counts as chosen whenever its stored text is non-empty.
			if (!TextUtils.isEmpty(jobSource.getOther())) {
				sm_other.setChecked(true);
				et_sm_other.setText(jobSource.getOther());
			}
		}

		// A fresh JobSource is used when none was passed in, so the listeners always have an
		// object to write to.
		if (jobSource == null)
			jobSource = new JobSource();

		sm_fb.setOnCheckedChangeListener(this);
		sm_flayer.setOnCheckedChangeListener(this);
		sm_friend.setOnCheckedChangeListener(this);
		sm_web.setOnCheckedChangeListener(this);
		sm_other.setOnCheckedChangeListener(this);
		// Tapping the row around a box toggles that box through `onClick`, which then fires
		// `onCheckedChanged` just as a direct tap would.
		ll_sm_fb.setOnClickListener(this);
		ll_sm_flayer.setOnClickListener(this);
		ll_sm_friend.setOnClickListener(this);
		ll_sm_web.setOnClickListener(this);
		ll_sm_other.setOnClickListener(this);

		TextWatcher watcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(final Editable editable) {
				updateEnablement();
			}
		};

		et_sm_other.addTextChangedListener(watcher);

		bt_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent new_intent = new Intent();

				// The "other" text is copied only while that box is checked; otherwise it is cleared.
				if (sm_other.isChecked()) {
					jobSource.setOther(et_sm_other.getText().toString());
				} else {
					jobSource.setOther(null);
				}
				// The returned object is the one the checkbox listeners have been updating, with
				// "other" settled just above.
				new_intent.putExtra("job_source", jobSource);
				setResult(RESULT_OK, new_intent);
				finish();
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel returns no data.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

	private boolean otherEnabled() {
		return !TextUtils.isEmpty(et_sm_other.getText());
	}

	private void updateEnablement() {
		// Done tracks the "other" text only while that box is checked; otherwise its current state
		// is left as it is.
		if (sm_other.isChecked()) {
			boolean enable = otherEnabled();
			bt_done.setEnabled(enable);
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Only the four fixed sources have flags here; checking "other" only enables its field,
		// and its text is copied when Done is pressed.
		switch (buttonView.getId()) {
		case R.id.sm_fb:
			jobSource.setFacebook(isChecked);
			break;
		case R.id.sm_flayer:
			jobSource.setFlayer(isChecked);
			break;
		case R.id.sm_friend:
			jobSource.setFriend(isChecked);
			break;
		case R.id.sm_web:
			jobSource.setWeb_site(isChecked);
			break;
		case R.id.sm_other:
			et_sm_other.setEnabled(isChecked);
			updateEnablement();
			break;
		}

		if (isChecked) {
			// For "other", Done was set above from its text, and the text watcher follows it.
			if (buttonView.getId() != R.id.sm_other) {
				bt_done.setEnabled(isChecked);
			}
			// Checking a box clears all the others, which makes the choice single. Each box that
			// actually changes re-enters this method with `isChecked` false and writes false to
			// its own flag; boxes that are already unchecked fire nothing. For example, checking
			// web while Facebook is checked sets `web_site` true, enables Done, and then
			// unchecking Facebook sets `facebook` false.
			uncheckAll(buttonView.getId());
		}
	}

	private void uncheckAll(int id) {
		if (id != R.id.sm_fb) {
			sm_fb.setChecked(false);
		}
		if (id != R.id.sm_flayer) {
			sm_flayer.setChecked(false);
		}
		if (id != R.id.sm_friend) {
			sm_friend.setChecked(false);
		}
		if (id != R.id.sm_web) {
			sm_web.setChecked(false);
		}
		// Unchecking "other" also disables and empties its field. The text watcher then fires, but
		// `updateEnablement` ignores it because "other" is already unchecked at that point.
		if (id != R.id.sm_other) {
			sm_other.setChecked(false);
			et_sm_other.setEnabled(false);
			et_sm_other.setText("");
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up, like Back, ends with RESULT_CANCELED and no choice.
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

	@Override
	public void onClick(View v) {
		// Each row toggles its own box's current state.
		switch (v.getId()) {
		case R.id.ll_sm_fb:
			sm_fb.setChecked(sm_fb.isChecked() ? false : true);
			break;
		case R.id.ll_sm_flayer:
			sm_flayer.setChecked(sm_flayer.isChecked() ? false : true);
			break;
		case R.id.ll_sm_friend:
			sm_friend.setChecked(sm_friend.isChecked() ? false : true);
			break;
		case R.id.ll_sm_web:
			sm_web.setChecked(sm_web.isChecked() ? false : true);
			break;
		case R.id.ll_sm_other:
			sm_other.setChecked(sm_other.isChecked() ? false : true);
			break;
		}
	}
}

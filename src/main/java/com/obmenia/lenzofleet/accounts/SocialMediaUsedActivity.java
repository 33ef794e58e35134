/*
 * Lets the user edit a SocialMedia selection received in the "sm_used" extra and hands the edited
 * object back under the same key. onCreate first restores the checkboxes and the "other" text from
 * the incoming object, then registers listeners. Each tap on a row layout toggles its checkbox,
 * and onCheckedChanged then writes that flag into socialMedia at once. The "other" text is copied
 * only when Done is pressed. Done returns RESULT_OK with the object, while Cancel, the home button
 * and Back return RESULT_CANCELED.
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
import com.obmenia.lenzofleet.core.domain.SocialMedia;
import com.obmenia.lenzofleet.ui.BaseActivity;
import com.obmenia.lenzofleet.ui.TextWatcherAdapter;

public class SocialMediaUsedActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
		View.OnClickListener {

	private Button bt_done, bt_cancel;

	private CheckBox sm_whats_app, sm_fb, sm_twitter, sm_you_tube,
			sm_linked, sm_g_plus, sm_my_space, sm_non, sm_other;

	private LinearLayout ll_sm_whats_app, ll_sm_fb, ll_sm_twitter,
			ll_sm_you_tube, ll_sm_linked, ll_sm_g_plus, ll_sm_my_space,
			ll_sm_non, ll_sm_other;

	private EditText et_sm_other;

	private SocialMedia socialMedia;

	private String other_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.socail_media_used);

		initActionBar(true, R.layout.job_header, R.string.social_media_used_header);

		// The extra may be absent; socialMedia then stays null until a blank one is created
		// further down.
		if (getIntent().hasExtra("sm_used")) {
			socialMedia = (SocialMedia) getIntent().getSerializableExtra(
					"sm_used");
		}

		sm_whats_app = finder.find(R.id.sm_whats_app);
		sm_fb = finder.find(R.id.sm_fb);
		sm_twitter = finder.find(R.id.sm_twitter);
		sm_you_tube = finder.find(R.id.sm_you_tube);
		sm_linked = finder.find(R.id.sm_linked);
		sm_g_plus = finder.find(R.id.sm_g_plus);
		sm_my_space = finder.find(R.id.sm_my_space);
		sm_non = finder.find(R.id.sm_non);
		sm_other = finder.find(R.id.sm_other);
		et_sm_other = finder.find(R.id.et_sm_other);

		ll_sm_whats_app = finder.find(R.id.ll_sm_whats_app);
		ll_sm_fb = finder.find(R.id.ll_sm_fb);
		ll_sm_twitter = finder.find(R.id.ll_sm_twitter);
		ll_sm_you_tube = finder.find(R.id.ll_sm_you_tube);
		ll_sm_linked = finder.find(R.id.ll_sm_linked);
		ll_sm_g_plus = finder.find(R.id.ll_sm_g_plus);
		ll_sm_my_space = finder.find(R.id.ll_sm_my_space);
		ll_sm_non = finder.find(R.id.ll_sm_non);
		ll_sm_other = finder.find(R.id.ll_sm_other);

		// These setChecked calls run before any listener is registered, so they do not call
		// onCheckedChanged; the flags they mirror are already set in socialMedia.
		if (socialMedia != null) {
			
			if(socialMedia.isWhats_app())
				sm_whats_app.setChecked(true);
			
			if(socialMedia.isFacebook())
				sm_fb.setChecked(true);
			
			if(socialMedia.isTwitter())
				sm_twitter.setChecked(true);
			
			if(socialMedia.isYou_tube())
				sm_you_tube.setChecked(true);
			
			if(socialMedia.isLinked_in())
				sm_linked.setChecked(true);
			
			if(socialMedia.isG_plus())
				sm_g_plus.setChecked(true);
			
			if(socialMedia.isMyspace())
				sm_my_space.setChecked(true);
			
			if(socialMedia.isNon())
				sm_non.setChecked(true);
			
			// An empty or null other string leaves the "other" box unchecked and its field blank.
			if(!TextUtils.isEmpty(socialMedia.getOther())) {
				sm_other.setChecked(true);
				et_sm_other.setText(socialMedia.getOther());
			}
		}

		sm_whats_app.setOnCheckedChangeListener(this);
		sm_fb.setOnCheckedChangeListener(this);
		sm_twitter.setOnCheckedChangeListener(this);
		sm_you_tube.setOnCheckedChangeListener(this);
		sm_linked.setOnCheckedChangeListener(this);
		sm_g_plus.setOnCheckedChangeListener(this);
		sm_my_space.setOnCheckedChangeListener(this);
		sm_non.setOnCheckedChangeListener(this);
		sm_other.setOnCheckedChangeListener(this);

		ll_sm_whats_app.setOnClickListener(this);
		ll_sm_fb.setOnClickListener(this);
		ll_sm_twitter.setOnClickListener(this);
		ll_sm_you_tube.setOnClickListener(this);
		ll_sm_linked.setOnClickListener(this);
		ll_sm_g_plus.setOnClickListener(this);
		ll_sm_my_space.setOnClickListener(this);
		ll_sm_non.setOnClickListener(this);
		ll_sm_other.setOnClickListener(this);

		bt_done = finder.find(R.id.bt_done);
		bt_cancel = finder.find(R.id.bt_cancel);

		// This must happen before any checkbox can change, because onCheckedChanged writes into
		// socialMedia without a null check.
		if (socialMedia == null) {
			socialMedia = new SocialMedia();
		}
		
		final TextWatcher watcher = new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable editable) {
				updateEnablement();
			}
		};
		
		et_sm_other.addTextChangedListener(watcher);
		// The text field starts editable only when "other" was restored as checked, for example
		// when the incoming other value is non-empty.
		et_sm_other.setEnabled(sm_other.isChecked());

		bt_done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent new_intent = new Intent();

				// With "other" unchecked, the other value is cleared to null, so text typed
				// earlier is dropped from the result.
				if (sm_other.isChecked()) {
					socialMedia.setOther(et_sm_other.getText().toString());
				} else {
					socialMedia.setOther(null);
				}

				// The same key is used for input and output, so a caller can pass the result
				// straight back in on the next edit.
				new_intent.putExtra("sm_used", socialMedia);

				setResult(RESULT_OK, new_intent);

				finish();
			}
		});

		bt_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCELED);

				finish();
			}
		});
	}
	
	/**
	 * True when the "other" field holds at least one character.
	 */
	private boolean otherEnabled() {
		return !TextUtils.isEmpty(et_sm_other.getText());
	}
	
	/**
	 * Done is gated only while "other" is checked; an empty field disables it. When "other" is
	 * unchecked, Done is left as it is, and onCheckedChanged re-enables it.
	 */
	private void updateEnablement() {
		if (sm_other.isChecked())
			bt_done.setEnabled(otherEnabled());
	}

	/**
	 * Copies each checkbox into its SocialMedia flag. "other" only toggles its text field and
	 * rechecks Done, because its text is saved when Done is pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.sm_whats_app:
			socialMedia.setWhats_app(isChecked ? true : false);
			break;

		case R.id.sm_fb:
			socialMedia.setFacebook(isChecked ? true : false);
			break;

		case R.id.sm_twitter:
			socialMedia.setTwitter(isChecked ? true : false);
			break;

		case R.id.sm_you_tube:
			socialMedia.setYou_tube(isChecked ? true : false);
			break;

		case R.id.sm_linked:
			socialMedia.setLinked_in(isChecked ? true : false);
			break;

		case R.id.sm_g_plus:
			socialMedia.setG_plus(isChecked ? true : false);
			break;

		case R.id.sm_my_space:
			socialMedia.setMyspace(isChecked ? true : false);
			break;

		case R.id.sm_non:
			socialMedia.setNon(isChecked ? true : false);
			break;

		case R.id.sm_other:
			et_sm_other.setEnabled(isChecked ? true : false);
			updateEnablement();
			break;
			
		}
		
		// A change to any checkbox except "other", or unchecking "other", enables Done again.
		if (buttonView.getId() != R.id.sm_other || !isChecked)
			bt_done.setEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the home item is handled, but true is returned for every item, so each menu event
		// counts as consumed.
		switch (item.getItemId()) {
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
		// The default back handling runs first, and the canceled result is set afterwards.
		super.onBackPressed();
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onClick(View v) {

		// Toggling through setChecked fires onCheckedChanged, so a row tap updates socialMedia and
		// the Done state exactly as tapping the box itself would.
		switch (v.getId()) {
		case R.id.ll_sm_whats_app:
			sm_whats_app.setChecked(sm_whats_app.isChecked() ? false : true);
			break;

		case R.id.ll_sm_fb:
			sm_fb.setChecked(sm_fb.isChecked() ? false : true);
			break;

		case R.id.ll_sm_twitter:
			sm_twitter.setChecked(sm_twitter.isChecked() ? false : true);
			break;

		case R.id.ll_sm_you_tube:
			sm_you_tube.setChecked(sm_you_tube.isChecked() ? false : true);
			break;

		case R.id.ll_sm_linked:
			sm_linked.setChecked(sm_linked.isChecked() ? false : true);
			break;

		case R.id.ll_sm_g_plus:
			sm_g_plus.setChecked(sm_g_plus.isChecked() ? false : true);
			break;

		case R.id.ll_sm_my_space:
			sm_my_space.setChecked(sm_my_space.isChecked() ? false : true);
			break;

		case R.id.ll_sm_non:
			sm_non.setChecked(sm_non.isChecked() ? false : true);
			break;

		case R.id.ll_sm_other:
			sm_other.setChecked(sm_other.isChecked() ? false : true);
			break;
		}
	}
}

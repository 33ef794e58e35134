/*
 * Shows the static report layout under an action bar whose home button opens or closes the left
 * menu. Nothing is loaded here.
 */
package com.obmenia.lenzofleet.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.obmenia.lenzofleet.R;

/**
 * Reports screen of the left menu (users other than promoters).
 */
public class ReportActivity extends SlidingBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_view);
		initActionBar(R.id.tvTitle, R.string.lm_reports, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			toggle();
		return super.onOptionsItemSelected(item);
	}
}

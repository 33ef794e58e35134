/*
 * Base activity on top of DialogFragmentActivityLocation that locks the screen to portrait,
 * creates a ViewFinder, and sets a custom title view in the support action bar. The first
 * initActionBar overload also replaces the action bar icon with a transparent color; the other two
 * inflate job_header and show the up button. The intent-extra accessors read from the launching
 * intent, with -1 for a missing int.
 */
package com.obmenia.lenzofleet.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.github.kevinsawicki.wishlist.ViewFinder;
import com.obmenia.lenzofleet.R;

import java.io.Serializable;

public class BaseActivityLocation extends DialogFragmentActivityLocation {

	/**
	 * Created in onCreate, so subclasses can use it only after calling super.onCreate.
	 */
	protected ViewFinder finder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		finder = new ViewFinder(this);
	}

	/**
	 * show_back toggles the home and up button; the layout must contain R.id.tvTitle, or setText
	 * fails on a null view.
	 */
	protected void initActionBar(boolean show_back, int layout_id, int header_id) {
		getSupportActionBar().setHomeButtonEnabled(show_back);
		getSupportActionBar().setDisplayHomeAsUpEnabled(show_back);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		View view = getLayoutInflater().inflate(layout_id, null);
		TextView title = (TextView) view.findViewById(R.id.tvTitle);
		title.setText(header_id);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(view, params);
		// A transparent color as the icon hides the app icon next to the custom view.
		getSupportActionBar().setIcon(android.R.color.transparent);

	}

	/**
	 * Always shows the up button; id must name a TextView inside job_header, and centered adds
	 * Gravity.CENTER.
	 */
	protected void initActionBar(int id, int string_id, boolean centered) {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		View view = getLayoutInflater().inflate(R.layout.job_header, null);
        // Clears the default title so that only the custom view's text appears, although title
        // display stays enabled.
        getSupportActionBar().setTitle("");
		TextView title = (TextView) view.findViewById(id);
		title.setText(string_id);
		ActionBar.LayoutParams params;
		if (centered)
			params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.CENTER);
		else
			params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(view, params);
	}

	/**
	 * Same as the overload above, but with a literal string instead of a string resource id.
	 */
	protected void initActionBar(int id, String string, boolean centered) {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		View view = getLayoutInflater().inflate(R.layout.job_header, null);
        getSupportActionBar().setTitle("");
		TextView title = (TextView) view.findViewById(id);
		title.setText(string);
		ActionBar.LayoutParams params;
		if (centered)
			params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT, Gravity.CENTER);
		else
			params = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		getSupportActionBar().setCustomView(view, params);
	}

	@Override
	protected <V extends Serializable> V getSerializableExtra(final String key) {
		// Unchecked cast: a mismatched extra type throws ClassCastException at the caller's
		// assignment.
		return (V) getIntent().getSerializableExtra(key);
	}

	@Override
	protected int getIntExtra(final String name) {
		// -1 is returned when the extra is absent, which cannot be told apart from a stored -1.
		return getIntent().getIntExtra(name, -1);
	}

	@Override
	protected String getStringExtra(String name) {
		return getIntent().getStringExtra(name);
	}

	@Override
	protected String[] getStringArrayExtra(String name) {
		return getIntent().getStringArrayExtra(name);
	}

}

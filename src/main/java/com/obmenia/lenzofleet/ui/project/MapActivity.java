/*
 * Shows MapFragment inside fl_container under a map header. The fragment is added only on a fresh
 * start, because after recreation the fragment manager restores it.
 */
package com.obmenia.lenzofleet.ui.project;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.obmenia.lenzofleet.R;
import com.obmenia.lenzofleet.ui.BaseActivity;

public class MapActivity extends BaseActivity{
	private MapFragment mapFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_view);
		initActionBar(true,
				R.layout.map_header, R.string.project_map_header);
		if (savedInstanceState == null) {
			mapFragment = new MapFragment();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.add(R.id.fl_container, mapFragment,
					mapFragment.getTag()).addToBackStack(null)
					.commitAllowingStateLoss();
		}
	}
	
	/**
	 * The add went on the back stack, so super pops the map first, and finish then closes the
	 * screen on that same press.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	

}

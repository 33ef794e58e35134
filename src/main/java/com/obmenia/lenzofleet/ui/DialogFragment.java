package com.obmenia.lenzofleet.ui;

import android.os.Bundle;
import android.view.View;

import com.github.kevinsawicki.wishlist.ViewFinder;

import roboguice.fragment.RoboFragment;

/**
 * Base fragment: RoboGuice sets its @Inject fields in onCreate, and finder looks up views of the
 * fragment's own view once it is created.
 */
public class DialogFragment extends RoboFragment {

	protected ViewFinder finder;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		finder = new ViewFinder(view);
	}

	/**
	 * True while the fragment is attached to its activity.
	 */
	protected boolean isUsable() {
		return getActivity() != null;
	}
}

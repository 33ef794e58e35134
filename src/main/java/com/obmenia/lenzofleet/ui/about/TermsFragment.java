/*
 * Shows the terms of use as one string resource, in the same text layout the about page uses.
 */
package com.obmenia.lenzofleet.ui.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;

/**
 * Terms page: the terms of use.
 */
public class TermsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, since the fragment manager adds the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.about_text_view, container, false);
		((TextView) view.findViewById(R.id.tv_text)).setText(R.string.terms_text);
		return view;
	}
}

/*
 * Builds the about page from one formatted string resource, filled with the app name and the
 * versionName that the package manager reports for this app.
 */
package com.obmenia.lenzofleet.ui.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmenia.lenzofleet.R;

/**
 * About page: the app's name, version and what it is for.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_text_view, container, false);
		// Starts empty so the text still formats, with a blank version, if the package lookup
		// throws.
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app always finds itself
		}
		((TextView) view.findViewById(R.id.tv_text)).setText(getString(R.string.about_text,
				getString(R.string.app_name), version));
		return view;
	}
}

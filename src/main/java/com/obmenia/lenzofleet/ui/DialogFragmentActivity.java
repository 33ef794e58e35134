package com.obmenia.lenzofleet.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.inject.Key;
import com.obmenia.lenzofleet.ui.form.FormActivity;
import com.obmenia.lenzofleet.ui.project.ProjectInfoActivity;
import com.obmenia.lenzofleet.util.PreferenceUtils;
import com.obmenia.lenzofleet.widget.LogedOutDialog;
import com.obmenia.lenzofleet.widget.ProjectAlarmDialog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;
import roboguice.RoboGuice;
import roboguice.util.RoboContext;

/**
 * Base of the app's screens: an AppCompat activity whose @Inject fields RoboGuice sets before the
 * subclass's onCreate body runs. From then until paused, and again while resumed, it listens for
 * the app's integer events: 9 (the server answered 403) shows the logged-out dialog, 22 to 25 the
 * project alarm dialog.
 */
public class DialogFragmentActivity extends AppCompatActivity implements RoboContext {

	private final HashMap<Key<?>, Object> scopedObjects = new HashMap<Key<?>, Object>();
	private LogedOutDialog logedOutDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RoboGuice.getInjector(this).injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
		// Registered before the subclass's onCreate body, which may post 24/25 itself.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A screen that finishes in onCreate is never paused.
		EventBus.getDefault().unregister(this);
		try {
			super.onDestroy();
		} finally {
			RoboGuice.destroyInjector(this);
		}
	}

	@Override
	public Map<Key<?>, Object> getScopedObjectMap() {
		return scopedObjects;
	}

	/**
	 * 9: the session is gone (the dialog clears it and leads to sign-in). 22/24: project reminder,
	 * 23/25: project warning; Done opens the screen the alarm is about.
	 */
	public void onEventMainThread(Integer event) {
		switch (event) {
			case 9:
				if (logedOutDialog == null || !logedOutDialog.isShowing()) {
					logedOutDialog = new LogedOutDialog(this);
					logedOutDialog.show();
				}
				break;
			case 22:
			case 23:
			case 24:
			case 25:
				ProjectAlarmDialog alarmDialog = new ProjectAlarmDialog(this, event == 23 || event == 25);
				alarmDialog.setmItemClickListener(new ProjectAlarmDialog.OnActionItemClickListener() {
					@Override
					public void onItemClick(boolean isSaved) {
						Context context = DialogFragmentActivity.this;
						if (isSaved && !(context instanceof ProjectInfoActivity)) {
							startActivity(new Intent(context, ProjectInfoActivity.class)
									.putExtra("project_source", PreferenceUtils.getSavedAlarmProject()));
						} else if (!isSaved && !(context instanceof FormActivity)) {
							startActivity(new Intent(context, FormActivity.class).putExtra("save_form", true));
						}
					}
				});
				alarmDialog.show();
				break;
			default:
				break;
		}
	}

	/**
	 * True while a network connection is up or coming up.
	 */
	protected boolean getNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	protected <V extends Serializable> V getSerializableExtra(final String key) {
		return (V) getIntent().getSerializableExtra(key);
	}

	protected int getIntExtra(final String name) {
		return getIntent().getIntExtra(name, -1);
	}

	protected String getStringExtra(String name) {
		return getIntent().getStringExtra(name);
	}

	protected String[] getStringArrayExtra(String name) {
		return getIntent().getStringArrayExtra(name);
	}
}

/*
 * Opens the login screen at launch and finishes itself at once, so going back from the login
 * screen never returns to this empty activity.
 */
package com.obmenia.lenzofleet.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmenia.lenzofleet.accounts.LoginActivity;

/**
 * Launcher: shows the login form.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}

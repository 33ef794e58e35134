package com.obmenia.lenzofleet.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Light-themed spinner dialog with a message. The private constructor forces callers through
 * create.
 */
public class LightProgressDialog extends ProgressDialog {

	public static AlertDialog create(Context context, int resId) {
		return new LightProgressDialog(context, context.getString(resId));
	}

	private LightProgressDialog(Context context, CharSequence message) {
		super(context, THEME_HOLO_LIGHT);
		setMessage(message);
		setIndeterminate(true);
		setProgressStyle(STYLE_SPINNER);
	}
}

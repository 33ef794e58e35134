/*
 * Creates alert dialogs and dialog builders that use the Holo light theme on Android 4.0 (API 14)
 * and later, and the platform default theme on older versions.
 */
package com.obmenia.lenzofleet.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {

	/**
	 * The constructors are private, so this factory is the only way to get an instance and the
	 * version check always applies.
	 */
	public static AlertDialog create(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return new LightAlertDialog(context, THEME_HOLO_LIGHT);
		else
			return new LightAlertDialog(context);
	}

	private LightAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	private LightAlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends AlertDialog.Builder {

		public static Builder create(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return new Builder(context, AlertDialog.THEME_HOLO_LIGHT);
			else
				return new Builder(context);
		}

		private Builder(Context context) {
			super(context);
		}

		private Builder(Context context, int theme) {
			super(context, theme);
		}
	}

}

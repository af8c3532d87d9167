package com.galnodor.schlock.android.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a titled message with an OK button. The shown dialog is returned so callers can attach
 * listeners to it.
 */
public class AlertUtil {

	public static AlertDialog alert(Context context, int title, int message) {
		return alert(context, title, context.getString(message));
	}

	public static AlertDialog alert(Context context, int title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.show();
		return dialog;
	}
}

/*
 * Adds nothing of its own to DialogPreference and only passes its constructor arguments to the
 * superclass.
 */
package com.galnodor.schlock.android.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class InfoDialogPreference extends DialogPreference {

	public InfoDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InfoDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

/*
 * Shows the about screen by inflating the about layout, with no state or input of its own.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galnodor.schlock.android.R;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}

/*
 * Stand-in for the AdMob banner view, an ad service that can't be had here: a plain view that a
 * layout inflates in the banner's place. It shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

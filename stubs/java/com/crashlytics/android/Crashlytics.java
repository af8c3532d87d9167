/*
 * Stand-in for the Crashlytics crash-report service, which can't be had here: nothing is sent
 * anywhere, and log messages go to the Android log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
	}

	public static void log(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}
}

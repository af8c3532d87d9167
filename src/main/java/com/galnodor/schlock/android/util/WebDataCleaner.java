package com.galnodor.schlock.android.util;

/**
 * Prepares HTML for WebView.loadData, which reads '%', '#', '\' and '?' as URI syntax: each is
 * percent-encoded, '%' first so the added escapes stay intact.
 */
public class WebDataCleaner {

	public static String clean(String data) {
		if (data == null) {
			return null;
		}
		return data.replace("%", "%25").replace("#", "%23").replace("\\", "%5C").replace("?", "%3F");
	}
}

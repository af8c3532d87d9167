/*
 * Contract for a URL-keyed text cache; StripManager holds one and Cache implements it.
 */
package com.galnodor.schlock.android.manager;

import android.content.Context;

public interface Caching {
	
	public String getCachePath (Context context, String url, String prefix);
	
	public void cacheStringForURL (Context context, String url, String value);
	
	public String getCachedStringForURL (Context context, String url);
	
}

/*
 * Shared intent extra key, time spans in milliseconds, and menu item IDs.
 */
package com.galnodor.schlock.android.util;

public class Constants {

	public static final String EXTRA_DATE = "DateExtra";
	/**
	 * 24 × 60 × 60 × 1000; the week value is seven times this.
	 */
	public static final long MILLISECONDS_PER_DAY = 86400000L;
	public static final long MILLISECONDS_PER_WEEK = 604800000L;
	
	// MENU
	
	public static final int SETTINGS_MENU = 0;
	public static final int BOOKMARKS_MENU = 1;
	public static final int ADD_BOOKMARK_MENU = 2;
	
}

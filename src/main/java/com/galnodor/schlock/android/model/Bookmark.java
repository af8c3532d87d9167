package com.galnodor.schlock.android.model;

public class Bookmark {

	public String title;

	public int stripId;

	/**
	 * 1 when the bookmark follows the reader to the next strip, as stored in the database.
	 */
	public int isActive;

	public boolean isActive() {
		return isActive != 0;
	}

	public void setActive(boolean active) {
		isActive = active ? 1 : 0;
	}
}

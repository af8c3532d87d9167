/*
 * Plain holder for one strip's id, chapter link, date and footnote.
 */
package com.galnodor.schlock.android.model;

import java.util.Date;

public class Strip {
	
	public int uid;
	public int chapterId;
	
	public Date stripDate;
	
	public String footnote;
}

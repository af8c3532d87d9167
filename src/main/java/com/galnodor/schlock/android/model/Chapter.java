/*
 * Plain holder for a chapter; bookId links it to its book, and it holds its strips.
 */
package com.galnodor.schlock.android.model;

import java.util.Date;
import java.util.List;

public class Chapter {
	
	public int uid;
	public int bookId;
	
	public String title;
	
	public String imageUrl;
	
	public Date startDate;
	
	public List<Strip> strips;
}

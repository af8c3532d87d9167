/*
 * Plain holder for a book: id, title, image link, start date and its chapters.
 */
package com.galnodor.schlock.android.model;

import java.util.Date;
import java.util.List;

public class Book {
	
	public int uid;

	public String title;
	
	public String imageUrl;
	
	public Date startDate;

	public List<Chapter> chapters;
}

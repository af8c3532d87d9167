/*
 * Plain holder for one blog post's date, author, texts and links, with public fields and no
 * behaviour.
 */
package com.galnodor.schlock.android.model;

import java.util.Date;

public class BlogPost {
	
	public Date date;
	
	public String poster;
	public String title;
	public String description;
	public String content;
	public String url;
	public String commentsUrl;
}

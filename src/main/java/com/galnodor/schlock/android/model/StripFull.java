/*
 * Holds one fully loaded strip: id, date, book and chapter names, footnote, image URLs and cell
 * rectangles. StripManager fills it through the setters and passes the date as text to
 * setStripDateString. toString prints every field as labelled lines. Dates are parsed and printed
 * in UTC with US month names, so the same text gives the same Date whatever the device's zone or
 * language.
 */
package com.galnodor.schlock.android.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

public class StripFull {
	
	private int mUID;

	private Date mStripDate;
	
	private String mBookName;
	private String mChapterName;
	
	private String mFootnote;
	
	private Set<String> mImageURLs;
	
	private List<StripCell> mCells;
	
	public StripFull() {
		
		// Starting with empty collections lets addImageURL and addCell work before any setter. The
		// setters store the given collection itself, replacing these.
		mImageURLs = new TreeSet<String> ();
		mCells = new ArrayList<StripCell> ();
	}

	public int getUid() {
		return mUID;
	}
	public void setUid(int uid) {
		this.mUID = uid;
	}
	public Date getStripDate() {
		return mStripDate;
	}
	public void setStripDate(Date stripDate) {
		this.mStripDate = stripDate;
	}
	public String getFootnote() {
		return mFootnote;
	}
	public void setFootnote(String footnote) {
		this.mFootnote = footnote;
	}
	public String getBookName() {
		return mBookName;
	}
	public void setBookName(String bookName) {
		this.mBookName = bookName;
	}
	public String getChapterName() {
		return mChapterName;
	}
	public void setChapterName(String chapterName) {
		this.mChapterName = chapterName;
	}
	public Set<String> getImageURLs() {
		return mImageURLs;
	}
	public void setImageURLs(Set<String> imageURLs) {
		this.mImageURLs = imageURLs;
	}
	public List<StripCell> getCells() {
		return mCells;
	}
	public void setCells(List<StripCell> cells) {
		this.mCells = cells;
	}
	
	public void addImageURL(String url) {
		mImageURLs.add(url);
	}
	public void addCell(StripCell cell) {
		mCells.add(cell);
	}
	
	/**
	 * Expects the day, the full English month name and the year, separated by spaces. Surrounding
	 * spaces are trimmed, and the result is midnight UTC of that day. Text that does not parse
	 * becomes an IllegalArgumentException, which StripManager catches as a parse failure.
	 */
	public void setStripDateString(String stripDate) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		
		try {
			mStripDate = sdf.parse(stripDate.trim());
			
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/**
	 * The date pattern adds the weekday name. A footnote that was never set prints as "null". A
	 * missing date makes format throw a NullPointerException.
	 */
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder ();
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		
		string.append("ID:       ").append(mUID);
		string.append("\nDate:     ").append(sdf.format(mStripDate));
		string.append("\nBook:     ").append(mBookName);
		string.append("\nChapter:  ").append(mChapterName);
		string.append("\nImages:");
		for (String image : mImageURLs) {
			string.append("\n        ").append(image);
		}
		string.append("\nCells:");
		for (StripCell cell : mCells) {
			string.append("\n        ").append(cell.toString());
		}
		string.append("\nFootnote: ").append(mFootnote);
		
		return string.toString();
	}
	
}

/*
 * Brings the local archive up to date from the server's book listing, starting after the newest
 * stored strip. update fetches the books JSON with a from parameter, then walks each book, its
 * chapters and each chapter's strips. It creates a record only when the DatabaseManager has none
 * with that id, and passes every record to addBook, addChapter or addStrip. It returns true only
 * after the whole tree is processed; a null response, an unparsable date or a JSON error returns
 * false.
 */
package com.galnodor.schlock.android.util;

import android.content.Context;
import android.util.Log;

import com.galnodor.schlock.android.model.Book;
import com.galnodor.schlock.android.model.Chapter;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveUpdater {

	public static boolean update( Context context ) {
		Log.d("Schlock", "Updating database...");
		DatabaseManager db = DatabaseManager.getInstance(context);
		// This is fixed at false, so from always comes from the latest strip's uid.
		boolean debugResetDatabase = false;
		
		Strip lastStrip = db.getLatestStrip();
		
		// On an empty database a fresh Strip supplies the starting uid.
		if( lastStrip == null ) {
			lastStrip = new Strip();
		}
		
		HashMap<String,String> params = new HashMap<String,String>();
		
		if( debugResetDatabase )
			params.put("from", "0");
		else
			params.put("from", String.valueOf( lastStrip.uid ) );
		
		// getJSON returns null on network or parse failure, which gives the false return below.
		JSONObject json = HttpUtil.getJSON(context, HttpUtil.BASE_URL + HttpUtil.BOOKS_JSON_URL, params);
		
		if( json == null )
			return false;
		
		// Books and chapters give a weekday, day, full month name and year; strips omit the
		// weekday. Both formats parse with US names in UTC, so the results do not depend on the
		// device locale or zone.
		SimpleDateFormat dateParser = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.US);
		dateParser.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		
		SimpleDateFormat stripDateParser = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
		stripDateParser.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		
		try {
			JSONArray books = json.getJSONArray("books");
			
			// t is the start time for the elapsed-time log after each book.
			long t = System.currentTimeMillis();
			
			for( int i = 0; i < books.length(); i++ ) {
				JSONObject bookJson = books.getJSONObject(i);
				
				Book book = db.getBookById( bookJson.getInt("id"));
				
				// An existing book keeps its stored title and start date; only imageUrl is
				// refreshed.
				if( book == null ) {
					book = new Book();
					
					book.uid = bookJson.getInt("id");
					book.title = bookJson.getString("name");
					book.startDate = dateParser.parse( bookJson.getString("startdate") );
				}
				
				Log.d("Schlock", "Processing book: " + book.title);
				
				// optString gives an empty string when image is absent, so the stored URL is
				// overwritten with empty text.
				book.imageUrl = bookJson.optString("image");

				db.addBook( book );
				Log.d("Schlock", (System.currentTimeMillis() - t) + "ms" + " => " + book.title);
				
				JSONArray chapters = bookJson.getJSONArray("chapters");
				
				for( int j = 0; j < chapters.length(); j++ ) {
					JSONObject chapterJson = chapters.getJSONObject(j);
					Chapter chapter = db.getChapterById(chapterJson.getInt("id"));

					if( chapter == null ) {
						chapter = new Chapter();
						chapter.uid = chapterJson.getInt("id");
						chapter.title = chapterJson.getString("name");
						chapter.startDate = dateParser.parse( chapterJson.getString("startdate") );
						// A new chapter is linked to the enclosing book's uid, and a new strip
						// below to the chapter's uid.
						chapter.bookId = book.uid;
					}
					
					chapter.imageUrl = chapterJson.optString("image");
					
					db.addChapter( chapter );
				
					JSONArray strips = chapterJson.getJSONArray("strips");
					
					for( int k = 0; k < strips.length(); k++ ) {
						JSONObject stripJson = strips.getJSONObject(k);
						// Strips already stored are passed to addStrip unchanged.
						Strip strip = db.getStripById( stripJson.getInt("id"));
						
						if( strip == null ) {
							strip = new Strip();
							strip.uid = stripJson.getInt("id");
							strip.stripDate = stripDateParser.parse( stripJson.getString("date") );
							strip.chapterId = chapter.uid;
						}
						
						db.addStrip( strip );
					}
				}
			}
			
			// This is reached only after every book, chapter and strip was handled without an
			// exception.
			return true;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

}

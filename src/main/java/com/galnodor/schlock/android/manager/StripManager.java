/*
 * Loads one strip by id and turns its JSON into a StripFull for a delegate. loadStrip looks in the
 * cache first, asks the web service when nothing is cached, and parses the reply. It caches only
 * what parsed, then reports the strip or an error text. All disk and network work happens on the
 * calling thread; only the delegate calls are posted to the handler.
 */
package com.galnodor.schlock.android.manager;

import android.content.Context;
import android.os.Handler;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.StripCell;
import com.galnodor.schlock.android.model.StripFull;
import com.galnodor.schlock.android.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StripManager {
	
	public static final String EXTRA_STRIP_DATE = "strip_date";
	public static final String EXTRA_ACTIVE_BOOKMARK_TITLE = "active_bookmark";
	public static final String EXTRA_STRIP_ID = "strip_id";
	
	private Context mContext;
	/**
	 * Can be replaced or set to null through setDelegate at any time; posted callbacks read the
	 * field when they run, not when they are posted.
	 */
	private StripManagerDelegate mDelegate;
	private Handler mHandler;
	protected Caching mCache;
	
	public StripManager(Context context, StripManagerDelegate delegate, Handler handler, Caching cache) {
		
		mContext = context;
		mDelegate = delegate;
		mHandler = handler;
		mCache = cache;
	}
	
	public void setDelegate (StripManagerDelegate delegate) {
		mDelegate = delegate;
	}
	
	private void notifyLoaded (final StripFull strip) {
		
		if (mDelegate != null) {
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	// Checked again because the delegate may be cleared between posting and
			    	// running.
			    	if (mDelegate != null) {
						mDelegate.stripLoaded(strip);
			    	}
			    }
			});
		}
	}
	
	private void notifyError (final String message) {
		
		if (mDelegate != null) {
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
					mDelegate.stripLoadFailed(message);
			    }
			});
		}
	}
	
	public void loadStrip (int uid) {
		
		// build parameters
		Map<String, String> params = new HashMap<String, String> ();
		params.put("id", String.valueOf(uid));
		
		// Cache key, e.g. uid 42 gives "schlock42", which becomes a file of that name in the xml
		// sub-directory.
		String cacheUrl = "schlock" + uid;
		String response = mCache.getCachedStringForURL(mContext, cacheUrl);
		
		// A cached reply is used without any request, so a strip that parsed once is never fetched
		// again while it stays cached.
		if (response == null) {
			response = HttpUtil.getString(mContext, "http://api.comics.example/strip_json.php", params);
		}
		
		if (response != null) {
			try {
				StripFull strip = new StripFull();
				JSONObject json = new JSONObject(response);
				
				strip.setUid(json.getInt("id"));
				strip.setStripDateString(json.getString("date"));
				strip.setBookName(json.getString("book"));
				strip.setChapterName(json.getString("chapter"));
				
				if (json.has("footnote")) {
					strip.setFootnote(json.getString("footnote"));
				}
				
				Set<String> urls = new HashSet<String> ();
				// This HashSet replaces the TreeSet made by StripFull's constructor, so the order
				// of image URLs is not kept and repeated URLs appear once.
				JSONArray imageJsonArray = json.getJSONArray("images");
				for (int i = 0; i < imageJsonArray.length(); i++) {
					urls.add(imageJsonArray.getString(i));
				}
				strip.setImageURLs(urls);
				
				List<StripCell> cells = new ArrayList<StripCell> ();
				// Every cell must have all four integer fields; one missing field fails the whole
				// strip and nothing is cached.
				JSONArray cellJsonArray = json.getJSONArray("cells");
				for (int i = 0; i < cellJsonArray.length(); i++) {
					StripCell cell = new StripCell ();
					JSONObject cellObj = cellJsonArray.getJSONObject(i);
					cell.setLeft(cellObj.getInt("left"));
					cell.setTop(cellObj.getInt("top"));
					cell.setWidth(cellObj.getInt("width"));
					cell.setHeight(cellObj.getInt("height"));
					cells.add(cell);
				}
				strip.setCells(cells);

				// Only a response that parsed is cached, so a broken one is fetched again.
				mCache.cacheStringForURL(mContext, cacheUrl, response);
				notifyLoaded(strip);
				
			} catch (JSONException | IllegalArgumentException e) {
				// A missing field, or a date that does not parse
				e.printStackTrace();
				notifyError(mContext.getString(R.string.strip_parse_failed));
			}
			
		} else {
			// Neither the cache nor the service gave a reply.
			notifyError(mContext.getString(R.string.strip_load_failed));
		}
	}
}

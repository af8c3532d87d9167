/*
 * In the background, asks the quote endpoint for a JSON object and passes its image URL to the
 * ImageDownloader. Nothing is returned or published.
 */
package com.galnodor.schlock.android.util;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetImageQuoteTask extends AsyncTask<Void,Integer,Void> {

	private ImageDownloader mImageDownloader;
	
	public GetImageQuoteTask( ImageDownloader imageDownloader ) {
		mImageDownloader = imageDownloader;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			String quoteString = HttpUtil.getString(mImageDownloader.getContext(), HttpUtil.BASE_URL + HttpUtil.QUOTE_URL, null);
			
			// A null reply skips the download; a reply without image throws, and the exception is
			// only printed.
			if( quoteString != null ) {
				JSONObject quoteObject = new JSONObject(quoteString);
				String quoteUrl = quoteObject.getString("image");
				
				mImageDownloader.download(quoteUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
}

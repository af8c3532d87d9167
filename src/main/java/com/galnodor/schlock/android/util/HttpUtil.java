/*
 * Network helpers for the comic server: endpoint paths relative to BASE_URL, a fixed-length device
 * ID, and request methods built on the Apache HttpClient. getString sends a GET whose query comes
 * from buildPairs and buildUrl, and getJSON parses its result. postString posts only the caller's
 * map, postPurchaseDetails adds email, udid and device, and getStream adds udid, device and
 * credential hashes, then returns the raw body stream. Failures are printed and become null
 * returns.
 */
package com.galnodor.schlock.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
	
	public static final String BASE_URL = "https://iphone.comicserver.example/";
	/**
	 * Paths are relative, and callers prefix BASE_URL, as ArchiveUpdater does with BOOKS_JSON_URL.
	 */
	public static final String BOOKS_JSON_URL = "books_json.php";
	public static final String CHAPTERS_JSON_URL = "chapters_json.php";
	public static final String STRIP_URL = "strip_json.php";
	public static final String QUOTE_URL = "quote_json.php";
	
	public static final String MESSAGE_URL = "message_json.php";
	public static final String SUBSCRIBE_START_URL = "subscribe_start_json.php";
	public static final String SUBSCRIBE_TOKEN_URL = "subscribe_token_json.php";
	public static final String SUBSCRIBE_AVAILABLE_URL = "subscribe_available_json.php";
	public static final String SUBSCRIBE_ANDROID_URL = "subscribe_android.php";
	
	/**
	 * Builds a 40-character device ID: 'AN' plus ANDROID_ID, cut to 40 if longer, or left-padded
	 * with the start of a fixed filler if shorter. E.g. a 16-character ANDROID_ID gives 18
	 * characters, so the first 22 filler characters are prepended.
	 */
	public static String getUdid( Context context ) {
		// A null ID leaves only 'AN', which the padding branch then fills out.
		String device = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		StringBuilder sb = new StringBuilder();
		sb.append("AN");
		
		if( device != null )
			sb.append( device );
		
		String suffix = "ANDROID000000000000000000000000000000000";
		String udid = null;
		
		// Exactly 40 characters skips both trimming and padding.
		if( sb.length() > 40 ) {
			udid = sb.substring(0,40);
		}
		else {
			if( sb.length() < 40 )
				sb.insert(0, suffix.substring(0, 40 - sb.length()));
			
			udid = sb.toString();
		}
		
		return udid;
	}
	
	
	/**
	 * With params from and udid this logs something like 'HttpUtil/getJSON: url?from&udid&', in
	 * the map's iteration order.
	 */
	private static void logUrl( String func, String url, Map<String,String> params ) {
		StringBuilder sb = new StringBuilder();
		sb.append("HttpUtil/" + func + ": " + url);
		
		if( params != null && params.size() > 0 ) {
			sb.append("?");
			
			// Only the parameter names are logged
			for( String key : params.keySet() ) {
				sb.append(key);
				sb.append("&");
			}
		}
		
		Log.d("Schlock", sb.toString());
	}
	
	/**
	 * A null body gives null, and any exception, including a body that is not a JSON object, is
	 * caught and also gives null.
	 */
	public static JSONObject getJSON( Context context, String url, Map<String,String> params ) {
		logUrl( "getJSON", url, params );
		
		JSONObject root = null;
		
		try {
			String json = getString(context, url, params);
		
			if( json != null )
				root = new JSONObject(json);
		}
		catch( Exception e ){
			Log.v("Schlock", "could not get json: ");
			e.printStackTrace();
		}
			
		return root;
	}
	
	/**
	 * Posts email, udid, device and the caller's params as a form to the Android subscribe
	 * endpoint, unwraps gzip and parses the reply as a JSON object. Protocol, I/O or JSON
	 * failures, or a reply with no entity, return null.
	 */
	public static JSONObject postPurchaseDetails( Context context, HashMap<String,String> params ) {
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost( HttpUtil.BASE_URL + HttpUtil.SUBSCRIBE_ANDROID_URL );
	    
	    try {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        
	        // A missing email is sent as an empty string, whereas getStream and VerifyAccountTask
	        // leave it out.
	        nameValuePairs.add(new BasicNameValuePair("email", prefs.getString("email", "")));
	        nameValuePairs.add(new BasicNameValuePair("udid", getUdid(context)));
	        nameValuePairs.add(new BasicNameValuePair("device", "Android"));

	        // The pairs form a list, so a caller key equal to email, udid or device is sent twice
	        // rather than replacing the first.
	        if( params != null ) {
		        for( Map.Entry<String,String> entry : params.entrySet() ) {
		        	nameValuePairs.add(new BasicNameValuePair( entry.getKey(), entry.getValue()));
		        }
	        }
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        
	        if( entity != null ) {                
	            InputStream instream = entity.getContent();
	            Header contentEncoding = response.getFirstHeader("Content-Encoding");
	            
	            // Only gzip is unwrapped; any other Content-Encoding is read as plain text.
	            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	            	instream = new GZIPInputStream( instream );
	            }

	            String result = convertStreamToString(instream);

	            instream.close();
	            return new JSONObject( result );
	        }
	        
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
		return null;
	}
	
	/**
	 * Posts udid, device, stored email, the hex password digest, the h signature and caller
	 * params, then returns the unread body stream. The caller owns the stream and must close it.
	 * Protocol and I/O errors return null.
	 */
	public static InputStream getStream( Context context, String url, HashMap<String,String> params ) {
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost( url );
	    
	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        String udid = HttpUtil.getUdid( context );
			String email = null;
			String password = null;
			String authString = null;
			
			if( prefs.contains("email") )
				email = prefs.getString("email", "");
			
			if( prefs.contains("password") )
				password = prefs.getString("password", "");
			
			// The h input is built as in VerifyAccountTask: udid, email and fixed text joined by
			// dashes, then base64 SHA-256.
			if( email != null && password != null ) {
				authString = udid + "-" + email + "-AUTH_SALT_PLACEHOLDER";
			}

	        nameValuePairs.add(new BasicNameValuePair("udid", udid));
			nameValuePairs.add(new BasicNameValuePair("device", "Android"));
			
			if( email != null )
				nameValuePairs.add(new BasicNameValuePair("email", email));
			
			if( password != null ) 
				nameValuePairs.add(new BasicNameValuePair("passhash", HttpUtil.getHash(password)));
			
			if( authString != null )
				nameValuePairs.add(new BasicNameValuePair("h", HttpUtil.getHash64(authString)));
			
	        if( params != null ) {
		        for( Map.Entry<String,String> entry : params.entrySet() ) {
		        	nameValuePairs.add(new BasicNameValuePair( entry.getKey(), entry.getValue()));
		        }
	        }
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        HttpEntity entity = response.getEntity();
	        
	        // The Content-Encoding check used by the string methods is absent here, so a gzip body
	        // reaches the caller still compressed.
	        return entity.getContent();
	        
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
		}
	    
		return null;
	}
	
	/**
	 * Sends a GET with the buildPairs parameters in the query string and returns the body text. It
	 * returns null when there is no entity or anything throws, timeouts included.
	 */
	public static String getString( Context context, String url, Map<String,String> params ) {
		logUrl( "getString", url, params );
		
		InputStream is = null;
		String result = null;
		
		// HTTP
		try {
			List<NameValuePair> pairs  = buildPairs( context, params );
			
			// Construct string
			url = buildUrl( url, pairs );
		
			HttpParams httpParameters = new BasicHttpParams();
			// The connection must open within 15000 ms; the socket timeout below limits each wait
			// for data, not the whole download.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			
			if( entity != null ) {                
	            is = entity.getContent();
	            Header contentEncoding = response.getFirstHeader("Content-Encoding");
	            
			    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			    	is = new GZIPInputStream( is );
			    }
			    
			    result = convertStreamToString(is);
			    
			    is.close();
	        }
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// Does not add the common params
	public static String postString( Context context, String url, Map<String,String> params ) {
		logUrl( "postString", url, params );
		
		InputStream is = null;
		String result = null;
		
		// HTTP
		try {
			List<NameValuePair> pairs  = new ArrayList<NameValuePair>();

			if( params != null ) {
				for( String key : params.keySet() ) {
					Log.v("poststring", "param:" + key);
					pairs.add(new BasicNameValuePair( key, params.get(key)));
				}
			}
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));

			HttpResponse response = httpClient.execute(httpPost);
			
			Log.v("poststring", "got response status: " + response.getStatusLine().toString());
			Log.v("poststring", "got response headers: " + response.getAllHeaders().toString());
			Log.v("poststring", "got response length: " + response.getEntity().getContentLength());
			
			HttpEntity entity = response.getEntity();
			
			if( entity != null ) {                
	            is = entity.getContent();
	            Header contentEncoding = response.getFirstHeader("Content-Encoding");
	            
			    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			    	is = new GZIPInputStream( is );
			    }
			    
			    result = convertStreamToString(is);
			    
			    is.close();
	        }
		} 
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Common GET parameters: udid and device, then sub from the 'id' preference and hash from
	 * 'auth' when those keys exist, then the caller's entries. Nothing is deduplicated, so a
	 * caller key equal to a common one appears twice in the query.
	 */
	public static List<NameValuePair> buildPairs( Context context, Map<String,String> params ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String udid = HttpUtil.getUdid( context );
		
		String sub = null;
		String hash = null;
		
		// An absent key omits the parameter, while a stored empty string is sent empty.
		if( prefs.contains("id"))
			sub = prefs.getString("id", "");	
		
		if( prefs.contains("auth"))
			hash = prefs.getString("auth", "");	
		
		// Add your data
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
		nameValuePairs.add(new BasicNameValuePair("device", "Android"));
		
		if( sub != null )
			nameValuePairs.add(new BasicNameValuePair("sub", sub));
		
		if( hash != null )
			nameValuePairs.add(new BasicNameValuePair("hash", hash));
		
        if( params != null ) {
	        for( Map.Entry<String,String> entry : params.entrySet() ) {
	        	nameValuePairs.add(new BasicNameValuePair( entry.getKey(), entry.getValue()));
	        }
        }
        
        return nameValuePairs;
	}
	
	/**
	 * Appends '?' and then name=value& for each pair, URL-encoding values but not names. E.g.
	 * 'a.php' with udid=AN1 and from=5 gives 'a.php?udid=AN1&from=5&'; an empty list still yields
	 * 'a.php?'.
	 */
	public static String buildUrl( String url, List<NameValuePair> pairs ) {
		StringBuilder sb = new StringBuilder( url );
		
		sb.append("?");
		
		for( NameValuePair pair : pairs ) {
			sb.append( pair.getName() );
			sb.append("=");
			// The one-argument encode uses the platform default charset and turns spaces into '+'.
			sb.append( URLEncoder.encode(pair.getValue()) );
			sb.append("&");
		}
		
		return sb.toString();
	}
	
	/**
	 * Reads line by line in the default charset and appends '\n' after each line, so CRLF becomes
	 * LF and non-empty output ends in a newline. An IOException mid-read keeps the text read so
	 * far, and the finally block closes the stream in both cases.
	 */
	private static String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    
	    try {
	    	while( (line = reader.readLine()) != null )
	            sb.append(line + "\n");
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    return sb.toString();
	}
	
	/**
	 * Computes the base64 encoded string of the SHA-256 hash of the given string
	 * 
	 * @param string The string to compute the hash string on
	 * @return A base64 encoded string of the output hash
	 */
	public static String getHash64( String string ) {
		byte[] hash = getHashBytes( string );
		// Base64 is not imported, so this is the class of that name in this package.
		return Base64.encode(hash);
	}
	
	/**
	 * Computes the hex string of the SHA-256 hash of the given string
	 * 
	 * @param string The string to compute the hash string on
	 * @return A hex string of the output hash
	 */
	public static String getHash( String string ) {
		StringBuffer hexString = new StringBuffer();
		byte[] hash = getHashBytes( string );

	    for( int i = 0; i < hash.length; i++ ) {
	    	// Masking with 0xFF maps a signed byte to 0..255, so -1 gives 'ff' rather than
	    	// 'ffffffff'. The loop then pads 0x0a to '0a', giving 64 hex characters for the
	    	// 32-byte digest.
	    	String code = Integer.toHexString(0xFF & hash[i]);
	        while( code.length() < 2 ) { code = "0" + code; }
	        hexString.append(code);
	    }

	    return hexString.toString();
	}
	
	/**
	 * Digests the string's bytes in the default charset, so non-ASCII text hashes according to the
	 * device encoding. If SHA-256 is unavailable, the exception is printed and null is returned.
	 */
	private static byte[] getHashBytes( String string ) {
		byte[] hash = null;
		
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-256");
			
			algorithm.reset();
			algorithm.update(string.getBytes());
			hash = algorithm.digest();
		}
		catch( NoSuchAlgorithmException nsae ) {
			nsae.printStackTrace();
		}
		
		return hash;
	}
}

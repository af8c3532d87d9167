/*
 * Posts the stored credentials and device ID to a given URL in the background and hands a
 * SubscriptionToken to a Handler. onPreExecute may show a progress dialog. doInBackground builds
 * the form, sends it through HttpUtil.postString and parses the JSON reply. onPostExecute
 * dismisses the dialog and sends the token, which is never null.
 */
package com.galnodor.schlock.android.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.util.HttpUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountTask extends AsyncTask<HashMap<String,String>, Void, SubscriptionToken> {
	
	private Context mContext;
	private Handler mHandler;
	private String mUrl;
	private ProgressDialog mDialog;
	private boolean mShowDialog;
	
	public VerifyAccountTask( Context context, Handler resultHandler, String url ) 
	{ this( context, resultHandler, url, true ); }
	
	/**
	 * With showDialog false no dialog is created, so onPostExecute has nothing to dismiss.
	 */
	public VerifyAccountTask( Context context, Handler resultHandler, String url, boolean showDialog ) {
		mContext = context;
		mHandler = resultHandler;
		mUrl = url;
		mShowDialog = showDialog;
	}
	
	@Override
	protected void onPreExecute() {
		if( mShowDialog ) {
			// The last two arguments make the dialog indeterminate and not cancelable, so it stays
			// up until onPostExecute.
			mDialog = ProgressDialog.show(mContext, 
					mContext.getString(R.string.account), 
					mContext.getString(R.string.verifying_account), true, false);
		}
	}

	@Override
	protected SubscriptionToken doInBackground(HashMap<String,String>... params) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		String udid = HttpUtil.getUdid( mContext );
		String email = null;
		String password = null;
		String authString = null;
		
		// A missing key leaves the field null and omits its parameter, but a stored empty string
		// is still sent.
		if( prefs.contains("email") )
			email = prefs.getString("email", "");
		
		if( prefs.contains("password") )
			password = prefs.getString("password", "");
		
		// The h signature needs both email and password: udid, email and fixed text joined by
		// dashes, then base64 SHA-256.
		if( email != null && password != null ) {
			authString = udid + "-" + email + "-AUTH_SALT_PLACEHOLDER";
		}
		
		HashMap<String,String> paramSet = new HashMap<String,String>();
		
		paramSet.put("udid", udid);
		paramSet.put("device", "Android");
		
		if( email != null )
			paramSet.put("email", email);
		
		if( password != null ) 
			paramSet.put("passhash", HttpUtil.getHash(password));
		
		if( authString != null )
			paramSet.put("h", HttpUtil.getHash64(authString));
		
		// Only params[0] is read, and it is copied last, so its keys override udid, device, email
		// and the rest above.
		if( params != null ) {
			for( Map.Entry<String, String> entry : params[0].entrySet() ) {
				paramSet.put(entry.getKey(), entry.getValue());
			}
		}
		
		String tokenString = HttpUtil.postString( mContext, mUrl, paramSet );
		
		Log.v("Schlock", "tried to get the subscription token at URL: " + mUrl);
		
		SubscriptionToken token = new SubscriptionToken();
		
		// postString returns null on any exception, so a null or empty body marks the token as
		// retryable.
		if( tokenString == null || tokenString.equals("") ) {
			token.Message = "A problem occured while veryifying the account.";
			token.Retry = true;
		}
		else {
			try {
				JSONObject tokenObject = new JSONObject( tokenString );
				
				// If retry is absent, getBoolean throws into the catch, which leaves Message set
				// and Retry false.
				if( tokenObject.has("error") ) {
					token.Message = tokenObject.getString("error");
					token.Retry = tokenObject.getBoolean("retry");
				}
				else {
					token.ID = tokenObject.getString("id");
					token.Auth = tokenObject.getString("auth");
					// The server sends Unix seconds, and multiplying in long arithmetic gives
					// milliseconds, e.g. 1500000000 becomes 1500000000000.
					token.Created = new Date(tokenObject.getLong("created") * 1000L);
					token.Expiry = new Date(tokenObject.getLong("expiry") * 1000L);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return token;
	}

	@Override
	protected void onPostExecute(SubscriptionToken result) {
		if( mDialog != null )
			mDialog.dismiss();
		
		// This runs on the UI thread; the token arrives as msg.obj with what left at 0.
		Message msg = mHandler.obtainMessage();
		msg.obj = result;
		mHandler.sendMessage( msg );
	}
}

/*
 * Lets the user enter an email and password, saves them in the default shared preferences, and
 * starts a verification task whose result comes back as a message to an inner handler. On success
 * the handler stores the returned id, auth string and two timestamps, runs an archive update and
 * closes the screen. If the returned message is non-empty, it shows a warning instead and the
 * screen stays open. onResume refills both fields from the same preference keys, so the last
 * submitted values reappear.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.network.SubscriptionToken;
import com.galnodor.schlock.android.network.VerifyAccountTask;
import com.galnodor.schlock.android.util.AlertUtil;
import com.galnodor.schlock.android.util.ArchiveUpdater;

import java.util.HashMap;

public class AccountActivity extends Activity {

	private EditText mEmail;
	private EditText mPassword;
	private Button mCancel;
	private Button mSubmit;
	private SharedPreferences mPrefs;
	/**
	 * One editor, made in onCreate, is shared by the submit listener and the result handler, and
	 * each batch of writes ends with its own commit.
	 */
	private SharedPreferences.Editor mEditor;
	

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		this.setContentView(R.layout.account);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mPrefs.edit();
		
		mEmail = (EditText)this.findViewById(R.id.Email);
		mPassword = (EditText)this.findViewById(R.id.Password);
		mCancel = (Button)this.findViewById(R.id.Cancel);
		mCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AccountActivity.this.finish();
			}
			
		});
		
		mSubmit = (Button)this.findViewById(R.id.Submit);
		mSubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String email = mEmail.getText().toString();
				String password = mPassword.getText().toString();

				// Save the email and password in SharedPreferences
				mEditor.putString("email", email);
				mEditor.putString("password", password);
				// commit writes synchronously, so the values are stored before the verification
				// task starts and before any later onResume reads them.
				mEditor.commit();
				
				// Start the async task to verify the email/password with the server
				new VerifyAccountTask(AccountActivity.this, new ResultsHandler(), "https://app.comics.example/subscribe_start_json.php").execute((HashMap<String,String>[])null);
			}
			
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Recall the email and password from SharedPreferences and populate
		// the edittext fields
		mEmail.setText(mPrefs.getString("email", null));
		mPassword.setText(mPrefs.getString("password", null));
		
	}



	/**
	 * Built with the default constructor inside a click listener, so it is bound to the main
	 * thread's looper and handleMessage can touch the activity and call finish.
	 */
	private class ResultsHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// The cast expects the task to put a SubscriptionToken in obj; any other object throws
			// ClassCastException here.
			SubscriptionToken token = (SubscriptionToken)msg.obj;
			

			// If there was a server error, alert the user
			if(token.Message != null && !token.Message.equals("")) {
				AlertUtil.alert(AccountActivity.this, R.string.warning, token.Message);
				
			} else {
			
				// Save the account token information in SharedPreferences
				mEditor.putString("id", token.ID);
				mEditor.putString("auth", token.Auth);
				// Both dates are stored as epoch milliseconds, so a success token must carry
				// non-null Created and Expiry.
				mEditor.putLong("created", token.Created.getTime());
				mEditor.putLong("expired", token.Expiry.getTime());
				// The token data is committed before the archive update runs and the activity
				// finishes.
				mEditor.commit();
	
				// Update archive/subscription information after verification
				ArchiveUpdater.update(AccountActivity.this);

				// Quit out of the Activity
				AccountActivity.this.finish();
			}
		}

	}
}

/*
 * Redeems a subscription token the user types in, posting it to the server through
 * VerifyAccountTask and handling the reply in ResultsHandler. A non-empty message in the returned
 * SubscriptionToken is treated as failure and shown as an invalid-token alert. Otherwise a thanks
 * alert is shown, and only when it is dismissed are the token's id, auth, created and expired
 * times saved, archives reloaded and the screen closed.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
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

public class SubscriptionTokenActivity extends Activity {
	private SharedPreferences.Editor mEditor;
	private SharedPreferences mPrefs;
	
	private EditText mToken;
	private Button mCancel, mSubmit;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_token);
        
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPrefs.edit();
	
        mToken = (EditText) findViewById(R.id.Token);
        mCancel = (Button) findViewById(R.id.Cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
        
        mSubmit = (Button) findViewById(R.id.Submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The text is sent as entered, with no check for an empty token.
				String token = mToken.getText().toString();

				// Add token to params, then do request.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("token", token);
		        VerifyAccountTask task = new VerifyAccountTask(SubscriptionTokenActivity.this,
		        		new ResultsHandler(), "https://comics.example/subscribe_token_json.php");
		        task.execute(params);
			}
		});
    }
    
    @SuppressWarnings("unchecked")
	private class ResultsHandler extends Handler {
    	@Override
		public void handleMessage(Message msg) {
    		// VerifyAccountTask delivers its parsed reply as msg.obj.
    		final SubscriptionToken token = (SubscriptionToken) msg.obj;
			// Any non-empty Message string is taken as failure; null or "" means the token was
			// accepted.
			if (token.Message != null && !token.Message.equals("")) {
				AlertUtil.alert(
	    				SubscriptionTokenActivity.this,
	    				R.string.subscription_failed,
	    				R.string.invalid_token);
			}
			else {
				DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// Save subscription token info.
						mEditor.putString("id", token.ID);
						mEditor.putString("auth", token.Auth);
						mEditor.putLong("created", token.Created.getTime());
						// Times are stored as epoch milliseconds; "expired" is what
						// SubscriptionActivity later compares against the withholding days.
						mEditor.putLong("expired", token.Expiry.getTime());
						mEditor.commit();

						// Reload archives.
						ArchiveUpdater.update(SubscriptionTokenActivity.this);
						finish();
					}
				};
				AlertUtil.alert(
	    				SubscriptionTokenActivity.this,
	    				R.string.subscription_updated,
	    				R.string.subscription_thanks)
	    				.setOnDismissListener(listener);
			}
    	}
    }
}

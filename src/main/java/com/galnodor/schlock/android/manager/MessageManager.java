/*
 * Asks a web service for a pending news message and shows it as an alert. checkForUpdates sends
 * the installed version name and the id of the last message seen, which is kept in the
 * "SchlockPrefs" shared preferences. When the reply has a "message", its id is saved before the
 * alert is posted, so the next check sends the newer id. The request runs on the calling thread;
 * only the alert is posted to the given handler.
 */
package com.galnodor.schlock.android.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.util.AlertUtil;
import com.galnodor.schlock.android.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	
	private static final String LAST_MESSAGE_PARAM = "lastMessage";
    
    public static void checkForUpdates(final Context context, Handler handler) {
    	// Stays "0" if the package lookup fails, matching the default sent for a missing stored
    	// id.
    	String versionName = "0";
    	
    	try {
			PackageInfo info = context.getPackageManager().getPackageInfo(Cache.PACKAGE_NAME, 0);
			versionName = info.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
    	// get last message
		SharedPreferences settings = context.getSharedPreferences("SchlockPrefs", Context.MODE_PRIVATE);
		String id = settings.getString(LAST_MESSAGE_PARAM, "0");
		
		// build parameters
		Map<String, String> params = new HashMap<String, String>();
		params.put("v", versionName);
		params.put("id", id);
		
		// test for news message and display alert
		final JSONObject result = HttpUtil.getJSON(context, "http://api.comics.example/message_json.php", params);

		if (result != null && result.has("message")) {
			// Falls back to the id that was sent when the reply has no "id", leaving the stored
			// value unchanged.
			settings.edit().putString(LAST_MESSAGE_PARAM, result.optString("id", id)).commit();
			handler.post(new Runnable() {
			    @Override
			    public void run() {
			    	try {
			    		String message = result.getString("message");
			    		
			    		AlertUtil.alert(context, R.string.message, message);
			    		
			    	} catch (JSONException e) {
			    		e.printStackTrace();
			    	}
			    }
			});
		}
	}

}

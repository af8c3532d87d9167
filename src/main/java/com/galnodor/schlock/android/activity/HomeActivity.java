/*
 * Runs the home screen. onCreate builds the views and click handlers once, and each onResume
 * verifies any saved account, shows the subscription status, decides whether to refresh the strip
 * archive and picks between the ad banner and a downloaded quote image. Background threads for the
 * archive update and the message check post their results back through the shared handler, so
 * updateStripButton and alerts run on the main thread. The static lastUpdateTime is shared by
 * every instance, so the 30-minute throttle still applies when the activity is recreated.
 * AccountHandler saves a verified subscription token to default shared preferences, the store also
 * read here and in SettingsActivity.
 */
package com.galnodor.schlock.android.activity;

import static com.galnodor.schlock.android.activity.SettingsActivity.AUTH;
import static com.galnodor.schlock.android.activity.SettingsActivity.CREATED;
import static com.galnodor.schlock.android.activity.SettingsActivity.EMAIL;
import static com.galnodor.schlock.android.activity.SettingsActivity.EXPIRY;
import static com.galnodor.schlock.android.activity.SettingsActivity.ID;
import static com.galnodor.schlock.android.activity.SettingsActivity.PASSWORD;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.ads.AdView;
import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.manager.Cache;
import com.galnodor.schlock.android.manager.MessageManager;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;
import com.galnodor.schlock.android.network.SubscriptionToken;
import com.galnodor.schlock.android.network.VerifyAccountTask;
import com.galnodor.schlock.android.util.AlertUtil;
import com.galnodor.schlock.android.util.ArchiveUpdater;
import com.galnodor.schlock.android.util.Constants;
import com.galnodor.schlock.android.util.GetImageQuoteTask;
import com.galnodor.schlock.android.util.ImageDownloader;
import com.galnodor.schlock.android.util.ImageDownloaderDelegate;
import com.galnodor.schlock.android.util.NetworkConnection;
import com.galnodor.schlock.android.util.NetworkConnectionCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class HomeActivity extends Activity implements ImageDownloaderDelegate {
    /**
     * Endpoint given to VerifyAccountTask when onResume finds both a saved email and a saved
     * password.
     */
    private static final String STARTURL = "https://iphone.webcomic.example/subscribe_start_json.php";

    private  DatabaseManager database;
    private Button stripButton;
    private ImageButton communityButton;
    private ImageButton archivesButton;
    private ImageButton storeButton;
    private ImageButton blogButton;
    private ImageButton bookmarksButton;
    private ImageButton settingsButton;
    private TextView stripTypeLabel;
    private TextView subscriptionLabel;
    private ImageView quote;
    private ImageDownloader imageDownloader;
    private AdView adView;
    /**
     * Static, so it outlives any single activity instance for the life of the process; 0 means no
     * archive update has been started yet in this process.
     */
    private static long lastUpdateTime = 0;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the worker threads run on the UI thread, where views may be changed.
     */
    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        setContentView(R.layout.main);

        // Masking screenLayout leaves only the size bucket; undefined, small and normal sizes are
        // below LARGE and get locked to portrait, while large and extra-large screens may rotate.
        int size = getResources().getConfiguration().screenLayout &  Configuration.SCREENLAYOUT_SIZE_MASK;
        if(size < Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        stripTypeLabel = (TextView)findViewById(R.id.LabelStripType);
        subscriptionLabel = (TextView)findViewById(R.id.Subscription);
        // The activity is passed as the delegate, so a finished quote download arrives in
        // downloadComplete below.
        imageDownloader = new ImageDownloader(this, this, handler, new Cache());

        setupButtons();

        adView = (AdView)findViewById(R.id.ad);

        quote = (ImageView)findViewById(R.id.quote);
    }

    @Override
    protected void onResume(){
    	super.onResume();
    	
        // Fetched on every resume; updateStripButton and the strip button's click handler both
        // read this field.
        database = DatabaseManager.getInstance(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Verification runs only when both credentials were saved; its result arrives later in
        // AccountHandler.
        if (prefs.contains(EMAIL) && prefs.contains(PASSWORD)) {
            new VerifyAccountTask(this, new AccountHandler(), STARTURL, false).execute((HashMap<String,String>[])null);
        }
        
        // Locale.US keeps the month name in English whatever the device language is.
        DateFormat formatter = new SimpleDateFormat("d MMMM yyyy", Locale.US);

        // The key "expired" is the same string as SettingsActivity.EXPIRY; 0 means no subscription
        // was ever stored, and the label then keeps its layout state.
        long expiry = PreferenceManager.getDefaultSharedPreferences(this).getLong("expired", 0);
        if (expiry > 0) {
            Date expiryDate = new Date(expiry);
            Date now = new Date();
            subscriptionLabel.setTextColor(Color.parseColor("#BBBBBB"));
            subscriptionLabel.setVisibility(View.VISIBLE);
            if (expiryDate.before(now)) {
                subscriptionLabel.setText(R.string.subscription_has_expired);
            } else {
                subscriptionLabel.setText(getString(R.string.subscription_expires) + " " + formatter.format(new Date(expiry)));
                // A subscription ending within a week is shown in red.
                if (expiryDate.getTime() - now.getTime() < Constants.MILLISECONDS_PER_WEEK) {
                    subscriptionLabel.setTextColor(Color.RED);
                }
            }
        }

        // If we have updated less than 30 minutes ago only refresh the strip button, otherwise update the archive.
        if (lastUpdateTime != 0 && System.currentTimeMillis() - lastUpdateTime <= 1800000 /* 30 minutes in milliseconds */) {
            updateStripButton();
        } else {
            // The time is recorded before the network check, so even a failed or slow update
            // blocks new attempts for 30 minutes. Example: resuming 20 minutes later (1,200,000
            // ms, not over 1,800,000) only refreshes the button; 31 minutes later this branch runs
            // again.
            lastUpdateTime = System.currentTimeMillis();
            // On success the archive update and the message check are started; on failure the
            // button is only refreshed from data already in the database.
            NetworkConnectionCallback callback = new NetworkConnectionCallback(this) {
                @Override
                public void onConnectionSuccess() {
                    // A Thread object can be started only once, so a finished thread's work is
                    // run again on a new one.
                    if (!updateArchiveThread.isAlive()) {
                        try {
                            if (updateArchiveThread.getState() == Thread.State.TERMINATED)
                                updateArchiveThread = new Thread(updateArchiveThread);
                            updateArchiveThread.start();
                        } catch (IllegalThreadStateException e) {
                            Log.e("Schlock Home", e.getMessage());
                        }
                    }
                    if (!checkForMessageThread.isAlive()) {
                        try {
                            if (checkForMessageThread.getState() == Thread.State.TERMINATED)
                                checkForMessageThread = new Thread(checkForMessageThread);
                            checkForMessageThread.start();
                        } catch (IllegalThreadStateException e) {
                            Log.e("Schlock Home", e.getMessage());
                        }
                    }
                }

                @Override
                public void onConnectionFailure() {
                    // Posted to the handler because updateStripButton changes views, and the
                    // callback may not be running on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateStripButton();
                        }
                    });
                    Log.d("test", "failed to get internet connectivity...");
                }

            };
            try{
                // A SecurityException while registering is handled as a failed connection, so the
                // button still shows stored data.
                NetworkConnection.setCallback(callback);
            } catch (SecurityException e) {
                Log.w("test", "Could not check network state.", e);
                callback.onConnectionFailure();
            }
        }

        // Reads the same expiry again. While the subscription is active the ad is hidden and a
        // quote image is fetched instead; with 0 or a past expiry the ad is shown and the quote
        // hidden.
        long expiration = PreferenceManager.getDefaultSharedPreferences(this).getLong("expired", 0);
        if(System.currentTimeMillis() <= expiration) {
        	adView.setVisibility(View.GONE);
        	quote.setVisibility(View.VISIBLE);
        	new GetImageQuoteTask(imageDownloader).execute();
        	
        } else {
        	adView.setVisibility(View.VISIBLE);
   		quote.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The third argument sets the order, so Settings is listed before Bookmarks.
    	menu.add(0, Constants.SETTINGS_MENU, 1, R.string.settings);
    	menu.add(0, Constants.BOOKMARKS_MENU, 2, R.string.bookmarks);
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids fall through and still return true, so every selection is reported as
		// handled.
		switch(item.getItemId()) {
			case Constants.SETTINGS_MENU:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case Constants.BOOKMARKS_MENU:
				startActivity(new Intent(this, BookmarkActivity.class));
				break;
		}
		return true;
	}
   
    /**
     * Kept in a field rather than a local so onConnectionSuccess can see whether an earlier run is
     * still alive before starting another. The result is posted to the main thread, which alerts
     * only on failure but refreshes the strip button in both cases.
     */
    private Thread updateArchiveThread = new Thread() {
        @Override
        public void run() {
            final boolean success = ArchiveUpdater.update(HomeActivity.this);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        AlertUtil.alert(HomeActivity.this, R.string.server_error, R.string.archive_load_failed);
                    }
                    updateStripButton();
                }
            });
        }
    };

    /**
     * Runs MessageManager.checkForUpdates off the main thread and passes it the shared handler; it
     * is restarted the same way as the archive thread.
     */
    private Thread checkForMessageThread = new Thread() {
        @Override
        public void run() {
            MessageManager.checkForUpdates(HomeActivity.this, handler);
        }
    };
    
    public void setupButtons() {
        stripButton = (Button)findViewById(R.id.ButtonStrip);
        stripButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // display last strip or first unread strip
                Strip nextStrip = database.getFirstUnreadStrip();
                // With no unread strip the latest one is opened; its uid goes to StripActivity as
                // the "strip_id" extra.
                if (nextStrip == null) {
                    nextStrip = database.getLatestStrip();
                }

                Intent i = new Intent(v.getContext(), StripActivity.class);
                i.putExtra("strip_id", nextStrip.uid);

                startActivity(i);
            }
        });
        
        storeButton = (ImageButton) findViewById(R.id.ButtonStore);
        storeButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// ACTION_VIEW hands the store address to whatever app handles web links, usually a
        		// browser.
        		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://store.webcomic.example/"));
        		startActivity(intent);
        	}
        });
        
        archivesButton = (ImageButton) findViewById(R.id.ButtonArchives);
        archivesButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), ArchiveActivity.class);
                startActivity(i);
            }
        });
        
        bookmarksButton = (ImageButton) findViewById(R.id.ButtonBookmarks);
        bookmarksButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent i = new Intent(v.getContext(), BookmarkActivity.class);
        		startActivity(i);
        	}
        });

        blogButton = (ImageButton) findViewById(R.id.ButtonBlog);
        blogButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent i = new Intent(v.getContext(), BlogActivity.class);
        		startActivity(i);
        	}
        });

        communityButton = (ImageButton) findViewById(R.id.ButtonCommunity);
        communityButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent i = new Intent(v.getContext(), CommunityActivity.class);
        		startActivity(i);
        	}
        });

        settingsButton = (ImageButton) findViewById(R.id.ButtonSettings);
        settingsButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		Intent i = new Intent(v.getContext(), SettingsActivity.class);
        		startActivity(i);
        	}
        });
    }
    
    public void updateStripButton() {
        // Gives a two-line label, the weekday on the first line and day, English month name and
        // year on the second. UTC keeps the shown date from shifting with the device time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE\nd MMMM yyyy", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        Strip nextStrip = database.getFirstUnreadStrip();
        // The first unread strip is preferred; otherwise both the header label and the button
        // switch to the latest strip.
        if (nextStrip != null) {
            stripTypeLabel.setText(getString(R.string.next_strip));
            stripButton.setText(sdf.format(nextStrip.stripDate));
        } else {
            Strip latestStrip = database.getLatestStrip();
            stripTypeLabel.setText(getString(R.string.latest_strip_header));
            stripButton.setText(sdf.format(latestStrip.stripDate));
        }
    }

    /**
     * Only a completed download is used; start, progress and failure callbacks do nothing.
     */
    @Override
    public void downloadStarted(String url, int totalSize) {
    }
    
    @Override
    public void downloadProgress(String url, int downloadedSize, int totalSize) {
    }
    
    @Override
    public void downloadFailed(String url, String reason) {
    }
    
    @Override
    public void downloadComplete(String url, BitmapDrawable drawable) {
        // The quote is scaled against a 320-pixel reference width, multiplying before dividing in
        // integers: a 300-pixel-wide bitmap on a 720-pixel-wide screen gets a minimum width of 300
        // * 720 / 320 = 675.
        final int bmp_width = drawable.getIntrinsicWidth();
        
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        
        final int screen_width = outMetrics.widthPixels;
        
        quote.setMinimumWidth(bmp_width * screen_width / 320);
        quote.setImageDrawable(drawable);
    }

    /**
     * Receives the SubscriptionToken from VerifyAccountTask in msg.obj. A non-empty server message
     * is shown as a warning and nothing is stored; otherwise a token with an ID has its ID, auth
     * and created and expiry times saved in milliseconds, and the archive is then updated on a new
     * thread.
     */
    private class AccountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SubscriptionToken token = (SubscriptionToken)msg.obj;
            if (token.Message != null && !token.Message.equals("")) {
                AlertUtil.alert(HomeActivity.this, R.string.warning, token.Message);
            } else if (token.ID != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this).edit();
                editor.putString(ID, token.ID);
                editor.putString(AUTH, token.Auth);
                editor.putLong(CREATED, token.Created.getTime());
                editor.putLong(EXPIRY, token.Expiry.getTime());
                // commit writes synchronously, so the new values are stored before the archive
                // update below. That update runs on its own thread, off the main thread.
                editor.commit();
                new Thread() {
                    @Override
                    public void run() {
                        ArchiveUpdater.update(HomeActivity.this);
                    }
                }.start();
            }
        }
    }

}

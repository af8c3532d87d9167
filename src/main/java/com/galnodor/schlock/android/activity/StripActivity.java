/*
 * Shows one comic strip and moves between strips. loadStrip creates a StripManager on a worker
 * thread, which reports back through stripLoaded or stripLoadFailed. stripLoaded starts one
 * ImageDownloader download per image URL, and the download callbacks fill per-URL maps that drive
 * a shared ProgressDialog. Once every image has arrived, a StripView is built from them. The
 * navigation buttons step through panels and fall through to neighbouring strips looked up in the
 * database, and stepping forward also advances the active bookmark. A header and control overlay
 * fades in on taps and new strips, and fades out three seconds later.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.manager.Cache;
import com.galnodor.schlock.android.manager.StripManager;
import com.galnodor.schlock.android.manager.StripManagerDelegate;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.StripFull;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;
import com.galnodor.schlock.android.util.AlertUtil;
import com.galnodor.schlock.android.util.Constants;
import com.galnodor.schlock.android.util.ImageDownloader;
import com.galnodor.schlock.android.util.ImageDownloaderDelegate;
import com.galnodor.schlock.android.util.StripPreDownloader;
import com.galnodor.schlock.android.util.ViewUtil;
import com.galnodor.schlock.android.view.StripView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class StripActivity extends Activity implements StripManagerDelegate, ImageDownloaderDelegate {
	/**
	 * Request code that lets onActivityResult recognise the result returned by
	 * AddBookmarkActivity.
	 */
	private static final int ADD_BOOKMARK = 32772;
	/**
	 * Alpha the control drawables fade down to while the overlay is hidden; the header fades all
	 * the way to 0 instead.
	 */
	private static final float CONTROLS_FADED = 0.4F;
	private LinearLayout mStripContents;
	private ImageButton mBookmarkButton;
	private StripManager stripManager;
	private ImageDownloader downloader;
	private GestureDetector mGestureDetector;
	/**
	 * Title of the bookmark that forward navigation advances. It comes from the starting intent
	 * and is replaced when AddBookmarkActivity returns RESULT_OK.
	 */
	private String activeBookmarkTitle;
	private Intent mIntent;
	private SharedPreferences mPrefs;
	private StripFull strip;
	private TextView bookName;
	private TextView chapterName;
	private TextView stripDate;
	private ImageButton buttonFirst;
	private ImageButton buttonPrev;
	private ImageButton buttonFootnote;
	private ImageButton buttonNext;
	private ImageButton buttonLast;
	private View overlayHeader;
	/**
	 * The bookmark and refresh buttons act only while this is true, so taps on them while the
	 * controls are faded do nothing.
	 */
	private boolean overlayShowing;
	/**
	 * Size in bytes reported by downloadStarted for each URL; the sum becomes the progress
	 * maximum.
	 */
	private Map<String, Integer> imageSizes;
    /**
     * Latest received-byte count for each URL, summed into the progress value.
     */
    private Map<String, Integer> imageProgress;
	private ProgressDialog progress;
	/**
	 * A TreeMap, so StripView receives the images ordered by URL text, not by arrival order.
	 */
	private Map<String, BitmapDrawable> images;
	private StripView stripView;
	/**
	 * The panel that a reloaded strip's new view starts at: the old view's panel when the same
	 * strip is refreshed, else the first.
	 */
	private int restoredFrame;
	private final Handler handler = new Handler();
	/**
	 * Uid of the strip to show: 0 when the intent lacks the extra, and updated by navigation
	 * before each reload.
	 */
	private int stripId;
	private AdView adView;
	private DatabaseManager database;
	private ImageButton mRefreshButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		images = new TreeMap<String, BitmapDrawable>();
		imageSizes = new HashMap<String, Integer>();
		imageProgress = new HashMap<String, Integer>();
		overlayShowing = true;
		this.setContentView(R.layout.strip);
		mIntent = this.getIntent();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		stripId = mIntent.getIntExtra("strip_id", 0);
		activeBookmarkTitle = mIntent.getStringExtra("active_bookmark");
		downloader = new ImageDownloader(this, this, handler, new Cache());
		GestureListener gl = new GestureListener();
		mGestureDetector = new GestureDetector(this, gl);
		mGestureDetector.setOnDoubleTapListener(gl);
		Log.d("Schlock", "StripActivity starting with activeBookmark title: " + activeBookmarkTitle);

		mStripContents = (LinearLayout)findViewById(R.id.StripContent);
		overlayHeader = findViewById(R.id.StripOverlayHeader);
		mBookmarkButton = (ImageButton)findViewById(R.id.BookmarkButton);
		// Passes the current strip and its displayed date text; the chosen title returns through
		// onActivityResult.
		mBookmarkButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (overlayShowing) {
					Intent intent = new Intent(StripActivity.this, AddBookmarkActivity.class);
					intent.putExtra("strip_id", stripId);
					intent.putExtra("strip_date", stripDate.getText().toString());
					startActivityForResult(intent, ADD_BOOKMARK);
				}
			}
		});
		mRefreshButton  = (ImageButton)findViewById(R.id.RefreshButton);
        mRefreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (overlayShowing) {
                    loadStrip(stripId);
                }
            }
        });
		bookName = (TextView)findViewById(R.id.StripBookName);
		chapterName = (TextView)findViewById(R.id.StripChapterName);
		stripDate = (TextView)findViewById(R.id.StripDate);

		buttonFirst = (ImageButton)findViewById(R.id.ButtonFirst);
		// Steps straight to the previous strip, without first moving through the remaining panels.
		buttonFirst.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				previousStripAction();
			}
		});
		buttonLast = (ImageButton)findViewById(R.id.ButtonLast);
		buttonLast.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				nextStripAction();
			}
		});
		buttonPrev = (ImageButton)findViewById(R.id.ButtonPrev);
		buttonPrev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Before all images have arrived stripView is null and the tap does nothing; once
				// it exists, a false return means no earlier panel, so the previous strip loads.
				if (stripView != null) {
					if (!stripView.previousCellAction()) {
						previousStripAction();
					}
				}
			}
		});
		buttonNext = (ImageButton)findViewById(R.id.ButtonNext);
		buttonNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (stripView != null) {
					if (!stripView.nextCellAction()) {
						nextStripAction();
					}
				}
			}
		});
		buttonFootnote = (ImageButton)findViewById(R.id.ButtonFootnote);
		buttonFootnote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The footnote text travels as an extra; stripLoaded hides this button when the
				// footnote is empty.
				if (strip != null) {
					Intent intent = new Intent(StripActivity.this, FootnoteActivity.class);
					intent.putExtra("Footnote", strip.getFootnote());
					startActivity(intent);
				}
			}

		});
		adView = (AdView) this.findViewById(R.id.ad);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched before loadStrip because stripLoaded and the navigation methods read it.
		database = DatabaseManager.getInstance(this);
		// Every resume reloads the strip, including a return from the footnote or settings
		// screens; the same uid keeps the current panel through restoredFrame.
		loadStrip(stripId);
		// The intro alert appears once, after which the stored flag is false.
		if (mPrefs.getBoolean("ShowStripDialog", true)) {
			AlertUtil.alert(StripActivity.this, R.string.strip_alert_title, R.string.strip_alert_message);
			mPrefs.edit().putBoolean("ShowStripDialog", false).commit();
		}
		// overlayShowing starts true, so this first call actually fades the controls out.
		fadeOutOverlay();

		// Ads stay hidden until the stored millisecond time has passed; the default of 0 shows
		// them.
		long expired = mPrefs.getLong("expired", 0);
		long now = System.currentTimeMillis();
		if (now <= expired) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// onResume runs after this and reloads the strip, so the new active title applies to the
		// reloaded view's navigation.
		switch (requestCode) {
		case ADD_BOOKMARK:
			if (resultCode == RESULT_OK) {
				activeBookmarkTitle = data.getStringExtra("active_bookmark");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Constants.SETTINGS_MENU, 1, R.string.settings);
		menu.add(0, Constants.BOOKMARKS_MENU, 2, R.string.bookmarks);
		menu.add(0, Constants.ADD_BOOKMARK_MENU, 3, R.string.add_bookmark);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.SETTINGS_MENU:
			startActivity(new Intent(StripActivity.this, SettingsActivity.class));
			break;
		case Constants.BOOKMARKS_MENU:
			startActivity(new Intent(StripActivity.this, BookmarkActivity.class));
			break;
		case Constants.ADD_BOOKMARK_MENU:
			Intent intent = new Intent(this, AddBookmarkActivity.class);
			intent.putExtra("strip_id", stripId);
			intent.putExtra("strip_date", stripDate.getText().toString());
			startActivityForResult(intent, ADD_BOOKMARK);
		}
		return true;
	}

	protected void showOverlay() {
		fadeInOverlay();
		// Earlier pending fade-outs stay queued, so a second tap within three seconds still fades
		// at the first tap's deadline.
		handler.postDelayed(new Runnable() {
			public void run() {
				fadeOutOverlay();
			}
		}, 3000L);
	}

	/**
	 * The dialog starts indeterminate; downloadStarted switches it to a KB scale once a nonzero
	 * size is known.
	 */
	public void loadStrip(final int stripId) {
		// The dialog of a load still in progress gives way to this load's own.
		if (progress != null) {
			progress.dismiss();
		}
		progress = new ProgressDialog(this);
		progress.setTitle("Loading...");
		progress.setMessage("Downloading strip data.");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setIndeterminate(true);
		progress.show();

		// A new manager is built for each load, and its callbacks go to this activity's delegate
		// methods along with the UI handler.
		Thread t = new Thread() {
			public void run() {
				stripManager = new StripManager(StripActivity.this, StripActivity.this, handler, new Cache());
				stripManager.loadStrip(stripId);
			}
		};
		t.start();
	}

	@Override
	protected void onDestroy() {
		// Detaching the delegates keeps late callbacks from in-flight work from reaching this
		// destroyed activity.
		if (stripManager != null) {
			stripManager.setDelegate(null);
		}
		downloader.setDelegate(null);
		if (progress != null) {
			progress.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events the gesture detector consumes, such as confirmed taps, never reach stripView.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			if (stripView != null) {
				stripView.onTouchEvent(event);
			}
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The strip view gets first claim on keys, so only keys it does not handle reach the
		// default handling.
		if (stripView != null) {
			if (stripView.onKeyDown(keyCode, event)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void stripLoaded(StripFull strip) {
		restoredFrame = 0;
		if (stripView != null) {
			// Refreshing the same strip restores its panel, so a refresh while on panel 3 rebuilds
			// the view at panel 3; a different strip starts at 0.
			boolean restoreFrame = this.strip.getUid() == strip.getUid();
			if (restoreFrame) {
				restoredFrame = stripView.getCurrentFrame();
			}
			// The old view goes before the new downloads begin, so stale panels are not shown
			// while images load.
			this.mStripContents.removeView(stripView);
			this.stripView = null;
			System.gc();
		}
		// Clear all per-strip maps before new downloads start, also after a failed load that left
		// no view. Otherwise old entries would count toward the completion check and the byte totals.
		images.clear();
		imageSizes.clear();
		imageProgress.clear();
		this.strip = strip;
		// progress is never null here, because loadStrip creates it before starting the worker
		// thread.
		progress.setMessage(this.getString(R.string.downloading_images));
		// Formats the date in UTC with US full weekday and month names.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		bookName.setText(strip.getBookName());
		chapterName.setText(strip.getChapterName());
		stripDate.setText(sdf.format(strip.getStripDate()));
		showOverlay();
		// If the list held one URL twice, the map would keep one entry and downloadComplete's
		// count check would never match.
		for (String imageURL : strip.getImageURLs()) {
			downloader.download(imageURL);
		}
		buttonFootnote.setVisibility((strip.getFootnote() != null && strip.getFootnote().length() > 0)? View.VISIBLE : View.INVISIBLE);
		
		// setLastStrip keeps reading progress moving forward only.
		database.setLastStrip(strip);

		// Built only for what its constructor does with the strip uid; the object is not kept.
		new StripPreDownloader(this, strip.getUid());
	}

	/**
	 * The previous view, if any, stays in place, since stripLoaded never ran.
	 */
	public void stripLoadFailed(String error) {
		progress.dismiss();
		AlertUtil.alert(this, R.string.strip_error, error);
	}

	public void downloadComplete(String url, BitmapDrawable image) {
		images.put(url, image);
		// The view is built only when the count matches, so a strip with 3 URLs is built on the
		// third completion.
		if (images.size() == strip.getImageURLs().size()) {
			stripView = new StripView(this, strip, images.values());
			// restoredFrame was set by stripLoaded for this load.
			stripView.setCurrentFrame(restoredFrame);
			mStripContents.addView(stripView);
			stripView.requestFocus();
			if (progress != null) {
				progress.dismiss();
			}
		}
	}

	public void downloadFailed(String url, String error) {
		// One failure cancels the other downloads, so no view is built for a partly loaded strip.
		downloader.cancel();
		progress.dismiss();
		AlertUtil.alert(this, R.string.server_error, error);
	}

	public void downloadProgress(String url, int currentBytes, int totalBytes) {
		// Each callback's count replaces that URL's previous value. For example, 51,200 and
		// 102,400 bytes sum to 153,600, shown as 150 KB.
		imageProgress.put(url, currentBytes);
		long total = 0;
		for (String imageURL : imageProgress.keySet()) {
			total += imageProgress.get(imageURL);
		}
		// Same KB units as the maximum set in downloadStarted.
		int totalKB = Math.round(total/1024F);
		progress.setProgress(totalKB);
	}

	public void downloadStarted(String url, int size) {
		imageSizes.put(url, size);
		long total = 0;
		for (String imageURL : imageSizes.keySet()) {
			total += imageSizes.get(imageURL);
		}
		int totalKB = Math.round(total/1024F);
		// A sum under 512 bytes rounds to 0 KB and leaves the bar indeterminate. The maximum grows
		// as each further download reports its size.
		if (totalKB > 0) {
			progress.setIndeterminate(false);
			progress.setMax(totalKB);
		}
	}

	/**
	 * The bookmark moves only if it still exists and points at the strip being left. Only
	 * nextStripAction calls this, so stepping backwards never moves it.
	 */
	public void updateBookmarkIfActive(int oldStripId, int newStripId) {
		if (activeBookmarkTitle != null) {
			Bookmark bmk = loadBookmarkByTitle(activeBookmarkTitle);
			// Comparing with oldStripId leaves the bookmark alone when it has already been moved
			// elsewhere.
			if (bmk != null && bmk.stripId == oldStripId) {
				Log.d("Schlock", "Updating active bookmark (title: " + activeBookmarkTitle + ") to strip id " + newStripId);
				bmk.stripId = newStripId;
				database.addOrUpdateBookmark(bmk);
			}
		}
	}

	private Bookmark loadBookmarkByTitle(String bookmarkTitle) {
		return database.getBookmarkByTitle(bookmarkTitle);
	}

	public void previousStripAction() {
		if (strip != null) {
			// Neighbours are found from the database row of the displayed strip, not from stripId.
			Strip strp = database.getStripById(strip.getUid());
			Strip prevStrip = database.getPreviousStrip(strp);
			if (prevStrip == null) {
				AlertUtil.alert(this, R.string.no_strip_found, R.string.earliest_strip);
			} else {
				// stripId changes before loading, so the refresh and bookmark buttons then refer
				// to the new strip.
				stripId = prevStrip.uid;
				loadStrip(stripId);
			}
		}
	}

	private void nextStripAction() {
		if (strip != null) {
			Strip strp = database.getStripById(strip.getUid());
			Strip nextStrip = database.getNextStrip(strp);
			if (nextStrip == null) {
				AlertUtil.alert(this, R.string.no_strip_found, R.string.latest_strip);
			} else {
				// Runs with the uid of the strip being left, before the next one loads.
				updateBookmarkIfActive(strp.uid, nextStrip.uid);
				stripId = nextStrip.uid;
				loadStrip(stripId);
			}
		}
	}

	private void fadeInOverlay() {
		// The flag stops repeated calls from restarting fades already done; fading in takes 500
		// ms, half the fade-out time.
		if (!overlayShowing) {
			ViewUtil.fadeView(overlayHeader, 0F, 1F, 500L);
			ViewUtil.fadeDrawable(handler, buttonFirst.getDrawable(), CONTROLS_FADED, 1F, 500L);
			ViewUtil.fadeDrawable(handler, buttonPrev.getDrawable(), CONTROLS_FADED, 1F, 500L);
			ViewUtil.fadeDrawable(handler, buttonNext.getDrawable(), CONTROLS_FADED, 1F, 500L);
			ViewUtil.fadeDrawable(handler, buttonLast.getDrawable(), CONTROLS_FADED, 1F, 500L);
			ViewUtil.fadeDrawable(handler, buttonFootnote.getDrawable(), CONTROLS_FADED, 1F, 500L);
			overlayShowing = true;
		}
	}

	private void fadeOutOverlay() {
		if (overlayShowing) {
			ViewUtil.fadeView(overlayHeader, 1F, 0F, 1000L);
			ViewUtil.fadeDrawable(handler, buttonFirst.getDrawable(), 1F, CONTROLS_FADED, 1000L);
			ViewUtil.fadeDrawable(handler, buttonPrev.getDrawable(), 1F, CONTROLS_FADED, 1000L);
			ViewUtil.fadeDrawable(handler, buttonNext.getDrawable(), 1F, CONTROLS_FADED, 1000L);
			ViewUtil.fadeDrawable(handler, buttonLast.getDrawable(), 1F, CONTROLS_FADED, 1000L);
			ViewUtil.fadeDrawable(handler, buttonFootnote.getDrawable(), 1F, CONTROLS_FADED, 1000L);
			overlayShowing = false;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The tap is consumed even before the view exists.
			if (stripView != null) {
				stripView.zoom();
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Fires only for taps that did not become a double tap, so zooming does not also
			// toggle the overlay.
			if (overlayShowing) {
				fadeOutOverlay();
			} else {
				showOverlay();
			}
			return true;
		}
	}
}

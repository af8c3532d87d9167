/*
 * Collects a bookmark name and an auto-update choice for a strip whose id and date arrive as
 * intent extras, then saves the bookmark through the database manager. A save click queues an
 * empty message to a handler, sets the result and finishes, and the handler later builds the
 * Bookmark and calls addOrUpdateBookmark. The result stays cancelled unless save is pressed.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

public class AddBookmarkActivity extends Activity {

	private EditText mBookmarkName;
	private TextView mStripDate;
	private CheckBox mAutoUpdate;

	/**
	 * Taken from the "strip_id" extra, and 0 when that extra is absent.
	 */
	private int mStripId;
	
	private Button mCancelButton;
	private Button mSaveButton;
	private Handler mSaveHandler;
	private DatabaseManager database;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_bookmark);


		mBookmarkName = (EditText)this.findViewById(R.id.BookmarkName);
		mStripDate = (TextView)this.findViewById(R.id.StripDate);
		mAutoUpdate = (CheckBox)this.findViewById(R.id.AutoUpdate);
		
		mCancelButton = (Button)this.findViewById(R.id.CancelButton);
		mCancelButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				AddBookmarkActivity.this.finish();
			}
			
		});
		
		mSaveButton = (Button)this.findViewById(R.id.SaveButton);
		mSaveButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				// submit record entry to save the bookmark
				mSaveHandler.sendEmptyMessage(0);
				
				
				// The launching intent is reused as the result, so the caller gets back its own
				// extras, plus "active_bookmark" only when the box is checked.
				Intent intent = getIntent();
				if (mAutoUpdate.isChecked())
					intent.putExtra("active_bookmark", mBookmarkName.getText().toString());
				setResult(Activity.RESULT_OK, intent);
				
				// close the activity
				AddBookmarkActivity.this.finish();
			}
			
		});
		
		// get our strip information
		mStripId = getIntent().getIntExtra("strip_id", 0);
		mStripDate.setText(getIntent().getStringExtra("strip_date"));
		
		// Created at the end of onCreate, before any click can be delivered, so the save listener
		// never sees it null.
		mSaveHandler = new SaveHandler();
		
		// default to a cancelled result until the bookmark is saved
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onResume() {
		// Fetched in onResume, which runs before the user can press save, so the handler always
		// has a database when it runs.
		database = DatabaseManager.getInstance(this);
		super.onResume();
	}
	
	/**
	 * Runs on the main thread after the click returns; finish does not remove the queued message,
	 * so the save still happens.
	 */
	private class SaveHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String bookmarkName = mBookmarkName.getText().toString();
			boolean isActive = mAutoUpdate.isChecked();

			Log.d("Schlock", "Bookmarking Strip! Name: \"" + bookmarkName + "\", isActive: " + isActive);

			Bookmark bookmark = new Bookmark();
			bookmark.title = bookmarkName;
			bookmark.setActive(isActive);
			bookmark.stripId = mStripId;

			database.addOrUpdateBookmark(bookmark);
			Log.d("Schlock", "Created Bookmark (title: "+bookmark.title+")");
		}
	}
	




}

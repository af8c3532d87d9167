/*
 * Lists all bookmarks and lets the user open or delete them. onResume reloads the list from
 * DatabaseManager each time the screen shows, so changes made elsewhere appear on return. A tap
 * opens StripActivity at the bookmark's strip, and for active bookmarks also passes the title as
 * "active_bookmark". A long press asks for confirmation, removes the bookmark from the database
 * and has the adapter re-read the full list. Each row shows the title and the bookmarked strip's
 * date, looked up per row, or a not-found marker.
 */
package com.galnodor.schlock.android.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class BookmarkActivity extends ListActivity implements
        AdapterView.OnItemLongClickListener {

    private BookmarkAdapter mAdapter;
    private Handler mHandler;

    /**
     * Shared by the adapter and the delete dialog. It is set in onResume, which runs before either
     * can be used.
     */
    private DatabaseManager database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mHandler = new Handler();

        database = DatabaseManager.getInstance(this);

        // A new adapter is built on every resume, so the list reflects the database at that
        // moment.
        mAdapter = new BookmarkAdapter(this, database.getAllBookmarks());
        setListAdapter(mAdapter);

        // Long presses are routed to onItemLongClick below.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Bookmark bookmark = (Bookmark) mAdapter.getItem(position);
        Intent intent = new Intent(this, StripActivity.class);
        // StripActivity is opened on the bookmarked strip through "strip_id".
        intent.putExtra("strip_id", bookmark.stripId);
        if (bookmark.isActive()) {
            Log.d("Schlock",
                    "Putting activeBookmark extra on this intent with title: "
                            + bookmark.title);
            intent.putExtra("active_bookmark", bookmark.title);
        } else {
            Log.d("Schlock",
                    "NOT putting activeBookmark extra on this intent because this bookmark (title: "
                            + bookmark.title + ") is not active.");
        }
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter,
            View view, int position, long id) {
        // Declared final so the dialog's click handler can capture this bookmark.
        final Bookmark mark = (Bookmark) mAdapter.getItem(position);

        AlertDialog deleteAlert = new AlertDialog.Builder(this).setTitle(
                R.string.delete_bookmark).setMessage(
                R.string.delete_bookmark_description).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The bookmark is removed from the database first, so the reload in
                        // notifyDataSetChanged no longer contains it and its row disappears.
                        database.removeBookmark(mark);
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        deleteAlert.show();

        // Returning true consumes the long press, so the normal row click is not also delivered.
        return true;
    }

    private static class ViewHolder {
        TextView Title;
        TextView Date;
    }

    private class BookmarkAdapter extends BaseAdapter {
        /**
         * Not final, because notifyDataSetChanged replaces it with a fresh read from the database.
         */
        private ArrayList<Bookmark> mBookmarks;
        private final LayoutInflater mInflater;
        private final SimpleDateFormat mDateFormat;
        private final Context mContext;

        public BookmarkAdapter(Context context, ArrayList<Bookmark> bookmarks) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mBookmarks = bookmarks;
            mDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.US);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        }

        @Override
        public int getCount() {
            return mBookmarks.size();
        }

        @Override
        public Object getItem(int index) {
            return mBookmarks.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reloads the bookmarks before signalling the list, so every change notification reflects
         * the database and not the old array.
         */
        @Override
        public void notifyDataSetChanged() {
            mBookmarks = database.getAllBookmarks();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bookmark bookmark = mBookmarks.get(position);
            // One database lookup is made per row drawn. The result is null when the bookmark's
            // strip cannot be found.
            Strip strip = database.getStripById(bookmark.stripId);

            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.default_row, parent,
                        false);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                holder.Date = (TextView) convertView.findViewById(R.id.Date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String date;
            if (strip == null) {
                // The bookmark exists, but the strip it points to
                // could not be found
                date = "<" + mContext.getString(R.string.error_strip_not_found)
                        + ">";
            } else {
                date = mDateFormat.format(strip.stripDate);
            }

            // Active bookmarks get the automatically_updates text in parentheses after the date or
            // the marker.
            if (bookmark.isActive()) {
                // This bookmark is active
                date = new StringBuilder().append(date).append(" (").append(
                        mContext.getString(R.string.automatically_updates))
                        .append(")").toString();
            }

            holder.Title.setText(bookmark.title);
            holder.Date.setText(date);

            return convertView;
        }

    }
}

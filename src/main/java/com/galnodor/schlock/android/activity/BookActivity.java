/*
 * Lists the chapters of one book. onCreate reads the book id from the "book" extra, loads that
 * book's chapters through DatabaseManager and shows them with ChapterAdapter, one row per chapter
 * with its title and start date. Tapping a row opens ChapterActivity with that chapter's uid under
 * "chapter".
 */
package com.galnodor.schlock.android.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.Chapter;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class BookActivity extends ListActivity {

    private ChapterAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book);

        // Bundle.getInt returns 0 when "book" is absent, so a missing id is passed on as book 0.
        int bookId = getIntent().getExtras().getInt("book");
        ArrayList<Chapter> chapters = DatabaseManager.getInstance(this)
                .getChaptersInBook(bookId);
        // The chapter list is loaded once here and is not refreshed on resume.
        mAdapter = new ChapterAdapter(this, chapters);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Chapter chapter = (Chapter) mAdapter.getItem(position);
        Intent intent = new Intent(this, ChapterActivity.class);
        // ChapterActivity reads this value as an int under the same key.
        intent.putExtra("chapter", chapter.uid);
        startActivity(intent);
    }

    /**
     * Keeps a row's two TextViews in the row's tag so that recycled rows reuse them.
     */
    private static class ViewHolder {
        TextView Title;
        TextView Date;
    }

    /**
     * A read-only adapter over the book's chapters; row ids are positions.
     */
    private class ChapterAdapter extends BaseAdapter {
        private final ArrayList<Chapter> mChapters;
        private final LayoutInflater mInflater;
        private final SimpleDateFormat mDateFormat;

        public ChapterAdapter(Context context, ArrayList<Chapter> chapters) {
            mInflater = LayoutInflater.from(context);
            mChapters = chapters;
            // Full weekday name, day number, full month name and four-digit year in English. UTC
            // is used so the day shown does not shift with the device time zone.
            mDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.US);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        }

        @Override
        public int getCount() {
            return mChapters.size();
        }

        @Override
        public Object getItem(int index) {
            return mChapters.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Chapter chapter = mChapters.get(position);

            ViewHolder holder;
            // Views are looked up only when a row is first inflated; recycled rows bring their
            // holder in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.chapter_row, parent, false);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                holder.Date = (TextView) convertView.findViewById(R.id.Date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.Title.setText(chapter.title);
            // Only the chapter's start date is shown under the title.
            holder.Date.setText(mDateFormat.format(chapter.startDate));

            return convertView;
        }

    }
}

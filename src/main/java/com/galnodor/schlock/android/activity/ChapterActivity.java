/*
 * Lists the strips of one chapter. onCreate reads the chapter id from the "chapter" extra, loads
 * its strips through DatabaseManager and shows each strip as a single line holding its formatted
 * date. Tapping a row opens StripActivity on that strip's uid through "strip_id".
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
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ChapterActivity extends ListActivity {

    private StripAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapter);

        // Bundle.getInt gives 0 when "chapter" is absent.
        int chapterId = getIntent().getExtras().getInt("chapter");
        ArrayList<Strip> strips = DatabaseManager.getInstance(this)
                .getStripsInChapter(chapterId);
        // The strips are loaded once here and are not refreshed on resume.
        mAdapter = new StripAdapter(this, strips);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Strip strip = (Strip) mAdapter.getItem(position);
        Intent intent = new Intent(this, StripActivity.class);
        intent.putExtra("strip_id", strip.uid);
        startActivity(intent);
    }

    /**
     * Only the title view is cached, because the date view is hidden.
     */
    private static class ViewHolder {
        TextView Title;
    }

    private class StripAdapter extends BaseAdapter {
        private final ArrayList<Strip> mStrips;
        private final LayoutInflater mInflater;
        private final SimpleDateFormat mDateFormat;

        public StripAdapter(Context context, ArrayList<Strip> strips) {
            mInflater = LayoutInflater.from(context);
            mStrips = strips;
            // Full weekday name, day number, full month name and year in English and in UTC. This
            // formatted date is the whole text of the row.
            mDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.US);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        }

        @Override
        public int getCount() {
            return mStrips.size();
        }

        @Override
        public Object getItem(int index) {
            return mStrips.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Strip strip = mStrips.get(position);

            ViewHolder holder;
            if (convertView == null) {
                // This layout is shared with the bookmark list, which uses both of its text views.
                convertView = mInflater.inflate(R.layout.default_row, parent,
                        false);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                ((TextView) convertView.findViewById(R.id.Date))
                        .setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The strip date goes into the title view; strips have no other label here.
            holder.Title.setText(mDateFormat.format(strip.stripDate));

            return convertView;
        }

    }
}

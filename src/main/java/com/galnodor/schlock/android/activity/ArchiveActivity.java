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
import com.galnodor.schlock.android.model.Book;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class ArchiveActivity extends ListActivity {

	private BookAdapter mAdapter;
	
    @Override
    protected void onCreate(Bundle b) {
    	super.onCreate(b);
    	
    	this.setContentView(R.layout.archive);
    	
    	mAdapter = new BookAdapter(this, DatabaseManager.getInstance(this).getAllBooks());
    	this.setListAdapter(mAdapter);                                   
    	
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// get the book that was selected
    	Book b = (Book)mAdapter.getItem(position);
    	
    	// launch the book activity to browse the strips
    	Intent i = new Intent(this, BookActivity.class);
    	i.putExtra("book", b.uid);
    	startActivity(i);
	}

    
    private static class ViewHolder {
        TextView Title;
        TextView Date;
    }

	/**
     * Adapter for the Book ListView. This is used
     * when displaying the list of books in the archive.
     */
    private class BookAdapter extends BaseAdapter {
    	private final LayoutInflater mInflater;
    	private final ArrayList<Book> mBooks;
    	private final SimpleDateFormat mDateFormat;
    	
		public BookAdapter(Context context, ArrayList<Book> books) {
    		mInflater = LayoutInflater.from(context);
    		mBooks = books;
    		mDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.US);
    		mDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
    	}
    	
		@Override
		public int getCount() {
			return mBooks.size();
		}

		@Override
		public Object getItem(int index) {
			return mBooks.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
        	Book book = mBooks.get(index);
			
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.book_row, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                holder.Date = (TextView) convertView.findViewById(R.id.Date);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.Title.setText(book.title);
            holder.Date.setText(mDateFormat.format(book.startDate));
	   		 
            return convertView;
		}
    	

    }
	
}

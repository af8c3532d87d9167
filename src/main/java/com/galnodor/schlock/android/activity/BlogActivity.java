/*
 * Shows the blog as a list. onCreate starts BlogFetchTask, whose background step loads the stored
 * posts through DatabaseManager and then reads the online RSS feed with a pull parser. It appends
 * and stores each feed item until it meets one that is no newer than the first stored post.
 * onPostExecute runs on the UI thread, hides the spinner, and either installs a BlogAdapter over
 * the combined list or shows the no-posts text. Tapping a row opens BlogPostActivity with that
 * post's date as "DateExtra" and closes this screen, so each return here runs a fresh fetch.
 */
package com.galnodor.schlock.android.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.BlogPost;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;
import com.galnodor.schlock.android.util.WebDataCleaner;

import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class BlogActivity extends ListActivity {
    /**
     * Stays null until the fetch finishes; it is set only in onPostExecute, and only when there
     * are posts.
     */
    private BlogAdapter mAdapter;

    /**
     * onPostExecute hides this spinner whatever the outcome; it and mNoPostsText are changed
     * nowhere else.
     */
    private View mProgressSpinner;
    private View mNoPostsText;
    private ImageButton mHomeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog);

        mProgressSpinner = findViewById(R.id.progress);
        mNoPostsText = findViewById(R.id.NoBlogPosts);

        mHomeButton = (ImageButton) findViewById(R.id.HomeButton);
        // Going home starts HomeActivity and finishes this one, so the blog list does not stay on
        // the back stack.
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Hide the navigation buttons on this screen
        findViewById(R.id.PreviousButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.NextButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.GoToButton).setVisibility(View.INVISIBLE);

        // Network and database work run off the UI thread, and the result comes back through
        // onPostExecute.
        new BlogFetchTask().execute();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter's positions match the list rows one to one, so the tapped position picks the
        // same BlogPost.
        BlogPost post = (BlogPost) mAdapter.getItem(position);
        Intent intent = new Intent(this, BlogPostActivity.class);
        // BlogPostActivity finds this post among the stored ones by comparing dates with equals,
        // so the date serves as the key.
        intent.putExtra("DateExtra", post.date);
        startActivity(intent);
        // Finished here because BlogPostActivity's back handler starts a new BlogActivity instead
        // of returning to this one.
        this.finish();
    }

    /**
     * Keeps a row's two TextViews in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView Title;
        TextView Date;
    }

    /**
     * Takes no input and reports no progress; it produces the stored posts followed by any new
     * feed items, in that order.
     */
    private class BlogFetchTask extends AsyncTask<Void, Void, ArrayList<BlogPost>> {
        @Override
        protected ArrayList<BlogPost> doInBackground(Void... params) {
            DatabaseManager database = DatabaseManager.getInstance(BlogActivity.this);
            // A null result from the database is treated the same as having no stored posts.
            ArrayList<BlogPost> postArray = database.getBlogPosts();
            if (postArray == null) {
                postArray = new ArrayList<BlogPost>();
            }

            // Date of the newest stored post; parsing stops once it is reached
            Date latestInDb = null;
            // Only the first stored element is read as the newest. With no stored posts,
            // latestInDb stays null and every feed item is taken.
            if (!postArray.isEmpty()) {
                latestInDb = postArray.get(0).date;
            }

            // Parse the fresh XML
            HttpGet getMethod = new HttpGet("http://www.schlockmercenary.com/feed/blog");
            try {
                final HttpParams httpParameters = new BasicHttpParams();
                HttpClient client = new DefaultHttpClient(httpParameters);
                // Both the connect timeout and the read timeout are 15000 ms, so a stalled server
                // ends the fetch after 15 seconds of waiting instead of blocking the task.
                client.getParams().setIntParameter(
                        HttpConnectionParams.CONNECTION_TIMEOUT,
                        15000);
                client.getParams().setIntParameter(
                        HttpConnectionParams.SO_TIMEOUT,
                        15000);

                HttpResponse response = client.execute(getMethod);
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                // With no charset given, InputStreamReader decodes the response with the platform
                // default charset.
                parser.setInput(new InputStreamReader(response.getEntity().getContent()));

                // text gathers every text event since the last end tag and is cleared only at end
                // tags. A field's value can therefore include whitespace from between tags, for
                // example "\n  " followed by "Title", which trim reduces to "Title".
                String text = "";
                BlogPost post = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    String tagName = parser.getName();
                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tagName.compareTo("item") == 0) {
                            // A new post starts at each item start tag. Field tags outside an
                            // item, such as the channel's own title, find post null and are
                            // skipped.
                            post = new BlogPost();
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (tagName.compareTo("item") == 0) {
                            // Items are read in feed order, and the walk stops at the first item
                            // not strictly after latestInDb. For example, with feed items dated
                            // days 3, 2 and 1 and a newest stored post on day 2, day 3 is added
                            // and day 2 ends the fetch.
                            if (latestInDb == null || post.date.after(latestInDb)) {
                                // Add post and continue loop
                                postArray.add(post);
                                // Each new post is saved as soon as its item closes, so posts
                                // parsed before a later failure stay stored.
                                database.addBlogPost(post);
                                // Reset so that field tags between this item and the next are not
                                // written into it.
                                post = null;
                            } else {
                                // This blog post was fetched previously, so
                                // break and exit
                                return postArray;
                            }
                        } else if (tagName.compareTo("title") == 0) {
                            if (post != null) {
                                post.title = text.trim();
                            }
                        } else if (tagName.compareTo("link") == 0) {
                            if (post != null) {
                                post.url = text.trim();
                            }
                        } else if (tagName.compareTo("pubDate") == 0) {
                            if (post != null) {
                                // pubDate is parsed with Date(String). This date later serves as
                                // the key for matching posts and for the latestInDb comparison.
                                post.date = new Date(text.trim());
                            }
                        } else if (tagName.compareTo("dc:creator") == 0) {
                            if (post != null) {
                                post.poster = text.trim();
                            }
                        } else if (tagName.compareTo("description") == 0) {
                            if (post != null) {
                                post.description = text.trim();
                            }
                        } else if (tagName.compareTo("content:encoded") == 0) {
                            if (post != null) {
                                // Content is not trimmed. The raw HTML goes through
                                // WebDataCleaner.clean and is what BlogPostActivity loads into its
                                // WebView.
                                post.content = WebDataCleaner.clean(text);
                            }
                        } else if (tagName.compareTo("comments") == 0) {
                            if (post != null) {
                                post.commentsUrl = text.trim();
                            }
                        }
                        // Clearing at every end tag, whether the tag is known or not, keeps one
                        // element's text out of the next.
                        text = "";
                    }
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // abort runs on every exit path, including the early return, and releases the
                // request.
                getMethod.abort();
            }

            return postArray;
        }

        @Override
        protected void onPostExecute(ArrayList<BlogPost> result) {
            // An empty list, such as nothing stored and a failed feed, shows the no-posts text
            // instead of a list.
            if (result != null && !result.isEmpty()) {
                // Success
                mProgressSpinner.setVisibility(View.GONE);
                mNoPostsText.setVisibility(View.GONE);
                // mAdapter is created here so that later row clicks can read items from it.
                mAdapter = new BlogAdapter(BlogActivity.this, result);
                setListAdapter(mAdapter);
            } else {
                // No posts
                mProgressSpinner.setVisibility(View.GONE);
                mNoPostsText.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * A read-only adapter over the fetched posts; row ids are simply positions.
     */
    private class BlogAdapter extends BaseAdapter {
        private final ArrayList<BlogPost> mPosts;
        private final LayoutInflater mInflater;
        private final SimpleDateFormat mDateFormat;
        private final Context mContext;

        public BlogAdapter(Context context, ArrayList<BlogPost> posts) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mPosts = posts;
            // Formats dates as day number, full month name and four-digit year. Month names are
            // English, and UTC is used so the shown day does not move with the device time zone.
            mDateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.US);
            mDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        }

        @Override
        public int getCount() {
            return mPosts.size();
        }

        @Override
        public Object getItem(int index) {
            return mPosts.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BlogPost post = mPosts.get(position);

            ViewHolder holder;
            // Views are inflated and looked up only for new rows; recycled rows bring their holder
            // in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.blog_row, parent, false);

                holder = new ViewHolder();
                holder.Title = (TextView) convertView.findViewById(R.id.Title);
                holder.Date = (TextView) convertView.findViewById(R.id.Date);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.Title.setText(post.title);
            // The subtitle is the posted_by string, a space, the poster, a comma and space, then
            // the formatted date.
            holder.Date.setText(new StringBuilder()
                    .append(mContext.getString(R.string.posted_by)).append(" ")
                    .append(post.poster).append(", ")
                    .append(mDateFormat.format(post.date))
                    .toString());

            return convertView;
        }

    }
}

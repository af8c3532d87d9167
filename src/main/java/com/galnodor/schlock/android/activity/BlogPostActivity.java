/*
 * Displays one stored blog post in a WebView. onCreate loads every post from DatabaseManager into
 * mPosts and picks the one whose date equals the "DateExtra" extra. onResume and each previous or
 * next tap then call updatePost, which loads the post's HTML and title and enables only the
 * buttons that have a neighbour. The go-to button opens the post's link in an outside viewer, and
 * back starts a fresh BlogActivity.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.model.BlogPost;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity for viewing an individual blog post. To use, place the date of the post in the intent
 * with the key "DateExtra".
 */
public class BlogPostActivity extends Activity {
    /**
     * The post on screen. It is set in onCreate before onResume first reads it, and previous and
     * next move it.
     */
    private BlogPost mCurrentPost;
    /**
     * All stored posts; previous and next move one step through this list in its stored order.
     */
    private ArrayList<BlogPost> mPosts;

    private WebView mContent;

    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private ImageButton mHomeButton;
    private ImageButton mShowWebButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_post);

        mContent = (WebView) findViewById(R.id.blogPost);

        // Set up the bottom panel
        // Home button
        mHomeButton = (ImageButton) findViewById(R.id.HomeButton);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
        // Previous button
        mPreviousButton = (ImageButton) findViewById(R.id.PreviousButton);
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping back is reachable only when index is above 0, because updatePost
                // disables this button at index 0.
                int index = mPosts.indexOf(mCurrentPost);
                mCurrentPost = mPosts.get(index - 1);
                updatePost();
            }
        });
        // Next Button
        mNextButton = (ImageButton) findViewById(R.id.NextButton);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = mPosts.indexOf(mCurrentPost);
                // Likewise reachable only below the last index, because updatePost disables Next
                // on the last post.
                mCurrentPost = mPosts.get(index + 1);
                updatePost();
            }
        });
        // Go to button
        mShowWebButton = (ImageButton) findViewById(R.id.GoToButton);
        mShowWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Hands the post's url to whichever app handles ACTION_VIEW for it.
                i.setData(Uri.parse(mCurrentPost.url));
                startActivity(i);
            }
        });

        // Find the post in the list
        mPosts = DatabaseManager.getInstance(this).getBlogPosts();
        Date postDate = (Date) getIntent().getSerializableExtra("DateExtra");
        // Takes the first post whose date equals the extra; Date.equals needs the same
        // millisecond.
        for (BlogPost post : mPosts) {
            if (post.date.equals(postDate)) {
                mCurrentPost = post;
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs here rather than in onCreate so that the post is also redrawn each time the screen
        // returns to the foreground.
        updatePost();
    }

    @Override
    public void onBackPressed() {
        // Return to Blog Page
        Intent intent = new Intent(this, BlogActivity.class);
        startActivity(intent);
        finish();
    }

    private void updatePost() {
        // Set content and title
        mContent.loadData(mCurrentPost.content, "text/html", "UTF-8");
        setTitle(mCurrentPost.title);

        // Enable / Disable the next/prev button depending on the selected post
        int index = mPosts.indexOf(mCurrentPost);
        // Alpha 119 out of 255 dims a disabled button, and 255 restores it. With a single post,
        // index 0 is also the last index, so both buttons are disabled.
        if (index == 0) {
            mPreviousButton.setEnabled(false);
            mPreviousButton.setAlpha(119);
        } else {
            mPreviousButton.setEnabled(true);
            mPreviousButton.setAlpha(255);
        }
        if (index == mPosts.size() - 1) {
            mNextButton.setEnabled(false);
            mNextButton.setAlpha(119);
        } else {
            mNextButton.setEnabled(true);
            mNextButton.setAlpha(255);
        }
    }
}

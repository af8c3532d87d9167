/*
 * Opens the blog from home, checks that the feed is listed newest first, and steps through posts
 * on the post screen. Each test waits until the background feed read has set the list adapter. The
 * second test then drives the previous, next, go-to, home and back controls and inspects the
 * intents they start.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    /** Home's blog button, once the feed has been read. */
    private static BlogActivity openFromHome() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonBlog).performClick();
        BlogActivity blog = Screens.open(home);
        // The feed is read in the background; an adapter being set means the list is ready to
        // read.
        Screens.waitUntil(() -> blog.getListAdapter() != null);
        return blog;
    }

    @Test
    public void listsFeedNewestFirstAndOpensTappedPost() throws Exception {
        BlogActivity blog = openFromHome();

        ListView list = blog.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount());
        // The date row combines the author and the date into one line.
        assertEquals("Posted by The author, 10 January 2011", Screens.rowText(list, 0, R.id.Date));
        assertEquals("Convention weekend", Screens.rowText(list, 1, R.id.Title));
        assertEquals("Happy new year", Screens.rowText(list, 2, R.id.Title));

        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        BlogPostActivity post = Screens.open(blog);
        assertEquals("Starting the second book", post.getTitle().toString());
        WebView content = (WebView) post.findViewById(R.id.blogPost);
        // The '?' and '#' arrive percent-encoded as WebDataCleaner.clean writes them, so the post
        // body must pass through it before loadData.
        assertEquals("\n<p>The second book starts today. Are you ready%3F %23newbook</p>",
                shadowOf(content).getLastLoadData().data);
    }

    @Test
    public void postScreenStepsThroughPostsAndLeaves() throws Exception {
        BlogActivity blog = openFromHome();
        ListView list = blog.getListView();
        // Starting from the middle post (row 1) means both buttons begin enabled.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        BlogPostActivity post = Screens.open(blog);
        View previous = post.findViewById(R.id.PreviousButton);
        View next = post.findViewById(R.id.NextButton);
        assertTrue(previous.isEnabled() && next.isEnabled());

        // Next moves down the list: from row 1 to row 2, the last row, which disables Next. Two
        // Previous presses then reach row 0 and disable Previous.
        next.performClick();
        assertEquals("Happy new year", post.getTitle().toString());
        assertFalse(next.isEnabled());
        previous.performClick();
        previous.performClick();
        assertEquals("Starting the second book", post.getTitle().toString());
        assertFalse(previous.isEnabled());

        post.findViewById(R.id.GoToButton).performClick();
        Intent web = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The go-to button opens the post's own web page in a browser view intent.
        assertTrue(web.getDataString().endsWith("/blog/2011/01/second-book"));
        post.findViewById(R.id.HomeButton).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        // Back is expected to start the blog list again rather than only close the post.
        post.onBackPressed();
        assertEquals(BlogActivity.class.getName(),
                shadowOf(post).getNextStartedActivity().getComponent().getClassName());
    }
}

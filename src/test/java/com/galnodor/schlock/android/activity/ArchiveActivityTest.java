/*
 * Walks the archive lists from books to chapters to a single strip, using the archive the home
 * screen downloads at launch. Rows are read through each list's adapter and clicked as a user
 * would. Each click's intent is started with Screens.open, except the last one, whose intent is
 * only inspected.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @Test
    public void booksLeadToChaptersToStripsToTheStrip() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonArchives).performClick();
        ArchiveActivity archive = Screens.open(home);
        assertEquals("The Opening Contract", row(archive, 0, R.id.Title));
        assertEquals("Monday 3 January 2011", row(archive, 0, R.id.Date));
        assertEquals("The Long Haul", row(archive, 1, R.id.Title));

        // click returns the same activity, so Screens.open can start what the row click asked for.
        BookActivity book = Screens.open(click(archive, 1));
        assertEquals(1, book.getListAdapter().getCount());
        assertEquals("Departures", row(book, 0, R.id.Title));

        ChapterActivity chapter = Screens.open(click(book, 0));
        assertEquals("Monday 10 January 2011", row(chapter, 0, R.id.Title));
        assertEquals("Tuesday 11 January 2011", row(chapter, 1, R.id.Title));

        // The strip screen is not started; the test only checks that the second strip of the
        // chapter is requested by id 7.
        click(chapter, 1);
        Intent strip = Shadows.shadowOf(chapter).getNextStartedActivity();
        assertEquals(StripActivity.class.getName(), strip.getComponent().getClassName());
        assertEquals(7, strip.getIntExtra("strip_id", 0));
    }

    private static String row(ListActivity activity, int position, int id) {
        return Screens.rowText(activity.getListView(), position, id);
    }

    /**
     * Builds a fresh row view with getView and passes the position again as the row id, so
     * listeners get matching position and id.
     */
    private static ListActivity click(ListActivity activity, int position) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, position);
        return activity;
    }
}

/*
 * Checks bookmarks as they are added from a strip and as they are listed on their own screen. An
 * auto-updating bookmark must move along when the reader goes to a later strip, while a fixed one
 * stays put. Deleting a row from the list must remove it from the database as well. Bookmarks are
 * read back through DatabaseManager, whose singleton resetApp clears before each test.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    private static DatabaseManager database() {
        return DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds a bookmark through the real add screen, then hands its result to the strip through
     * receiveResult, because the two activities are built separately.
     */
    private static void addBookmark(StripActivity strip, String name, boolean autoUpdate) throws Exception {
        strip.findViewById(R.id.BookmarkButton).performClick();
        AddBookmarkActivity add = Screens.open(strip);
        ((EditText) add.findViewById(R.id.BookmarkName)).setText(name);
        ((CheckBox) add.findViewById(R.id.AutoUpdate)).setChecked(autoUpdate);
        add.findViewById(R.id.SaveButton).performClick();
        // Runs the work that saving posted, so the result code and data are set before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(strip).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static void step(StripActivity strip, int button, String date) throws Exception {
        strip.findViewById(button).performClick();
        // Strip changes load in the background; the date label showing the expected day marks the
        // step as done.
        Screens.waitUntil(() -> StripActivityTest.text(strip, R.id.StripDate).equals(date));
    }

    @Test
    public void bookmarkAddedFromStripFollowsNextStripOnlyWhenItUpdates() throws Exception {
        StripActivity strip = StripActivityTest.openFromHome();
        // The bookmark is made on the first strip (id 6). Moving to the last strip (id 7) must
        // carry "Reading" along because it auto-updates.
        step(strip, R.id.ButtonFirst, "Monday 10 January 2011");
        addBookmark(strip, "Reading", true);
        step(strip, R.id.ButtonLast, "Tuesday 11 January 2011");
        assertEquals(7, database().getBookmarkByTitle("Reading").stripId);

        step(strip, R.id.ButtonFirst, "Monday 10 January 2011");
        // The same path with auto-update off must leave "Kept" on strip 6.
        addBookmark(strip, "Kept", false);
        step(strip, R.id.ButtonLast, "Tuesday 11 January 2011");
        assertEquals(6, database().getBookmarkByTitle("Kept").stripId);
    }

    @Test
    public void listShowsOpensAndDeletesBookmarks() throws Exception {
        Activity home = Screens.launch();
        // Bookmarks are written straight to the database after launch. Strip 99 is not in the
        // archive, so its row must show the not-found text.
        database().addOrUpdateBookmark(bookmark("Latest", 7, true));
        database().addOrUpdateBookmark(bookmark("Lost", 99, false));
        // Menu item 1 is the bookmarks entry, as HomeActivityTest also checks.
        shadowOf(home).clickMenuItem(1);
        BookmarkActivity bookmarks = Screens.open(home);

        ListView list = bookmarks.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals("Tuesday 11 January 2011 (automatically updates)", Screens.rowText(list, 0, R.id.Date));
        assertEquals("<strip not found>", Screens.rowText(list, 1, R.id.Date));

        list.performItemClick(adapter.getView(0, null, list), 0, 0);
        Intent open = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(7, open.getIntExtra("strip_id", 0));
        assertEquals("Latest", open.getStringExtra("active_bookmark"));

        // A long press asks for confirmation; the positive button deletes the bookmark.
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(1, null, list), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the deletion's posted refresh run before the row count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertNull(database().getBookmarkByTitle("Lost"));
    }

    /**
     * setActive stores true as 1 in the bookmark's int flag.
     */
    static Bookmark bookmark(String title, int stripId, boolean active) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.stripId = stripId;
        bookmark.setActive(active);
        return bookmark;
    }
}

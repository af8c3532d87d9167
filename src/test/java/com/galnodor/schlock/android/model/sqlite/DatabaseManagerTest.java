/*
 * Robolectric tests check DatabaseManager against the archive that ArchiveUpdater fetches from the
 * test server. They cover stepping through strips by date, refetching the whole archive once its
 * rows are deleted, reading books and chapters without leaving connections open, reading progress
 * that only moves forward, and bookmarks keyed by title. read records a strip as the last one read
 * by copying its uid and date into a StripFull.
 */
package com.galnodor.schlock.android.model.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDebug;

import com.galnodor.schlock.android.Screens;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.StripFull;
import com.galnodor.schlock.android.util.ArchiveUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private DatabaseManager database;

    /** The seed strip 1, then strips 2 to 7 from the server's archive. */
    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
        Context context = RuntimeEnvironment.getApplication();
        // update returns true on success, and the tests need the fetched strips, so a false result
        // stops the test here.
        assertTrue(ArchiveUpdater.update(context));
        database = DatabaseManager.getInstance(context);
    }

    private void read(int uid) {
        Strip strip = database.getStripById(uid);
        // setLastStrip takes a StripFull, so only the uid and stripDate are copied in and the
        // other fields keep their defaults.
        StripFull full = new StripFull();
        full.setUid(strip.uid);
        full.setStripDate(strip.stripDate);
        database.setLastStrip(full);
    }

    private Integer firstUnread() {
        Strip strip = database.getFirstUnreadStrip();
        return strip == null ? null : strip.uid;
    }

    @Test
    public void stepsByDateAcrossChaptersAndBooks() {
        // Latest is 7, next after 5 is 6, previous before 6 is 5, and stepping past either end
        // gives null.
        assertEquals(7, database.getLatestStrip().uid);
        assertEquals(6, database.getNextStrip(database.getStripById(5)).uid);
        assertEquals(5, database.getPreviousStrip(database.getStripById(6)).uid);
        assertNull(database.getNextStrip(database.getStripById(7)));
        assertNull(database.getPreviousStrip(database.getStripById(1)));
    }

    @Test
    public void updateWithoutStoredStripsFetchesTheWholeArchive() {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own database file is opened directly and Strips is emptied, so the update
        // finds no stored strips. It must then fetch the whole archive, strip 1 included, with
        // nothing before it.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(context.getFilesDir() + "/SchlockAndroid.db", null,
                SQLiteDatabase.OPEN_READWRITE);
        file.delete("Strips", null, null);
        file.close();

        assertTrue(ArchiveUpdater.update(context));
        assertEquals(7, database.getLatestStrip().uid);
        assertNull(database.getPreviousStrip(database.getStripById(1)));
    }

    @Test
    public void readsWithChaptersAndStripsCloseEveryConnection() {
        assertEquals(2, database.getAllBooks().size());
        assertEquals(2, database.getBookById(1).chapters.size());
        assertEquals(3, database.getChapterById(1).strips.size());

        String file = RuntimeEnvironment.getApplication().getFilesDir() + "/SchlockAndroid.db";
        // SQLiteDebug lists the databases still open; after the reads above, none may be the app's
        // file.
        for (SQLiteDebug.DbStats open : SQLiteDebug.getDatabaseInfo().dbStats) {
            assertNotEquals(file, open.dbName);
        }
    }

    @Test
    public void readingProgressOnlyMovesForward() {
        // With nothing read, firstUnread is null. Reading 3 gives 4, reading 2 afterwards keeps 4,
        // and reading 4 gives 5. Reading 7, the latest, gives null, and reading 1 afterwards does
        // not bring anything back.
        assertNull(firstUnread());
        read(3);
        assertEquals(Integer.valueOf(4), firstUnread());
        read(2);
        assertEquals(Integer.valueOf(4), firstUnread());
        read(4);
        assertEquals(Integer.valueOf(5), firstUnread());
        read(7);
        assertNull(firstUnread());
        read(1);
        assertNull(firstUnread());
    }

    @Test
    public void bookmarksAreAddedUpdatedByTitleAndRemoved() {
        Bookmark bookmark = new Bookmark();
        bookmark.title = "Reading";
        bookmark.stripId = 2;
        // The second call uses the same title, so it updates the stored bookmark to strip 5 and
        // active rather than adding another; only one bookmark exists.
        database.addOrUpdateBookmark(bookmark);
        bookmark.stripId = 5;
        bookmark.setActive(true);
        database.addOrUpdateBookmark(bookmark);

        assertEquals(1, database.getAllBookmarks().size());
        Bookmark stored = database.getBookmarkByTitle("Reading");
        assertEquals(5, stored.stripId);
        assertTrue(stored.isActive());
        database.removeBookmark(stored);
        assertNull(database.getBookmarkByTitle("Reading"));
        assertTrue(database.getAllBookmarks().isEmpty());
    }
}

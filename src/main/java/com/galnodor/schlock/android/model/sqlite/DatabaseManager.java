/*
 * Stores and reads the comic's blog posts, books, chapters, strips and bookmarks in one SQLite
 * file, which is copied from the app's assets into the files directory the first time the instance
 * is built. Each public method opens its own read-write connection through openDataBase, keeps it
 * in the shared _database field, runs its queries and closes it before returning. All of those
 * methods are synchronized on the one instance. Reads turn cursor rows into model objects, and
 * books are filled with their chapters, and chapters with their strips, through nested calls.
 * Reading progress is kept as a strip uid in shared preferences, and the strip after it is found
 * by date.
 */
package com.galnodor.schlock.android.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galnodor.schlock.android.model.BlogPost;
import com.galnodor.schlock.android.model.Book;
import com.galnodor.schlock.android.model.Bookmark;
import com.galnodor.schlock.android.model.Chapter;
import com.galnodor.schlock.android.model.Strip;
import com.galnodor.schlock.android.model.StripFull;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends SQLiteOpenHelper, but the work goes through connections opened directly on the copied
 * file; the helper's own database is opened only during the first-run copy.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = "Database";
    /**
     * The single instance, assigned both by getInstance and inside the constructor.
     */
    private static DatabaseManager _this;

    /**
     * Absolute files-directory path, set in the constructor; checkDataBase, copyDataBase and
     * openDataBase join it with DB_NAME, so none of them works before an instance exists.
     */
    private static String DB_PATH;

    private static final int DB_VERSION = 1;
    /**
     * Used both as the asset name to copy from and as the file name under DB_PATH.
     */
    private static final String DB_NAME = "SchlockAndroid.db";

    private static final String BLOG_TABLE = "BlogPosts";
    private static final String BOOK_TABLE = "Books";
    private static final String CHAPTER_TABLE = "Chapters";
    private static final String STRIP_TABLE = "Strips";
    private static final String BOOKMARK_TABLE = "Bookmarks";

    // blog posts
    public static final String COMMENTS_URL = "commentsUrl";
    public static final String CONTENT = "content";
    public static final String DESCRIPTION = "description";
    public static final String URL = "url";
    public static final String POSTER = "poster";
    /**
     * Every table that has DATE stores Date.getTime milliseconds in it, so ordering by this column
     * is chronological.
     */
    public static final String DATE = "date";
    public static final String TITLE = "title";

    // book
    public static final String IMAGE_URL = "imageUrl";
    /**
     * Key used for duplicate checks and single-row lookups of books, chapters and strips.
     */
    public static final String UID = "uid";

    // bookmark
    public static final String STRIP_ID = "stripId";
    /**
     * Written from the bookmark and read back with getInt.
     */
    public static final String IS_ACTIVE = "isActive";

    // chapter
    public static final String BOOK_ID = "bookId";
    /**
     * BOOK_ID ties a chapter row to a book's UID, and CHAPTER_ID ties a strip row to a chapter's
     * UID; the list reads filter on these columns.
     */
    public static final String CHAPTER_ID = "chapterId";

    // strip
    public static final String FOOTNOTE = "footnote";

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final SimpleDateFormat _dateFormat = new SimpleDateFormat();

    private final Context _context;
    /**
     * Connection from the most recent openDataBase call. Nested reads overwrite it, so methods
     * that nest keep a local copy of their own connection to close at the end.
     */
    private SQLiteDatabase _database;

    // singleton pattern
    public static synchronized DatabaseManager getInstance(Context context) {
        // Once the instance exists, the context passed on later calls is not used.
        if(_this == null)
            _this = new DatabaseManager(context);
        return _this;
    }

    protected DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this._context = context;
        _this = this;
        // the database file lives in the app's files directory
        DB_PATH = context.getFilesDir().getAbsolutePath();

        // copy the bundled database on first run
        if(!checkDataBase()) {
            // The helper's database is opened before the copy and closed after it, while
            // copyDataBase writes straight to the file under DB_PATH.
            try {
                this.getReadableDatabase();
                copyDataBase();
                this.close();
            }
            catch(IOException ie) {
                ie.printStackTrace();
                Crashlytics.log(Log.ERROR, "Database", "Error copying database");
                // A failed copy is not recovered from: it is logged and rethrown as an Error out
                // of the constructor.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Empty, so the helper creates and migrates no tables; the schema is whatever the copied asset
     * contains.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true only when the file under DB_PATH opens read-only. An open failure is caught and
     * logged, which leaves checkDB null and gives false, so the constructor starts the copy.
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String mypath = DB_PATH + "/" + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(mypath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
            Crashlytics.log(Log.ERROR, "Database", "Database does't exist");
        }
        if (checkDB != null) {
            checkDB.close();
            return true;
        }
        return false;

    }

    /**
     * Copies the asset in chunks of up to 1024 bytes and writes only the count each read returns;
     * read gives -1 at the end of the stream, which ends the loop.
     */
    private void copyDataBase() throws IOException {
        // Open the bundled db asset as the input stream
        InputStream myInput = _context.getAssets().open(DB_NAME);

        // Path of the copy
        String outFileName = DB_PATH + "/" + DB_NAME;

        // Open the target file as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Each call opens a fresh read-write connection and stores it in _database, replacing the
     * previous reference, so every caller pairs it with a close. A file that can't be opened
     * surfaces as SQLException.
     */
    public synchronized void openDataBase() throws SQLException {
        // Open the database
        String mypath = DB_PATH + "/" + DB_NAME;
        _database = SQLiteDatabase.openDatabase(mypath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    // public methods

    public synchronized void addBlogPost(BlogPost post) {
        // Posts are matched on their timestamp. A post is inserted only when no row has the same
        // DATE, so a later post with an equal time is dropped instead of replacing the earlier
        // one.
        openDataBase();

        ContentValues values = new ContentValues();
        values.put(COMMENTS_URL, post.commentsUrl);
        values.put(CONTENT, post.content);
        values.put(DESCRIPTION, post.description);
        values.put(URL, post.url);
        values.put(POSTER, post.poster);
        values.put(DATE, post.date.getTime());
        values.put(TITLE, post.title);

        Cursor c = _database.query(BLOG_TABLE,null,DATE+ "=?", new String[]{Long.toString(post.date.getTime())}, null, null, null, "1");
        if(c == null || c.getCount() == 0) {
            _database.insertWithOnConflict(BLOG_TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
        }
        if(c != null) c.close();

        _database.close();
    }

    private Cursor getBlogPostCursor() {
        // Newest post first.
        return _database.query(BLOG_TABLE,null,null, null, null, null, DATE + " DESC");
    }

    public synchronized ArrayList<BlogPost> getBlogPosts() {
        ArrayList<BlogPost> postArray = new ArrayList<BlogPost>();
        openDataBase();
        Cursor posts = getBlogPostCursor();
        // An empty table makes moveToFirst return false, and the caller gets an empty list.
        if(!posts.moveToFirst()) {
            posts.close();
            _database.close();
            return postArray;
        }

        while(!posts.isAfterLast()) {
            BlogPost post = new BlogPost();
            post.commentsUrl = posts.getString(posts.getColumnIndex(COMMENTS_URL));
            post.content = posts.getString(posts.getColumnIndex(CONTENT));
            // Rebuilds the Date from the stored milliseconds.
            post.date = new Date(posts.getLong(posts.getColumnIndex(DATE)));
            post.description = posts.getString(posts.getColumnIndex(DESCRIPTION));
            post.poster = posts.getString(posts.getColumnIndex(POSTER));
            post.title = posts.getString(posts.getColumnIndex(TITLE));
            post.url = posts.getString(posts.getColumnIndex(URL));

            postArray.add(post);
            posts.moveToNext();
        }

        posts.close();
        _database.close();
        return postArray;
    }

    // books

    public synchronized  void addBook(Book book) {
        // Books are matched on uid. When a row with that uid exists, nothing is written, so a
        // changed title or image is not stored.
        openDataBase();

        ContentValues values = new ContentValues();
        values.put(IMAGE_URL, book.imageUrl);
        values.put(TITLE, book.title);
        values.put(UID, book.uid);
        // The start date goes into DATE, which getAllBooks and the chapter reads sort by.
        values.put(DATE, book.startDate.getTime());

        Cursor c = _database.query(BOOK_TABLE,null, UID + "=?",new String[]{Integer.toString(book.uid)}, null, null, null, "1");
        if(c == null || c.getCount() == 0) {
            _database.insertWithOnConflict(BOOK_TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
        }
        if(c != null) c.close();

        _database.close();
    }

    private Cursor getBookCursor(int uid) {
        return _database.query(BOOK_TABLE,null,UID+ "=?", new String[]{Integer.toString(uid)}, null, null, null, "1");
    }

    public synchronized Book getBookById(int uid) {
        Book book = null;
        openDataBase();
        // The nested reads below replace _database with connections of their own.
        SQLiteDatabase database = _database;
        // The cursor is limited to one row, so a duplicate uid would still yield a single book.
        Cursor books = getBookCursor(uid);
        if(!books.moveToFirst()) {
            books.close();
            _database.close();
            return book;
        }

        book = new Book();
        // Loads every chapter of this book, and through them every strip, before the book's own
        // columns are read. The book cursor keeps reading from the connection saved in database.
        book.chapters = getChaptersInBook(uid);
        book.imageUrl = books.getString(books.getColumnIndex(IMAGE_URL));
        book.startDate = new Date(books.getLong(books.getColumnIndex(DATE)));
        book.title = books.getString(books.getColumnIndex(TITLE));
        book.uid = books.getInt(books.getColumnIndex(UID));

        books.close();
        // Closes the connection opened at the start of this call, not the nested one left in
        // _database.
        database.close();
        return book;
    }

    public synchronized ArrayList<Book> getAllBooks() {
        ArrayList<Book> bookArray = new ArrayList<Book>();
        openDataBase();
        SQLiteDatabase database = _database;

        // Oldest start date first.
        Cursor books = _database.query(BOOK_TABLE,null,null, null, null, null, DATE + " ASC");
        if(!books.moveToFirst()) {
            books.close();
            _database.close();
            return bookArray;
        }
        Log.v("DB","getAllBooks: "+books.getCount()+" books");
        while(!books.isAfterLast()) {
            Book book = new Book();
            book.uid = books.getInt(books.getColumnIndex(UID));
            // Each book row runs a chapter query, and each chapter runs a strip query, so B books
            // with C chapters each open 1 + B + B·C connections in turn. For example, 3 books with
            // 4 chapters each open 16.
            book.chapters = getChaptersInBook(book.uid);
            book.imageUrl = books.getString(books.getColumnIndex(IMAGE_URL));
            book.startDate = new Date(books.getLong(books.getColumnIndex(DATE)));
            book.title = books.getString(books.getColumnIndex(TITLE));
            bookArray.add(book);
            books.moveToNext();
        }

        books.close();
        database.close();
        return bookArray;
    }

    // chapters

    public synchronized void addChapter(Chapter chapter) {
        // Chapters are matched on uid, as books are, and a chapter that is already stored is not
        // rewritten.
        openDataBase();

        ContentValues values = new ContentValues();
        values.put(IMAGE_URL, chapter.imageUrl);
        values.put(TITLE, chapter.title);
        values.put(UID, chapter.uid);
        values.put(BOOK_ID, chapter.bookId);
        values.put(DATE, chapter.startDate.getTime());

        Cursor c = _database.query(CHAPTER_TABLE,null, UID + "=?",new String[]{Integer.toString(chapter.uid)}, null, null, null, "1");
        if(c == null || c.getCount() == 0) {
            _database.insertWithOnConflict(CHAPTER_TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
        }
        if(c != null) c.close();

        _database.close();
    }

    private Cursor getChapterCursor(int uid) {
        return _database.query(CHAPTER_TABLE,null, UID + "=?",new String[]{Integer.toString(uid)}, null, null, null, "1");
    }

    public synchronized Chapter getChapterById(int uid) {
        Chapter chapter = null;
        openDataBase();
        SQLiteDatabase database = _database;
        Cursor chapters = getChapterCursor(uid);
        if(!chapters.moveToFirst()) {
            chapters.close();
            _database.close();
            return chapter;
        }

        chapter = new Chapter();
        // Strips are fetched by this chapter's uid before the chapter's other columns are read.
        chapter.strips = getStripsInChapter(uid);
        chapter.imageUrl = chapters.getString(chapters.getColumnIndex(IMAGE_URL));
        chapter.startDate = new Date(chapters.getLong(chapters.getColumnIndex(DATE)));
        chapter.title = chapters.getString(chapters.getColumnIndex(TITLE));
        chapter.bookId = chapters.getInt(chapters.getColumnIndex(BOOK_ID));
        chapter.uid = chapters.getInt(chapters.getColumnIndex(UID));

        chapters.close();
        database.close();
        return chapter;
    }

    public synchronized ArrayList<Chapter> getChaptersInBook(int bookId) {
        ArrayList<Chapter> chapterArray = new ArrayList<Chapter>();
        openDataBase();
        SQLiteDatabase database = _database;
        // No row limit: every chapter with this BOOK_ID is returned, oldest start date first.
        Cursor chapters = _database.query(CHAPTER_TABLE,null,BOOK_ID +"=?", new String[]{Integer.toString(bookId)}, null, null, DATE + " ASC");
        if(!chapters.moveToFirst()) {
            chapters.close();
            _database.close();
            return chapterArray;
        }
        while(!chapters.isAfterLast()) {
            Chapter chapter = new Chapter();
            chapter.uid = chapters.getInt(chapters.getColumnIndex(UID));
            chapter.strips = getStripsInChapter(chapter.uid);
            chapter.imageUrl = chapters.getString(chapters.getColumnIndex(IMAGE_URL));
            chapter.startDate = new Date(chapters.getLong(chapters.getColumnIndex(DATE)));
            chapter.title = chapters.getString(chapters.getColumnIndex(TITLE));
            chapter.bookId = chapters.getInt(chapters.getColumnIndex(BOOK_ID));
            chapterArray.add(chapter);
            chapters.moveToNext();
        }
        chapters.close();
        database.close();
        return chapterArray;
    }

    // strips

    public synchronized void addStrip(Strip strip) {
        // The strip date stored in DATE is what getNextStrip, getPreviousStrip and getLatestStrip
        // navigate by.
        openDataBase();

        ContentValues values = new ContentValues();
        values.put(FOOTNOTE, strip.footnote);
        values.put(CHAPTER_ID, strip.chapterId);

        values.put(UID, strip.uid);
        values.put(DATE, strip.stripDate.getTime());

        Cursor c = _database.query(STRIP_TABLE,null,UID + "=?",new String[]{Integer.toString(strip.uid)}, null, null, null, "1");
        if(c == null || c.getCount() == 0) {
            _database.insertWithOnConflict(STRIP_TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
        }
        if(c != null) c.close();

        _database.close();
    }

    private Cursor getStripCursor(int uid) {
        return _database.query(STRIP_TABLE,null, UID + "=?",new String[]{Integer.toString(uid)}, null, null, null, "1");
    }

    public synchronized Strip getStripById(int uid) {
        Strip strip = null;
        openDataBase();
        // Nothing nested here, so _database still holds this call's connection when it is closed.
        Cursor strips = getStripCursor(uid);
        if(!strips.moveToFirst()) {
            strips.close();
            _database.close();
            return strip;
        }

        strip = new Strip();
        strip.footnote = strips.getString(strips.getColumnIndex(FOOTNOTE));
        strip.stripDate = new Date(strips.getLong(strips.getColumnIndex(DATE)));
        strip.chapterId = strips.getInt(strips.getColumnIndex(CHAPTER_ID));
        strip.uid = strips.getInt(strips.getColumnIndex(UID));

        strips.close();
        _database.close();
        return strip;
    }

    public synchronized ArrayList<Strip> getStripsInChapter(int chapterId) {
        ArrayList<Strip> stripArray = new ArrayList<Strip>();
        openDataBase();
        // All strips of the chapter in date order, without a limit.
        Cursor strips = _database.query(STRIP_TABLE,null, CHAPTER_ID +"=?", new String[]{Integer.toString(chapterId)}, null, null, DATE + " ASC");
        if(!strips.moveToFirst()) {
            strips.close();
            _database.close();
            return stripArray;
        }
        while(!strips.isAfterLast()) {
            Strip strip = new Strip();
            strip.footnote = strips.getString(strips.getColumnIndex(FOOTNOTE));
            strip.stripDate = new Date(strips.getLong(strips.getColumnIndex(DATE)));
            strip.chapterId = strips.getInt(strips.getColumnIndex(CHAPTER_ID));
            strip.uid = strips.getInt(strips.getColumnIndex(UID));

            stripArray.add(strip);
            strips.moveToNext();
        }
        strips.close();
        _database.close();
        return stripArray;
    }

    /**
     * The next strip is the earliest one with a strictly later DATE, whatever its chapter.
     * Example: with strips at times 100, 200 and 200, the next after 100 is one of the 200 rows,
     * and from a 200 row the other 200 row is skipped. A null input or no later strip gives null.
     */
    public synchronized Strip getNextStrip(Strip currStrip) {
        Strip strip = null;
        if(currStrip == null)
            return strip;
        openDataBase();
        Cursor strips = _database.query(STRIP_TABLE,null, DATE + ">?", new String[]{Long.toString(currStrip.stripDate.getTime())}, null, null, DATE + " ASC", "1");
        if(!strips.moveToFirst()) {
            strips.close();
            _database.close();
            return strip;
        }
        strip = new Strip();
        strip.footnote = strips.getString(strips.getColumnIndex(FOOTNOTE));
        strip.stripDate = new Date(strips.getLong(strips.getColumnIndex(DATE)));
        strip.chapterId = strips.getInt(strips.getColumnIndex(CHAPTER_ID));
        strip.uid = strips.getInt(strips.getColumnIndex(UID));

        strips.close();
        _database.close();

        return strip;
    }

    public synchronized Strip getPreviousStrip(Strip currStrip) {
        Strip strip = null;
        if(currStrip == null)
            return strip;
        openDataBase();
        // Mirror of getNextStrip: the latest strip with a strictly earlier DATE, or null.
        Cursor strips = _database.query(STRIP_TABLE,null, DATE + "<?", new String[]{Long.toString(currStrip.stripDate.getTime())}, null, null, DATE + " DESC", "1");
        if(!strips.moveToFirst()) {
            strips.close();
            _database.close();
            return strip;
        }
        strip = new Strip();
        strip.footnote = strips.getString(strips.getColumnIndex(FOOTNOTE));
        strip.stripDate = new Date(strips.getLong(strips.getColumnIndex(DATE)));
        strip.chapterId = strips.getInt(strips.getColumnIndex(CHAPTER_ID));
        strip.uid = strips.getInt(strips.getColumnIndex(UID));

        strips.close();
        _database.close();

        return strip;
    }

    public synchronized Strip getLatestStrip() {
        Strip strip = null;
        openDataBase();
        // With no filter and descending order, the first row is the strip with the greatest DATE;
        // an empty table gives null.
        Cursor strips = _database.query(STRIP_TABLE,null, null, null, null, null, DATE + " DESC", "1");
        if(!strips.moveToFirst()) {
            strips.close();
            _database.close();
            return strip;
        }
        strip = new Strip();
        strip.footnote = strips.getString(strips.getColumnIndex(FOOTNOTE));
        strip.stripDate = new Date(strips.getLong(strips.getColumnIndex(DATE)));
        strip.chapterId = strips.getInt(strips.getColumnIndex(CHAPTER_ID));
        strip.uid = strips.getInt(strips.getColumnIndex(UID));

        strips.close();
        _database.close();

        return strip;
    }

    /**
     * Replaces the saved uid when it names no stored strip (such as the default 0 when no strip
     * has uid 0), or when the given strip is not earlier than the first unread one. Example: saved
     * strip at time 200 and next strip at 300; passing a strip at 100 keeps 200 saved, and passing
     * one at 300 saves it. When the saved strip is the latest, firstUnread is null and nothing
     * changes.
     */
    public synchronized void setLastStrip(StripFull strip) {
        // The same preferences file read in getFirstUnreadStrip.
        SharedPreferences prefs = _context.getSharedPreferences("SchlockPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // These nested calls are synchronized on the same instance; Java locks are reentrant, so
        // they run without blocking.
        Strip firstUnread = getFirstUnreadStrip();
        if(getStripById(prefs.getInt("lastStrip", 0)) == null
                || (firstUnread != null && !strip.getStripDate().before(firstUnread.stripDate)))
        {
            edit.putInt("lastStrip", strip.getUid());
            // commit writes the preference synchronously before returning.
            edit.commit();
        }
    }

    /**
     * Returns the strip after the saved one by date. A saved uid of zero or less, a uid with no
     * row, or a saved strip that is already the latest each give null.
     */
    public synchronized  Strip getFirstUnreadStrip() {
        SharedPreferences prefs = _context.getSharedPreferences("SchlockPrefs", Context.MODE_PRIVATE);
        int lastStrip = prefs.getInt("lastStrip",0);
        if(lastStrip > 0)
        {
            Strip currentStrip = getStripById(lastStrip);
            if(currentStrip == null) return null;
            return getNextStrip(currentStrip);
        }
        else
            return null;
    }

    /**
     * Bookmarks are matched on title. An existing title has its isActive and stripId overwritten,
     * and any other title gets a new row.
     */
    public synchronized void addOrUpdateBookmark(Bookmark bookmark) {
        openDataBase();

        ContentValues values = new ContentValues();
        values.put(TITLE, bookmark.title);
        values.put(IS_ACTIVE, bookmark.isActive);
        values.put(STRIP_ID, bookmark.stripId);

        Cursor c = _database.query(BOOKMARK_TABLE,null,TITLE + "=?",new String[]{bookmark.title}, null, null, null, "1");
        if(c == null || c.getCount() == 0) {
            _database.insertWithOnConflict(BOOKMARK_TABLE, null, values,SQLiteDatabase.CONFLICT_REPLACE);
            if(c != null) c.close();
        }
        else {
            c.close();
            _database.update(BOOKMARK_TABLE,values,TITLE + "=?",new String []{ bookmark.title });
        }
        _database.close();
    }

    public synchronized  void removeBookmark(Bookmark bookmark) {
        openDataBase();

        // Deletes every row with this title; when no row matches, nothing changes.
        _database.delete(BOOKMARK_TABLE, TITLE + "=?", new String []{ bookmark.title });

        _database.close();
    }

    public synchronized Bookmark getBookmarkByTitle(String title) {
        Bookmark bookmark = null;
        openDataBase();
        Cursor bookmarks = _database.query(BOOKMARK_TABLE,null,TITLE + "=?", new String[]{ title }, null, null, null, "1");
        if(!bookmarks.moveToFirst()) {
            bookmarks.close();
            _database.close();
            return bookmark;
        }

        bookmark = new Bookmark();
        bookmark.title = bookmarks.getString(bookmarks.getColumnIndex(TITLE));
        // isActive comes back as an int, whatever type it was put in as.
        bookmark.isActive = bookmarks.getInt(bookmarks.getColumnIndex(IS_ACTIVE));
        bookmark.stripId = bookmarks.getInt(bookmarks.getColumnIndex(STRIP_ID));

        bookmarks.close();
        _database.close();
        return bookmark;
    }

    public synchronized ArrayList<Bookmark> getAllBookmarks() {
        ArrayList<Bookmark> bookmarkArray = new ArrayList<Bookmark>();
        openDataBase();
        // Bookmarks are listed alphabetically by title.
        Cursor bookmarks = _database.query(BOOKMARK_TABLE,null,null, null, null, null, TITLE + " ASC");
        if(!bookmarks.moveToFirst()) {
            bookmarks.close();
            _database.close();
            return bookmarkArray;
        }
        while(!bookmarks.isAfterLast()) {
            Bookmark bookmark = new Bookmark();
            bookmark.title = bookmarks.getString(bookmarks.getColumnIndex(TITLE));
            bookmark.isActive = bookmarks.getInt(bookmarks.getColumnIndex(IS_ACTIVE));
            bookmark.stripId = bookmarks.getInt(bookmarks.getColumnIndex(STRIP_ID));
            bookmarkArray.add(bookmark);
            bookmarks.moveToNext();
        }
        bookmarks.close();
        _database.close();
        return bookmarkArray;
    }
}

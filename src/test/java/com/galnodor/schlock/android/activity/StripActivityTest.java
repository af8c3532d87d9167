/*
 * Robolectric tests drive StripActivity the way a reader reaches it: from home's strip button, or
 * by an Intent carrying "strip_id" as the lists send it. They check the shown labels, moves by
 * buttons, keys and taps, the alerts at either end of the archive, loading after a failed image,
 * refreshing, the footnote button and the options menu. The helpers return an activity only after
 * Screens.stripView has run on it, so each test acts on a strip that has a view. animationThreads
 * lets a test see which AnimationManager threads a step started, and tap sends one short touch and
 * then runs the looper's delayed work.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;
import com.galnodor.schlock.android.model.sqlite.DatabaseManager;
import com.galnodor.schlock.android.util.ArchiveUpdater;
import com.galnodor.schlock.android.util.animation.AnimationManager;
import com.galnodor.schlock.android.view.StripView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StripActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from Screens.resetApp, because the tests rely on a fixed starting
        // state; openFromHome, for one, expects the latest strip because nothing has been read
        // yet.
        Screens.resetApp();
    }

    /** Home's strip button: the latest strip, as nothing has been read. */
    static StripActivity openFromHome() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonStrip).performClick();
        // Screens.open returns the activity that the click on home started.
        StripActivity strip = Screens.open(home);
        // The result is dropped: the call makes callers receive the activity only after
        // Screens.stripView has run on it.
        Screens.stripView(strip);
        return strip;
    }

    /** A strip opened by id, as the archive and bookmark lists open it. */
    private static StripActivity openStrip(int id) throws Exception {
        StripActivity strip = Screens.start(
                new Intent(RuntimeEnvironment.getApplication(), StripActivity.class).putExtra("strip_id", id));
        Screens.stripView(strip);
        return strip;
    }

    /**
     * This takes a snapshot of the live threads that are AnimationManager instances.
     * buttonsKeysAndTapsNavigate diffs two snapshots to find the threads that one click started.
     */
    private static Set<Thread> animationThreads() {
        Set<Thread> threads = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AnimationManager) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * This throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the activity has no view with that id.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void stripButtonOpensLatestStripWithItsImages() throws Exception {
        StripActivity strip = openFromHome();

        assertEquals("The Long Haul", text(strip, R.id.StripBookName));
        assertEquals("Departures", text(strip, R.id.StripChapterName));
        assertEquals("Tuesday 11 January 2011", text(strip, R.id.StripDate));
    }

    @Test
    public void readingTheNextUnreadStripMovesHomeOn() throws Exception {
        // With "lastStrip" stored as 5, home labels its button "Next strip" and shows the
        // following date. Opening that strip records it as read, so the first unread strip moves
        // on to uid 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("SchlockPrefs", 0).edit().putInt("lastStrip", 5).commit();
        Activity home = Screens.launch();
        assertEquals("Next strip", text(home, R.id.LabelStripType));
        assertEquals("Monday\n10 January 2011", text(home, R.id.ButtonStrip));

        home.findViewById(R.id.ButtonStrip).performClick();
        Screens.stripView(Screens.open(home));
        assertEquals(7, DatabaseManager.getInstance(home).getFirstUnreadStrip().uid);
    }

    @Test
    public void buttonsKeysAndTapsNavigate() throws Exception {
        StripActivity strip = openFromHome();
        StripView view = Screens.stripView(strip);

        // The snapshot is taken before the click, so after removeAll the set holds only the
        // threads that pressing Next started; its size must be exactly 1.
        Set<Thread> earlier = animationThreads();
        strip.findViewById(R.id.ButtonNext).performClick();
        assertEquals(1, view.getCurrentFrame());
        Set<Thread> zoom = animationThreads();
        zoom.removeAll(earlier);
        assertEquals(1, zoom.size());
        strip.findViewById(R.id.ButtonPrev).performClick();
        assertEquals(0, view.getCurrentFrame());
        // onKeyDown is called directly with a DPAD_RIGHT down event, and it advances one panel
        // just as the Next button does.
        strip.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1, view.getCurrentFrame());

        // Refresh reloads the strip into a new view that keeps the panel.
        strip.findViewById(R.id.RefreshButton).performClick();
        // The refresh swaps a new view into StripContent, and that does not happen within the
        // click. The wait therefore compares the first child with the old view's reference.
        ViewGroup content = (ViewGroup) strip.findViewById(R.id.StripContent);
        Screens.waitUntil(() -> content.getChildCount() > 0 && content.getChildAt(0) != view);
        assertEquals(1, Screens.stripView(strip).getCurrentFrame());
        // The old view's zoom thread ends with it.
        Screens.waitUntil(() -> zoom.stream().noneMatch(Thread::isAlive));

        // From the latest strip, Last raises an alert and does not load anything.
        strip.findViewById(R.id.ButtonLast).performClick();
        assertEquals("This is the latest strip.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        strip.findViewById(R.id.ButtonFirst).performClick();
        // First steps back from the latest strip to an earlier date; the wait is needed because
        // the new strip is not shown when the click returns.
        Screens.waitUntil(() -> text(strip, R.id.StripDate).equals("Monday 10 January 2011"));

        // A single tap hides the controls, so the bookmark button does nothing; another shows them.
        tap(strip);
        strip.findViewById(R.id.BookmarkButton).performClick();
        // A null result shows that the click on the hidden bookmark button started no activity.
        assertNull(shadowOf(strip).getNextStartedActivity());
        tap(strip);
        strip.findViewById(R.id.BookmarkButton).performClick();
        assertEquals(AddBookmarkActivity.class.getName(),
                shadowOf(strip).getNextStartedActivity().getComponent().getClassName());

        // Strip 1 is the earliest, so First raises the matching alert.
        StripActivity earliest = openStrip(1);
        earliest.findViewById(R.id.ButtonFirst).performClick();
        assertEquals("This is the earliest strip.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void tap(Activity activity) {
        // Both events share one down time, and the up comes 50 ms later, so together they make a
        // short single tap. Idling the main looper for 500 ms runs any work the tap posted with a
        // delay before the test goes on.
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void nextStripLoadsAfterAnImageFailed() throws Exception {
        // Strip 2's first image is in the cache; its second can't be saved, as a folder stands
        // where it is written.
        File strips = new File(RuntimeEnvironment.getApplication().getCacheDir(), "strips");
        // mkdirs creates "2-1-png.part" as a folder that has a child inside it, so writing a file
        // at that path fails.
        assertTrue(new File(strips, "2-1-png.part/file").mkdirs());
        // A one-byte file takes the cache slot of strip 2's first image.
        Files.write(new File(strips, "2-0-png").toPath(), new byte[] {0});
        // The archive is updated before strip 1 is opened, so the database holds the later strips
        // that Last moves to.
        ArchiveUpdater.update(RuntimeEnvironment.getApplication());
        StripActivity strip = openStrip(1);

        // The first press fails while saving the second image and shows the IO alert. The second
        // press must still reach the next strip's date and a strip view.
        strip.findViewById(R.id.ButtonLast).performClick();
        Screens.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("IO Error downloading image"));
        strip.findViewById(R.id.ButtonLast).performClick();
        Screens.waitUntil(() -> text(strip, R.id.StripDate).equals("Wednesday 5 January 2011"));
        Screens.stripView(strip);
    }

    @Test
    public void nextStripAfterTheActiveBookmarkWasDeleted() throws Exception {
        ArchiveUpdater.update(RuntimeEnvironment.getApplication());
        // "active_bookmark" names "Deleted", a title for which no bookmark is stored, and Last
        // must still load the next strip.
        StripActivity strip = Screens.start(new Intent(RuntimeEnvironment.getApplication(), StripActivity.class)
                .putExtra("strip_id", 1).putExtra("active_bookmark", "Deleted"));
        Screens.stripView(strip);
        strip.findViewById(R.id.ButtonLast).performClick();
        Screens.waitUntil(() -> text(strip, R.id.StripDate).equals("Tuesday 4 January 2011"));
    }

    @Test
    public void refreshingDuringALoadLeavesNoLoadingDialog() throws Exception {
        StripActivity strip = openStrip(1);
        strip.findViewById(R.id.RefreshButton).performClick();
        // The second click comes while the load from the first is still running. The wait passes
        // only once no ProgressDialog is left showing.
        strip.findViewById(R.id.RefreshButton).performClick();
        Screens.waitUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    @Test
    public void footnoteButtonShowsFootnoteAndHidesWithoutOne() throws Exception {
        StripActivity strip = openFromHome();
        View footnoteButton = strip.findViewById(R.id.ButtonFootnote);
        // The latest strip has a footnote, so its button is visible. Clicking it opens
        // FootnoteActivity, whose WebView was given the footnote HTML.
        assertEquals(View.VISIBLE, footnoteButton.getVisibility());
        footnoteButton.performClick();
        FootnoteActivity footnote = Screens.open(strip);
        assertEquals("<p>Next stop: the far side of the galaxy.</p>",
                shadowOf((WebView) footnote.findViewById(R.id.webView)).getLastLoadData().data);

        StripActivity noFootnote = openStrip(3);
        // Strip 3 has no footnote, and its button is INVISIBLE rather than GONE, so it still takes
        // up its space in the layout.
        assertEquals(View.INVISIBLE, noFootnote.findViewById(R.id.ButtonFootnote).getVisibility());
    }

    @Test
    public void menuAddsBookmarkForShownStrip() throws Exception {
        StripActivity strip = openFromHome();
        // Robolectric's clickMenuItem takes a menu item id. Item 2 starts AddBookmarkActivity with
        // the shown strip's uid and date, and item 0 opens settings.
        shadowOf(strip).clickMenuItem(2);
        Intent intent = shadowOf(strip).getNextStartedActivity();
        assertEquals(AddBookmarkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("strip_id", 0));
        assertEquals("Tuesday 11 January 2011", intent.getStringExtra("strip_date"));
        assertTrue(shadowOf(strip).clickMenuItem(0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(strip).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Tests the home screen's start-up: the archive update, the server message, the offline path, the
 * update repeated on resume, the background account check and the subscription display. Most tests
 * launch through Screens, which waits for home's worker threads, and set preferences or statics
 * beforehand to choose a case. Because resetApp clears lastUpdateTime, each launch counts as a
 * fresh start that updates again.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Button;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import comicserver.ComicServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @Test
    public void startUpdatesArchiveAndShowsServerMessage() throws Exception {
        Activity home = Screens.launch();

        Button stripButton = (Button) home.findViewById(R.id.ButtonStrip);
        // The strip button shows the weekday on one line and the date on the next.
        assertEquals("Tuesday\n11 January 2011", stripButton.getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new book starts on 10 January.", shadowOf(alert).getMessage().toString());

        // The next start checks again but has no newer message to show.
        Screens.resetApp();
        Screens.launch();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storeButtonAndMenuOpenTheirScreens() throws Exception {
        Activity home = Screens.launch();

        home.findViewById(R.id.ButtonStore).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://store.webcomic.example/", store.getDataString());
        shadowOf(home).clickMenuItem(0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(1);
        assertEquals(BookmarkActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissingTheNoNetworkDialogShowsTheStoredLatestStrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network the app treats itself as offline and shows the no-connection
        // dialog instead of updating.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Button stripButton = (Button) Screens.launch().findViewById(R.id.ButtonStrip);
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("An internet connection is not currently available.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // After the dialog is cancelled, the button shows the strip already stored, without any
        // download.
        Screens.waitUntil(() -> stripButton.getText().toString().equals("Monday\n3 January 2011"));
    }

    @Test
    public void resumingHalfAnHourLaterUpdatesAgain() throws Exception {
        // Built by hand rather than through Screens.launch, so the controller stays available for
        // pause and resume.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Screens.awaitHomeWork();
        Button stripButton = (Button) home.get().findViewById(R.id.ButtonStrip);
        assertEquals("Tuesday\n11 January 2011", stripButton.getText().toString());

        // Rewinds the stored last strip to 5 so that a repeated update has something to change on
        // the button.
        RuntimeEnvironment.getApplication().getSharedPreferences("SchlockPrefs", 0).edit().putInt("lastStrip", 5).commit();
        // 31 × 60000 ms is 31 minutes ago, just past the half hour, so the resume must update
        // again.
        Screens.setStatic(HomeActivity.class, "lastUpdateTime", System.currentTimeMillis() - 31 * 60000L);
        home.pause().resume();
        Screens.waitUntil(() -> stripButton.getText().toString().equals("Monday\n10 January 2011"));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void verifiesStoredAccountInBackground() throws Exception {
        long expiry = 1924992000000L;
        ComicServer.addAccount("home@example.com", "secret", expiry);
        prefs().edit().putString("email", "home@example.com").putString("password", "secret").commit();

        Screens.launch();
        // The account check runs in the background; the stored id shows that it finished.
        Screens.waitUntil(() -> prefs().contains("id"));
        assertEquals(expiry, prefs().getLong("expired", 0));
    }

    @Test
    public void subscribedHomeShowsQuoteInsteadOfAd() throws Exception {
        // 30 × 86400000 ms puts the expiry 30 days ahead, which counts as subscribed.
        prefs().edit().putLong("expired", System.currentTimeMillis() + 30 * 86400000L).commit();
        Activity home = Screens.launch();

        ImageView quote = (ImageView) home.findViewById(R.id.quote);
        Screens.waitUntil(() -> quote.getDrawable() != null);
        assertEquals(View.VISIBLE, quote.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void subscriptionLabelWarnsInLastWeekAndAfterExpiry() throws Exception {
        // Each case pairs an expiry in days from now with a label colour: 30 days is grey, 3 days
        // falls in the last week and is red, and -1 has already expired and is grey again.
        long[] days = {30, 3, -1};
        int[] colours = {Color.parseColor("#BBBBBB"), Color.RED, Color.parseColor("#BBBBBB")};
        SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy", Locale.US);
        for (int i = 0; i < days.length; i++) {
            long expiry = System.currentTimeMillis() + days[i] * 86400000L;
            prefs().edit().putLong("expired", expiry).commit();
            // Every case launches a new home screen, which reads the expiry just written.
            TextView label = (TextView) Screens.launch().findViewById(R.id.Subscription);
            String shown = days[i] < 0 ? "Your subscription has expired"
                    : "Subscription expires " + format.format(new Date(expiry));
            assertEquals(shown, label.getText().toString());
            assertEquals(colours[i], label.getCurrentTextColor());
        }
    }
}

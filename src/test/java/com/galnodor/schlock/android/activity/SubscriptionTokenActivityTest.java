/*
 * Robolectric tests type a token into SubscriptionTokenActivity, press Submit and wait for the
 * progress dialog to give way to a result dialog. ComicServer.addToken registers a token with an
 * expiry. A registered token shows thanks, and pressing OK stores "expired" and "auth" and
 * finishes the activity. Any other token shows an invalid message, and the activity stays open.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import comicserver.ComicServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTokenActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    private static SubscriptionTokenActivity submit(String token) throws Exception {
        SubscriptionTokenActivity activity = Robolectric.buildActivity(SubscriptionTokenActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.Token)).setText(token);
        activity.findViewById(R.id.Submit).performClick();
        // ProgressDialog extends AlertDialog, so getLatestAlertDialog returns it while the request
        // runs. The wait ends when a plain alert has replaced it.
        Screens.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return activity;
    }

    @Test
    public void registeredTokenThanksThenStoresSubscription() throws Exception {
        // This expiry in milliseconds is the same value later read back from "expired".
        ComicServer.addToken("GIFT-2011", 1924992000000L);
        SubscriptionTokenActivity activity = submit("GIFT-2011");

        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you, your subscription has been updated.", shadowOf(thanks).getMessage().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.contains("id"));
        // "expired" and "auth" are asserted only after OK is pressed and the looper is idled.
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1924992000000L, prefs.getLong("expired", 0));
        assertTrue(prefs.contains("auth"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherTokenIsInvalid() throws Exception {
        SubscriptionTokenActivity activity = submit("NOT-A-TOKEN");
        assertEquals("The token is invalid.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After an invalid token the activity stays open.
        assertFalse(activity.isFinishing());
    }
}

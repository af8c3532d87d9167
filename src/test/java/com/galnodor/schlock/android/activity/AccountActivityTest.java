/*
 * Drives the account screen the way a user reaches it, from home through settings, then checks
 * what a good and a bad login leave behind. Each test resets the app and registers one account
 * with ComicServer. submit walks the screens and presses Submit. Each test then polls the main
 * looper until the background request shows its outcome, either a finished screen or a warning
 * dialog.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import comicserver.ComicServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * The expiry ComicServer holds for the account; a successful login must copy this exact value
     * into the "expired" preference.
     */
    private static final long EXPIRY = 1924992000000L;

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
        ComicServer.addAccount("reader@example.com", "secret", EXPIRY);
    }

    /** Home, then settings, then its email entry. */
    private static AccountActivity submit(String email, String password) throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonSettings).performClick();
        SettingsActivity settings = Screens.open(home);
        // The email preference is what opens the account screen, so Screens.open picks up that
        // intent.
        settings.findPreference("email").performClick(settings.getPreferenceScreen());
        AccountActivity account = Screens.open(settings);
        ((EditText) account.findViewById(R.id.Email)).setText(email);
        ((EditText) account.findViewById(R.id.Password)).setText(password);
        account.findViewById(R.id.Submit).performClick();
        return account;
    }

    @Test
    public void registeredAccountIsStoredAndScreenCloses() throws Exception {
        AccountActivity account = submit("reader@example.com", "secret");
        // The login runs off the main thread; the screen finishing is the sign that it succeeded.
        Screens.waitUntil(account::isFinishing);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(account);
        assertEquals("reader@example.com", prefs.getString("email", null));
        assertEquals("secret", prefs.getString("password", null));
        assertEquals(EXPIRY, prefs.getLong("expired", 0));
        assertTrue(prefs.getLong("created", 0) > 0);
        // Only the auth token's length of 64 characters is checked, not its content.
        assertEquals(64, prefs.getString("auth", "").length());
        assertTrue(prefs.contains("id"));
    }

    @Test
    public void wrongPasswordShowsServerWarning() throws Exception {
        AccountActivity account = submit("reader@example.com", "guess");
        // Waits for a dialog titled Warning in particular, because home's start-up message dialog
        // can be the latest one before the login answer arrives.
        Screens.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("Warning"));

        assertEquals("The email address or the password is not correct.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused login keeps the screen open and stores no account id.
        assertFalse(account.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(account).contains("id"));
    }
}

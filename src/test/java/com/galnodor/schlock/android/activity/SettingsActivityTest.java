/*
 * Checks the settings screen: the summaries it builds from stored account data, the default state
 * of its checkboxes, the screens its entries open, and the cache-size summary with its clear
 * action. Preferences are written before the screen is created, so the summaries are built from
 * them. Cache sizes are changed by writing a file of known length and then pausing and resuming so
 * the summary is recomputed.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    private static String summary(SettingsActivity settings, String key) {
        // String.valueOf turns a missing summary into "null" instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    private static String opened(SettingsActivity settings, String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        // Returns the class the click asked to start and takes that intent off the queue.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsAccountAndVersionAndOpensEntries() throws Exception {
        // Raw millisecond values; the expected summaries use the device's date format, so the test
        // does not depend on the locale.
        long created = 1293840000000L;
        long expiry = 1325376000000L;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("created", created).putLong("expired", expiry).putString("email", "reader@example.com")
                .commit();
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonSettings).performClick();
        SettingsActivity settings = Screens.open(home);

        assertEquals(DateFormat.getDateFormat(settings).format(new Date(created)), summary(settings, "created"));
        assertEquals(DateFormat.getDateFormat(settings).format(new Date(expiry)), summary(settings, "expired"));
        assertEquals("reader@example.com", summary(settings, "email"));
        assertEquals("1.0", summary(settings, "version"));

        CheckBoxPreference atStart = (CheckBoxPreference) settings.findPreference("full_at_start");
        CheckBoxPreference atEnd = (CheckBoxPreference) settings.findPreference("full_at_end");
        // Defaults before any change: full_at_start is off and full_at_end is on.
        assertFalse(atStart.isChecked());
        assertTrue(atEnd.isChecked());
        atStart.performClick(settings.getPreferenceScreen());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("full_at_start", false));

        assertEquals(AccountActivity.class.getName(), opened(settings, "email"));
        assertEquals(AccountActivity.class.getName(), opened(settings, "restore_subscription"));
        assertEquals(SubscriptionActivity.class.getName(), opened(settings, "new_subscription"));
        assertEquals(AboutActivity.class.getName(), opened(settings, "about"));
        // Clicked again because opened has already taken the earlier about intent.
        settings.findPreference("about").performClick(settings.getPreferenceScreen());
        AboutActivity about = Screens.open(settings);
        assertTrue(Screens.texts(about).contains(about.getString(R.string.about_text)));
    }

    @Test
    public void cacheSizeInUnitsAndClearing() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // A file in the cache directory that the cache-size summary is expected to count.
        File cached = new File(settings.getCacheDir(), "strips-1-0.png");

        // The expected text drops any fraction: 1023 bytes stays in bytes, 1536 bytes (1.5 KB)
        // shows as "1 KB", and 1572864 bytes (1.5 MB) shows as "1 MB".
        int[] sizes = {1023, 1536, 1572864};
        String[] shown = {"1023 Bytes", "1 KB", "1 MB"};
        for (int i = 0; i < sizes.length; i++) {
            try (FileOutputStream out = new FileOutputStream(cached)) {
                out.write(new byte[sizes[i]]);
            }
            // The summary is recomputed on resume, so the pause and resume pick up the new file
            // size.
            controller.pause().resume();
            assertEquals(shown[i], summary(settings, "cache_settings"));
        }

        settings.findPreference("cache_settings").performClick(settings.getPreferenceScreen());
        // The positive button of the confirmation dialog clears the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted clearing work before the file and the summary are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertEquals("0 Bytes", summary(settings, "cache_settings"));
    }
}

/*
 * Shows the preference screen built from R.layout.settings and works on the same shared
 * preferences HomeActivity reads and writes. onCreate looks up each preference by its key constant
 * and wires clicks to other activities or to a cache-clearing dialog. onResume refreshes the
 * summaries each time the screen comes back, so values changed on the account or subscription
 * screens appear. HomeActivity imports the key constants to read and store subscription data.
 */
package com.galnodor.schlock.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.manager.Cache;

import java.text.DateFormat;
import java.util.Date;

/**
 * Settings for the application.
 *
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Keys into shared preferences and the settings layout. Each one passed to findPreference
     * below must exist in R.layout.settings, because the result is used right away without a
     * check.
     */
    public static final String NEW_SUBSCRIPTION = "new_subscription";
    public static final String RESTORE_SUBSCRIPTION = "restore_subscription";
    public static final String FULL_STRIP_AT_START = "full_at_start";
    public static final String FULL_STRIP_AT_END = "full_at_end";
    public static final String WITHHOLDING = "withholding";
    public static final String CACHE_SETTINGS = "cache_settings";
    /**
     * The stored key is "expired", the same literal HomeActivity reads; EXPIRY and CREATED hold
     * millisecond times written by HomeActivity's AccountHandler.
     */
    public static final String EXPIRY = "expired";
    public static final String CREATED = "created";
    public static final String VERSION = "version";
    public static final String ABOUT = "about";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String ID = "id";
    public static final String AUTH = "auth";

    private SharedPreferences mPrefs;

    private Preference mCreatedPreference;
    private Preference mExpiresPreference;
    private Preference mEmailPreference;
    private Preference mNewSubscriptionPreference;
    private Preference mRestoreAccountPreference;
    private CheckBoxPreference mFullAtStartPreference;
    private CheckBoxPreference mFullAtEndPreference;
    private Preference mVersion;
    private Preference mCacheSettingsPreference;
    private Preference mAboutPreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
        // Kept so onResume can read the current stored values without asking the preference
        // manager again.
        mPrefs = getPreferenceManager().getSharedPreferences();

        mCreatedPreference = findPreference(CREATED);
        mExpiresPreference = findPreference(EXPIRY);

        mEmailPreference = findPreference(EMAIL);
        // Both this entry and the restore entry below open AccountActivity.
        mEmailPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

        mNewSubscriptionPreference = findPreference(NEW_SUBSCRIPTION);
        mNewSubscriptionPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, SubscriptionActivity.class);
                    startActivity(intent);
                    return true;
                }
            });


        mRestoreAccountPreference = findPreference(RESTORE_SUBSCRIPTION);
        mRestoreAccountPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsActivity.this, AccountActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

        mFullAtStartPreference = (CheckBoxPreference) findPreference(FULL_STRIP_AT_START);
        mFullAtEndPreference = (CheckBoxPreference) findPreference(FULL_STRIP_AT_END);
        mVersion = findPreference(VERSION);

        mCacheSettingsPreference = findPreference(CACHE_SETTINGS);
        mCacheSettingsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    // The cache is cleared only on OK; the summary is then recomputed so the new
                    // size shows at once, while Cancel only closes the dialog.
                    new AlertDialog.Builder(SettingsActivity.this).setTitle(R.string.clear_cache).setMessage(R.string.clear_cache_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Cache.clearCache(SettingsActivity.this);
                                    updateCacheSize();
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    return true;
                }
            });

        mAboutPreference = findPreference(ABOUT);
        mAboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the device's own date format, unlike the fixed English format on the home screen.
        DateFormat formatter = android.text.format.DateFormat.getDateFormat(this);
        long created = mPrefs.getLong(CREATED, 0);
        long expiry = mPrefs.getLong(EXPIRY, 0);
        // A stored 0 means no subscription was saved, so the summary keeps its layout text.
        if (created > 0) {
            mCreatedPreference.setSummary(formatter.format(new Date(created)));
        }

        if (expiry > 0) {
            mExpiresPreference.setSummary(formatter.format(new Date(expiry)));
        }

        // The summary is null when no email was ever saved.
        mEmailPreference.setSummary(mPrefs.getString(EMAIL, null));
        mFullAtStartPreference.setChecked(mPrefs.getBoolean(FULL_STRIP_AT_START, false));
        // The defaults differ: full strip at start is off and full strip at end is on until the
        // user sets them.
        mFullAtEndPreference.setChecked(mPrefs.getBoolean(FULL_STRIP_AT_END, true));

        try {
            // Looks up this app's own version name; if the lookup fails only a log line is written
            // and the summary is left as it was.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo("com.galnodor.schlock.android", 0);
            mVersion.setSummary(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Schlock", "Failed to load Package Manager");
        }
        
        updateCacheSize();
    }

    /**
     * Picks the largest unit that gives at least 1 and truncates with integer division: 1,572,864
     * bytes shows as 1 MB, 2,048 bytes as 2 KB, and 500 bytes as 500 Bytes.
     */
    private void updateCacheSize() {
        long cacheSize = Cache.getCacheSize(this);
        if (cacheSize >= 1024 * 1024) {
            mCacheSettingsPreference.setSummary(cacheSize / (1024 * 1024) + " MB");
        } else if (cacheSize >= 1024) {
            mCacheSettingsPreference.setSummary(cacheSize / (1024) + " KB");
        } else {
            mCacheSettingsPreference.setSummary(cacheSize + " Bytes");
        }
    }
}

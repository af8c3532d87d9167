package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        assertEquals("Tuesday\n11 January 2011", stripButton.getText().toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new book starts on 10 January.", shadowOf(alert).getMessage().toString());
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
}

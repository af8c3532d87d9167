package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Button;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @Test
    public void stripButtonShowsLatestStoredStrip() throws Exception {
        Activity home = Screens.launch();

        Button stripButton = (Button) home.findViewById(R.id.ButtonStrip);
        assertEquals("Monday\n3 January 2011", stripButton.getText().toString());
    }
}

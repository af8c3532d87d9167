package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;
import com.galnodor.schlock.android.view.StripView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StripActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @Test
    public void stripButtonOpensLatestStripWithItsImages() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonStrip).performClick();
        StripActivity strip = Screens.open(home);

        ViewGroup content = (ViewGroup) strip.findViewById(R.id.StripContent);
        Screens.waitUntil(() -> content.getChildCount() > 0);
        assertTrue(content.getChildAt(0) instanceof StripView);
        assertEquals("The Long Haul", ((TextView) strip.findViewById(R.id.StripBookName)).getText().toString());
        assertEquals("Departures", ((TextView) strip.findViewById(R.id.StripChapterName)).getText().toString());
        assertEquals("Tuesday 11 January 2011", ((TextView) strip.findViewById(R.id.StripDate)).getText().toString());
    }
}

/*
 * Checks that each link on the community screen opens its own page in a view intent. It does this
 * by clicking every link and reading the host of the intent it starts.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @Test
    public void eachLinkOpensItsPage() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonCommunity).performClick();
        CommunityActivity community = Screens.open(home);

        // The two arrays run in parallel: link i must open a page on host i.
        int[] links = {R.id.FacebookHoward, R.id.TwitterSchlock, R.id.TwitterHoward, R.id.Nightstar, R.id.Timewaster};
        String[] hosts = {"www.facebook.com", "mobile.twitter.com", "mobile.twitter.com", "zoo.nightstar.net",
                "www.timewastersguide.com"};
        Set<String> pages = new HashSet<String>();
        for (int i = 0; i < links.length; i++) {
            community.findViewById(links[i]).performClick();
            Intent intent = shadowOf(community).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(hosts[i], intent.getData().getHost());
            pages.add(intent.getDataString());
        }
        // As many distinct pages as links shows that even the two links on the same host lead to
        // different pages.
        assertEquals(links.length, pages.size());
    }
}

/*
 * Robolectric tests open SubscriptionActivity from home through the settings entry
 * "new_subscription". Without a stored email the activity asks for an account. With an email it
 * lists three products; the first is bought through BillingService, and the third opens the token
 * screen. When more subscription time remains than the activity allows, it shows NoSubscriptions
 * instead of a list. store writes the "email" and "expired" preferences before the activity opens,
 * and tearDown resets BillingService's static grant flag.
 */
package com.galnodor.schlock.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.Screens;
import com.galnodor.schlock.android.billing.BillingService;

import comicserver.ComicServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.resetApp();
    }

    @After
    public void tearDown() {
        // sGrantPurchases is static in BillingService, so it outlives the test; without this
        // reset, purchases in later tests would be paid.
        BillingService.grantPurchases(false);
    }

    /**
     * expiry is in milliseconds since the epoch; 0 is used where the subscription counts as long
     * run out.
     */
    private static void store(String email, long expiry) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", email).putLong("expired", expiry).commit();
    }

    /** Home, then settings, then its new subscription entry. */
    private static SubscriptionActivity open() throws Exception {
        Activity home = Screens.launch();
        home.findViewById(R.id.ButtonSettings).performClick();
        SettingsActivity settings = Screens.open(home);
        // The preference is clicked with its screen, as a tap in the settings list would do, and
        // Screens.open then returns the activity it started.
        settings.findPreference("new_subscription").performClick(settings.getPreferenceScreen());
        return Screens.open(settings);
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void withoutAccountAsksForOne() throws Exception {
        SubscriptionActivity subscription = open();
        assertEquals("A subscription needs an account. Do you want to enter one now?", latestDialogMessage());
        // The positive button starts AccountActivity; idling the main looper runs the work that
        // the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountActivity.class.getName(),
                shadowOf(subscription).getNextStartedActivity().getComponent().getClassName());

        // A second activity is built directly, so its account dialog is now the latest, and the
        // negative button must finish it.
        SubscriptionActivity declined = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void listsProductsAndBuysThroughBilling() throws Exception {
        store("buyer@example.com", 0);
        SubscriptionActivity subscription = open();
        ListView list = (ListView) subscription.findViewById(R.id.SubscriptionList);
        // The adapter is not set when the activity opens, so the test waits for it before counting
        // the products.
        Screens.waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);

        // Purchases are not granted yet, so BillingService posts RESULT_ERROR to the observer's
        // handler. idle runs it, the failure dialog appears, and no purchase reaches ComicServer.
        list.performItemClick(first, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The purchase could not be completed.", latestDialogMessage());
        assertTrue(ComicServer.purchases().isEmpty());

        // Once purchases are granted, a thread sends the details with HttpUtil.postPurchaseDetails
        // and then posts RESULT_OK and PURCHASED, hence the wait. BillingService itself sends only
        // productId and purchaseTime, so the email in the report comes from the stored preference.
        BillingService.grantPurchases(true);
        list.performItemClick(first, 0, 0);
        Screens.waitUntil(() -> latestDialogMessage().equals("Thank you for your purchase."));
        Map<String, String> report = ComicServer.purchases().get(0);
        assertEquals("subscription_3_months", report.get("productId"));
        assertEquals("buyer@example.com", report.get("email"));

        // The entry at position 2 opens SubscriptionTokenActivity rather than starting billing.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent token = shadowOf(subscription).getNextStartedActivity();
        assertEquals(SubscriptionTokenActivity.class.getName(), token.getComponent().getClassName());
    }

    @Test
    public void productsAreWithheldWhenMoreDaysRemainThanWithheld() throws Exception {
        // 86400000 ms is one day, so 60 days is 5,184,000,000 ms. That is beyond int range, and
        // the L suffix keeps the product in long arithmetic.
        store("reader@example.com", System.currentTimeMillis() + 60 * 86400000L);
        SubscriptionActivity subscription = open();
        View noSubscriptions = subscription.findViewById(R.id.NoSubscriptions);
        Screens.waitUntil(() -> noSubscriptions.getVisibility() == View.VISIBLE);
        assertNull(((ListView) subscription.findViewById(R.id.SubscriptionList)).getAdapter());
    }
}

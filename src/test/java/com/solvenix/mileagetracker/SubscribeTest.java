/*
 * Tests the Google Play subscription screen opened from the main screen's Upgrade entry, against a
 * ServiceStub with one signed-in account. One test runs with no billing data and the other with
 * two subscription offers installed through PlayBillingStandIn.install. With no offers, the screen
 * shows a "No available offers" dialog, keeps its option group empty and leaves continue disabled.
 * With offers, the screen must add one radio button per offer on the main thread and enable
 * continue once an offer is picked. It must then show the error dialog when no licence is issued,
 * and LicenseManager must record no Google subscription.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * Seeds one account without a trial field and signs it in for each test.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"bo@example.com\":{\"username\":\"bo@example.com\",\"password\":\"pw9\"}}").signedIn("bo@example.com");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutPlayBillingTheScreenSaysThereAreNoOffers() throws Exception {
        SubscribeViaGooglePlayActivity subscribe = openFromMain();
        TestViews.waitUntil(() -> TestViews.shownDialog("No available offers") != null);
        assertEquals("Unable to get available upgrades from Play. Please try again later",
                String.valueOf(shadowOf(TestViews.shownDialog("No available offers")).getMessage()));
        // With no offers there are no radio buttons and nothing to agree to.
        assertEquals(0, ((RadioGroup) subscribe.findViewById(R.id.subscribe_optionRadioGroup)).getChildCount());
        assertFalse(subscribe.findViewById(R.id.subscribe_agree_and_continue).isEnabled());
    }

    @Test
    public void playOffersAreListedWithPricesAndThePurchaseIsRefusedByTheService() throws Exception {
        // Installs two offers in Play's product JSON form, annual first. The price_amount_micros
        // values 49990000 and 4990000 match $49.99 and $4.99.
        PlayBillingStandIn.install(app,
                "{\"productId\":\"mft_annual_50usd_exec\",\"type\":\"subs\",\"price\":\"$49.99\",\"price_amount_micros\":49990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"Annual\",\"description\":\"Annual upgrade\"}",
                "{\"productId\":\"mft_monthly_5usd_exec\",\"type\":\"subs\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,"
                        + "\"price_currency_code\":\"USD\",\"title\":\"Monthly\",\"description\":\"Monthly upgrade\"}");
        // Only create runs here, so the hierarchy listener is in place on the offer group before
        // start and resume lead to the offers being added.
        ActivityController<SubscribeViaGooglePlayActivity> screen = Robolectric.buildActivity(SubscribeViaGooglePlayActivity.class, openIntent()).create();
        SubscribeViaGooglePlayActivity subscribe = screen.get();
        RadioGroup offers = subscribe.findViewById(R.id.subscribe_optionRadioGroup);
        // a device lets only the main thread touch the screen's views
        boolean[] offMainThread = new boolean[1];
        offers.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                offMainThread[0] |= Looper.myLooper() != Looper.getMainLooper();
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        screen.start().resume().visible();
        // The offers appear only after later looper runs and real time, so the test polls until
        // both radio buttons exist.
        TestViews.waitUntil(() -> offers.getChildCount() == 2);
        assertFalse(offMainThread[0]);
        // Each button shows the description and the price on two lines, and the monthly offer
        // comes before the annual one even though it was installed second.
        assertEquals("Monthly upgrade\n$4.99", ((RadioButton) offers.getChildAt(0)).getText().toString());
        assertEquals("Annual upgrade\n$49.99", ((RadioButton) offers.getChildAt(1)).getText().toString());

        View agree = subscribe.findViewById(R.id.subscribe_agree_and_continue);
        assertFalse(agree.isEnabled());
        // Picking an offer is what enables continue.
        offers.getChildAt(0).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Error:") != null);
        assertEquals("There developer was unable to issue a license number.\n\nPlease try again later",
                String.valueOf(shadowOf(TestViews.shownDialog("Error:")).getMessage()));
        assertFalse(LicenseManager.isSubscribedToGoogle());
    }

    /**
     * Returns the intent the main screen starts for Upgrade, so the subscription screen gets
     * whatever that intent carries.
     */
    private Intent openIntent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Upgrade").performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Runs the whole lifecycle at once, for the test that only needs the finished screen.
     */
    private SubscribeViaGooglePlayActivity openFromMain() {
        return Robolectric.buildActivity(SubscribeViaGooglePlayActivity.class, openIntent()).setup().get();
    }
}

/*
 * Robolectric tests for MonetizationManager. setUp starts NativexServer, builds a resumed
 * activity, initializes the manager with fixed ApplicationInputs and records every SDK result in
 * results as "result actionId". release runs after every test to pair with the initialize call in
 * setUp. One test checks that redeeming with the dialog flag shows the server's message and
 * reports exactly one result once the dialog is dismissed. The other checks when showInterstitial
 * starts an activity at once and when it keeps the interstitial for showPendingInterstitial.
 */
package com.nativex.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.nativex.monetization.listeners.CurrencyListenerV1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NativexServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class MonetizationManagerTest {
    /**
     * JUnit creates a new test object for each test method, so each test starts with an empty list
     * that only the SDK result listener fills.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        NativexServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInputs inputs = new ApplicationInputs();
        inputs.setAppId(4321);
        inputs.setApplicationName("Game");
        inputs.setPackageName(activity.getPackageName());
        MonetizationManager.initialize(activity, inputs);
        MonetizationManager.enableLogging(true);
        MonetizationManager.setSDKResultListener((result, actionId) -> results.add(result + " " + actionId));
    }

    @After
    public void tearDown() {
        MonetizationManager.release();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next started
     * activity, or null when none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void redeemWithTheDialogShowsTheServersMessages() {
        NativexServer.giveBalance("Gold", 50);
        CurrencyListenerV1 listener = balances -> { };
        MonetizationManager.redeemCurrency(activity, listener, true);
        // The redeem answer arrives off the test's own flow, so the test polls for the dialog
        // before reading its message.
        Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You earned 50 Gold.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Idling the main looper delivers whatever dismissing the dialog posted, so the single
        // result is in the list before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ACTION_COMPLETE 9"), results);
    }

    @Test
    public void interstitialIsKeptWhenCachedAsPendingAndShownOtherwise() {
        // With the cache flag true the call reports success but starts nothing;
        // showPendingInterstitial then starts it once, and a second pending call returns false
        // because nothing is left pending.
        assertTrue(MonetizationManager.showInterstitial(activity, null, true));
        assertNull(nextStarted());
        assertTrue(MonetizationManager.showPendingInterstitial(activity));
        assertNotNull(nextStarted());
        assertFalse(MonetizationManager.showPendingInterstitial(activity));
        assertTrue(MonetizationManager.showInterstitial(activity, null, false));
        assertNotNull(nextStarted());
    }
}

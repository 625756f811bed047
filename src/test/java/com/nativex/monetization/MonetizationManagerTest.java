package com.nativex.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nativex.monetization.activities.OfferWallActivity;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.custom.views.CustomImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NativexServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class MonetizationManagerTest {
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

    private static long session() {
        MonetizationManager.createSession();
        Looping.until(() -> MonetizationManager.getSessionId() != -1);
        return MonetizationManager.getSessionId();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void sessionIsCreatedOnceEndedAndEndedAgainOnRelease() {
        MonetizationManager.createSession();
        long first = session();
        Looping.settle();
        assertEquals(Collections.singleton(first), NativexServer.openSessions());
        MonetizationManager.endSession();
        assertEquals(-1, MonetizationManager.getSessionId());
        Looping.until(() -> NativexServer.openSessions().isEmpty());
        long second = session();
        assertNotEquals(first, second);
        MonetizationManager.release();
        Looping.until(() -> NativexServer.openSessions().isEmpty());
    }

    @Test
    public void redeemHandsOverTheServersBalancesOnceAndShowsItsMessages() {
        NativexServer.giveBalance("Gold", 50);
        List<List<String>> redeemed = new ArrayList<>();
        CurrencyListenerV1 listener = balances -> {
            List<String> amounts = new ArrayList<>();
            for (Balance balance : balances) {
                amounts.add(balance.getAmount());
            }
            redeemed.add(amounts);
        };
        MonetizationManager.redeemCurrency(activity, listener, true);
        Looping.until(() -> redeemed.size() == 1);
        assertEquals(Collections.singletonList("50"), redeemed.get(0));
        assertEquals(0, NativexServer.balance("Gold"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You earned 50 Gold.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ACTION_COMPLETE 9"), results);

        MonetizationManager.redeemCurrency(activity, listener, false);
        Looping.until(() -> redeemed.size() == 2);
        assertEquals(Collections.emptyList(), redeemed.get(1));
        assertEquals("ACTION_FAILED 9", results.get(1));
    }

    @Test
    public void featuredOfferDialogShowsTheOfferAndCompletesOnClose() {
        MonetizationManager.showFeaturedOfferDialog(activity);
        Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NativexServer.offerTitle, shadowOf(dialog).getTitle().toString());
        CustomImageView image = (CustomImageView) shadowOf(dialog).getView();
        Looping.until(() -> image.getDrawable() != null);
        assertEquals(100, image.getMinimumWidth());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ACTION_COMPLETE 3"), results);

        goOffline();
        MonetizationManager.showFeaturedOfferDialog(activity);
        assertEquals("ACTION_FAILED 3", results.get(1));
    }

    @Test
    public void webOfferWallOpensOnTheSessionsWallAndCompletesOnClose() {
        assertFalse(MonetizationManager.showWebOfferWall());
        assertEquals(Collections.singletonList("ACTION_FAILED 2"), results);
        long session = session();
        assertTrue(MonetizationManager.showWebOfferWall());
        Intent intent = nextStarted();
        String url = intent.getStringExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL);
        assertTrue(url, url.endsWith("SessionId=" + session));
        ActivityController<OfferWallActivity> wall = Robolectric.buildActivity(OfferWallActivity.class, intent).setup();
        WebView page = (WebView) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        wall.get().finish();
        wall.pause().stop().destroy();
        assertEquals("ACTION_COMPLETE 2", results.get(1));
    }

    @Test
    public void interstitialIsKeptWhenCachedAsPendingAndShownOtherwise() {
        assertTrue(MonetizationManager.showInterstitial(activity, null, true));
        assertNull(nextStarted());
        assertTrue(MonetizationManager.showPendingInterstitial(activity));
        assertNotNull(nextStarted());
        assertFalse(MonetizationManager.showPendingInterstitial(activity));
        assertTrue(MonetizationManager.showInterstitial(activity, null, false));
        assertNotNull(nextStarted());
    }
}

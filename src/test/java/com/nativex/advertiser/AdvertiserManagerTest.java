package com.nativex.advertiser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NativexServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class AdvertiserManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativexServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdvertiserManager.release();
    }

    @Test
    public void appRunReportCarriesTheKeptInstallReferrer() {
        new ReferralReceiver().onReceive(activity,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=wall"));
        AdvertiserManager.initialize(activity, true);
        AdvertiserManager.appWasRun(4321);
        Looping.until(() -> NativexServer.reports().size() == 1);
        JsonObject run = NativexServer.reports().get(0);
        assertEquals("AppRun", run.get("Report").getAsString());
        assertEquals(4321, run.get("AppId").getAsInt());
        assertEquals("utm_source=wall", run.get("Referrer").getAsString());
    }

    @Test
    public void actionsReachTheAdvertiserOnlyWhileInitialized() {
        AdvertiserManager.initialize(activity, true);
        AdvertiserManager.appWasRun(4321);
        AdvertiserManager.actionTaken(17);
        AdvertiserManager.release();
        AdvertiserManager.actionTaken(18);
        Looping.until(() -> NativexServer.reports().size() == 2);
        Looping.settle();
        List<JsonObject> reports = NativexServer.reports();
        assertEquals(2, reports.size());
        assertEquals("Action", reports.get(1).get("Report").getAsString());
        assertEquals(17, reports.get(1).get("ActionId").getAsInt());
        assertEquals(4321, reports.get(1).get("AppId").getAsInt());
    }
}

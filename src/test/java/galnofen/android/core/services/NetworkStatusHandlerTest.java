/*
 * Checks that connectivity and screen broadcasts reach NetworkStatusChangeCallback and
 * ScreenStatusChangeCallback in order. It also checks that an API call made while offline is held
 * until the connection returns. Sdk.setOnline switches the connection state that the SDK sees.
 */
package galnofen.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.callbacks.ScreenStatusChangeCallback;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.HostGameActivity;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusHandlerTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps the network and screen states it hears. */
    public static class States implements NetworkStatusChangeCallback, ScreenStatusChangeCallback {
        final List<String> heard = new ArrayList<>();

        public void onNetworkStatusChange(NetworkStatus status) { heard.add(status.isOnline() ? "online" : "offline"); }
        public void onScreenStatusChange(boolean on) { heard.add(on ? "screen on" : "screen off"); }
    }

    @Test
    public void connectivityAndScreenBroadcastsReachCallbacksAndCallsWaitWhileOffline() {
        Application app = RuntimeEnvironment.getApplication();
        Sdk.boot(null);
        assertTrue(Galnofen.getInstance().getGalnofenServices().getScreenStatusHandler().isScreenOn());
        // A second game activity opens and closes; the first one still hears the network.
        Robolectric.buildActivity(HostGameActivity.class).setup().pause().stop().destroy();
        States states = new States();
        Galnofen.addCallback(states);

        // Offline, the readMessages call is held: after settling no request was sent, and going
        // back online sends it once.
        Sdk.setOnline(false);
        Galnofen.executeApi("readMessages", null);
        Looping.settle();
        assertTrue(ApiServer.requests("readMessages").isEmpty());
        Sdk.setOnline(true);
        Looping.until(() -> ApiServer.requests("readMessages").size() == 1);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Waits on a condition that is already true, which lets the loopers run the queued
        // broadcasts before the check.
        Looping.until(() -> true);
        // The leading online comes before the switch to offline, so it reaches the callback at or
        // before registration.
        assertEquals(List.of("online", "offline", "online", "screen off", "screen on"), states.heard);
    }
}

/*
 * Boots the SDK by opening `HostGameActivity` and waits on ApiServer's request log for the init
 * handshake. `purge` undoes a boot. Call `boot` first and `purge` in `@After`. Shared static state
 * connects them: `boot` saves the default uncaught-exception handler that `purge` restores.
 * `referral` sets a flag that makes `purge` wait for the referral report. `setOnline` changes
 * connectivity through the Robolectric shadow and waits until the SDK sees the change.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;

import galnofen.android.Galnofen;
import galnofen.android.installationtracking.google.Receiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.ApiServer;
import standin.HostConfiguration;
import standin.HostGameActivity;

/**
 * Boots the SDK as the host game does, against the API server stand-in, and purges it afterwards.
 * <pre>
 *   ActivityController&lt;HostGameActivity&gt; game = Sdk.boot("{\"myplugin\":{}}");  // or Sdk.boot(null)
 *   ...                                      // @After: Sdk.purge();
 * </pre>
 */
public final class Sdk {
    /** The JVM's default uncaught-exception handler before a boot: crash-reporting plugins wrap it. */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    /** Whether a test stored an install referral, which the SDK then reports to the API server. */
    private static boolean referralStored;

    private Sdk() {
    }

    /** Stores an install referral as Play's broadcast does; the booted SDK hands it on 5 s later. */
    public static void referral(String referrer) {
        // Calls the SDK's Receiver directly with the INSTALL_REFERRER intent and the referrer
        // extra.
        new Receiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        referralStored = true;
    }

    /** Switches the device's network on or off, and waits until the booted SDK sees it. */
    public static void setOnline(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        // The state and the detailed state must agree, and the network is reported as Wi-Fi.
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        // The broadcast makes the SDK read connectivity again, and the test waits until `isOnline`
        // matches.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Looping.until(() -> Galnofen.getInstance().getGalnofenContext().isOnline() == connected);
    }

    /**
     * Starts the API server stand-in and the host plugins' servers, makes the host configuration bundle these envars (null: the
     * host's own) and opens the host game, whose onCreate boots the SDK. Returns once the init
     * handshake is done: the server answered init and the keepalive nop, held until then, arrived.
     */
    public static ActivityController<HostGameActivity> boot(String envars) {
        HostConfiguration.startServers();
        if (envars != null) {
            // When envars is null, the host's own envars are kept; `HostConfiguration.reset` in
            // `purge` restores them.
            HostConfiguration.envars = envars;
        }
        // Saved before the activity opens, since booting may replace the handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Only a nop arriving after this boot counts. For example, with 4 nops from an earlier
        // boot in the same test, the wait needs a 5th.
        int nops = ApiServer.requests("nop").size();
        ActivityController<HostGameActivity> game = Robolectric.buildActivity(HostGameActivity.class).setup();
        Looping.until(() -> Galnofen.isReady() && ApiServer.requests("nop").size() > nops);
        return game;
    }


    /** Purges the SDK and puts the stand-ins back as they were, for the next test. */
    public static void purge() {
        if (referralStored) {
            // The tracker reports a stored referral to the API server; its reply must come before the purge,
            // else the tracker's static in-flight flag stays set and drops the later tests' referrals.
            Looping.until(() -> !ApiServer.requests("setInstallReferrer").isEmpty());
            Looping.settle();
            referralStored = false;
        }
        Galnofen.purgeInstance();
        // The W3i plugin's SDKs hold static state that only the game's end releases.
        MonetizationManager.release();
        AdvertiserManager.release();
        // Restores the handler saved at boot, once the SDK is gone.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        ApiServer.reset();
        // Servers and host configuration are reset last, after the SDK has stopped using them.
        HostConfiguration.reset();
    }
}

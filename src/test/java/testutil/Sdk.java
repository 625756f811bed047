package testutil;

import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.MonetizationManager;

import galnofen.android.Galnofen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    private Sdk() {
    }

    /**
     * Starts the API server stand-in and the host plugins' servers, makes the host configuration bundle these envars (null: the
     * host's own) and opens the host game, whose onCreate boots the SDK. Returns once the init
     * handshake is done: the server answered init and the keepalive nop, held until then, arrived.
     */
    public static ActivityController<HostGameActivity> boot(String envars) {
        HostConfiguration.startServers();
        if (envars != null) {
            HostConfiguration.envars = envars;
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        int nops = ApiServer.requests("nop").size();
        ActivityController<HostGameActivity> game = Robolectric.buildActivity(HostGameActivity.class).setup();
        Looping.until(() -> Galnofen.isReady() && ApiServer.requests("nop").size() > nops);
        return game;
    }


    /** Purges the SDK and puts the stand-ins back as they were, for the next test. */
    public static void purge() {
        Galnofen.purgeInstance();
        // The W3i plugin's SDKs hold static state that only the game's end releases.
        MonetizationManager.release();
        AdvertiserManager.release();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        ApiServer.reset();
        HostConfiguration.reset();
    }
}

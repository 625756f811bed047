/*
 * Robolectric tests that drive the SDK's AdColony plugin through configuration, video takeovers,
 * lifecycle session reports and an offline start. setUp prepares disk stats and media durations,
 * starts AdColonyServer, clears AdColony's saved state and gives the session an app store, and
 * only then boots the game with ENVARS and starts recording takeover events. After boot a test
 * calls loadPlugin to fetch the envars again; that is the point where the plugin configures
 * AdColony, because the store is known by then. video() then requests the takeover, and tearDown
 * ends AdColony and purges the SDK so no state carries over into the next test.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyFullscreen;
import com.jirbo.adcolony.AdColonyState;
import com.jirbo.adcolony.AdColonyVideoAd;

import galnofen.android.Galnofen;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import standin.AdColonyServer;
import standin.ApiServer;
import standin.HostGameActivity;
import testutil.Logs;
import testutil.Looping;
import testutil.Sdk;
import testutil.TakeoverRecorder;

@RunWith(RobolectricTestRunner.class)
public class AdcolonyPluginTest {
    /**
     * SDK debug logging plus AdColony's app id, zone and skippable flag; the config test expects
     * app1 and zone1 in the request query and expects skippable to reach AdColonyState.
     */
    private static final String ENVARS = "{\"galnofen\":{\"debugLogLevel\":\"DEBUG\"},"
            + "\"adcolony\":{\"appId\":\"app1\",\"zoneId\":\"zone1\",\"skippable\":true}}";
    private ActivityController<HostGameActivity> game;
    private TakeoverRecorder takeovers;

    @Before
    public void setUp() throws Exception {
        // Registers the root filesystem with all 100000 blocks free and available, so file writes
        // such as the properties files are not refused for space.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        // Every media source reports a 3000 ms duration with no preparation delay, so the 4 s idle
        // in the video test runs past the end of the video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AdColonyServer.start();
        // Clears AdColony state that an earlier test may have left behind, before boot lets the
        // plugin's init touch it.
        AdColonyState.forget();
        // The store comes from the session, which the SDK first gets with the init reply.
        ApiServer.session = new JSONObject("{\"app\":{\"appStore\":\"google\"}}");
        // Booting runs the plugin's init; with no store known yet, AdColony stays unconfigured
        // until loadPlugin.
        game = Sdk.boot(ENVARS);
        takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
    }

    @After
    public void tearDown() {
        // The activity is finished before AdColony is ended and the SDK is purged, so the next
        // test starts from nothing.
        game.get().finish();
        AdColonyState.end();
        Sdk.purge();
    }

    /** Loads the preload plugins again with the server's envars, as each envars load does; the plugin configures AdColony. */
    private void loadPlugin(boolean ready) throws Exception {
        // The next getEnvars reply carries ENVARS; executing getEnvars makes the SDK reload its
        // preload plugins with it.
        ApiServer.setEnvars(new JSONObject(ENVARS));
        Galnofen.executeApi("getEnvars", null);
        // With ready false only configuration is awaited; with true the wait also covers zone1's
        // ad, which needs the zone to be served.
        Looping.until(() -> AdColony.isConfigured() && (!ready || new AdColonyVideoAd("zone1").isReady()));
    }

    private void video() {
        Takeovers.loadTakeover("adcolony", "video", null, game.get());
    }

    @Test
    public void configuresAdColonyFromTheEnvarsOnceTheSessionNamesTheStore() throws Exception {
        shadowOf(game.get().getSystemService(TelephonyManager.class)).setNetworkOperatorName("AT&T Mobility");
        // Serving zone1 lets its ad become ready; without this entry, as in the offline test, no
        // ad ever loads.
        AdColonyServer.zones.put("zone1", 1);
        // At boot the plugin's init found no store yet, so AdColony waited.
        assertFalse(AdColony.isConfigured());
        loadPlugin(true);

        // The fields of the first config request are joined into one string, so a single failure
        // shows every value at once.
        Map<String, String> query = AdColonyServer.configRequests.get(0);
        assertEquals("app1 zone1 1.0 google AT&T Mobility " + Galnofen.getDeviceId().getInstallId(), query.get("appzid") + " "
                + query.get("zid") + " " + query.get("app_version") + " " + query.get("origin_store") + " " + query.get("network")
                + " " + query.get("dev_id"));
        assertTrue(AdColonyState.skippable());
        // Configuring AdColony leaves the game asking for portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.get().getRequestedOrientation());
        // The zone file is written asynchronously, so the test waits for it before it checks the
        // resource file.
        Looping.until(() -> new File(game.get().getFilesDir(), "zone.properties.x").exists());
        assertTrue(new File(game.get().getFilesDir(), "resource.properties.x").exists());
    }

    @Test
    public void videoTakeoverPlaysIsDismissedAtItsEndAndRewardedOnceConfirmedThenCapped() throws Exception {
        AdColonyServer.zones.put("zone1", 1);
        loadPlugin(true);
        video();
        // A shown video gives start and load only; dismiss and end must wait until the player
        // closes.
        takeovers.expect("start", "load");
        Intent shown = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(AdColonyFullscreen.class.getName(), shown.getComponent().getClassName());
        // The player is built only once AdColony has finished reporting.
        Looping.until(() -> !AdColonyState.reporting());
        Activity player = Robolectric.buildActivity(AdColonyFullscreen.class, shown).setup().get();

        // Four seconds passes the 3000 ms video, so the back key that follows closes a finished
        // video rather than skipping it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        takeovers.expect("dismiss", "end");
        // The V4VC outcome is only logged, so success=true and earned=10 are read from the SDK
        // log.
        Looping.until(() -> logged(" success=true earned=10"));
        assertTrue(AdColonyServer.tracking.containsAll(List.of("acVidRequestTrack", "acVidStartTrack", "acVidImpressionTrack")));

        // The zone's cap is one reward a day: the next takeover loads and is dismissed at once, without a video.
        video();
        // With the daily cap used up, the second takeover runs all four events at once and no
        // player activity is started.
        takeovers.expect("start", "load", "dismiss", "end");
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void pauseAndResumeReachAdColonyAndReportEachSession() throws Exception {
        AdColonyServer.zones.put("zone1", 1);
        loadPlugin(true);
        // Pausing sends the first session report to AdColonyServer.
        game.pause();
        // AdColony saves its analytics once it has handled the first report's reply, which clears the reported times.
        Looping.until(() -> AdColonyServer.sessions.size() == 1 && new File(game.get().getFilesDir(), "analytics.properties.x").exists());
        // A resume and a second pause send the second report. It holds one session time because
        // the reply to the first report cleared the times that were already sent.
        game.resume().pause();
        Looping.until(() -> AdColonyServer.sessions.size() == 2);
        JSONObject second = new JSONObject(AdColonyServer.sessions.get(1));
        assertEquals(1, second.getJSONArray("d_session_times").length());
    }

    @Test
    public void loadedOfflineItConfiguresAdColonyWithTheNextActivityAndFailsTakeoversWhileNoAdIsReady() {
        // Offline, the takeover loads the plugin: its init leaves AdColony unconfigured and builds its ad without throwing.
        Sdk.setOnline(false);
        video();
        takeovers.expect("start", "fail", "end");
        assertTrue(logged("not ava. adcolony : video"));
        assertFalse(AdColony.isConfigured());
        ShadowLog.clear();

        // The zone is not served: AdColony configures with the next activity, but no ad becomes ready.
        Sdk.setOnline(true);
        game.get().finish();
        // A new activity set up while online is what lets AdColony configure.
        game = Robolectric.buildActivity(HostGameActivity.class).setup();
        // The wait is for the config request, because an unserved zone never yields a ready ad.
        Looping.until(() -> !AdColonyServer.configRequests.isEmpty());
        video();
        takeovers.expect("start", "fail", "end");
        assertTrue(logged("not ava. adcolony : video"));
    }

    /** Whether the SDK logged this (the plugin's V4VC result and the takeover's failure are only logged). */
    private static boolean logged(String text) {
        // Matches any line under the GALNOFEN tag that contains the text, wherever the text falls
        // in the line.
        return Logs.lines("GALNOFEN").stream().anyMatch(line -> line.contains(text));
    }
}

/*
 * Boots the SDK with JSON configs naming ad and analytics networks and checks each network through
 * its side effects. These are takeover lifecycles seen by TakeoverRecorder, lines the network
 * classes log under their tags, requests seen by ApiServer, and messages reaching a registered
 * handler. MoPubInterstitial.noFill and TapjoyConnect.points are static fields the tests set, so
 * tearDown resets them along with Sdk.purge.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mopub.mobileads.MoPubInterstitial;
import com.tapjoy.TapjoyConnect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiServer;
import standin.HostGameActivity;
import testutil.Logs;
import testutil.Looping;
import testutil.Sdk;
import testutil.TakeoverRecorder;

@RunWith(RobolectricTestRunner.class)
public class AdAndAnalyticsPluginsTest {
    /**
     * The constant leaves the tapjoy object open, so each use either closes it with "}" or adds
     * keys such as ppa before closing.
     */
    private static final String TAPJOY = "\"tapjoy\":{\"appId\":\"tj-app\",\"appSecret\":\"tj-secret\"";

    @After
    public void tearDown() {
        Sdk.purge();
        MoPubInterstitial.noFill = false;
        TapjoyConnect.points = 0;
    }

    /** Waits until the SDK stand-in has logged a line starting so under its tag. */
    private static void expectLogged(String tag, String start) {
        try {
            Looping.until(() -> Logs.lines(tag).stream().anyMatch(line -> line.startsWith(start)));
        } catch (AssertionError e) {
            // The rethrown error lists the lines the tag did log, so a failure shows what was
            // logged instead.
            throw new AssertionError(tag + " never logged \"" + start + "\": " + Logs.lines(tag));
        }
    }

    @Test
    public void networksShowAndDismissTheirTakeoversAndAFailureMovesTheWaterfallOn() throws Exception {
        // The quit event's loadTakeover carries a mediation waterfall of mopub, tapjoy offerwall
        // and trialpay, which the end of the test uses.
        ActivityController<HostGameActivity> game = Sdk.boot("{\"chartboost\":{\"appId\":\"cb-app\",\"appSecret\":\"cb-sig\"},"
                + "\"flurry\":{\"apiKey\":\"flurry-key\"},\"mopub\":{\"interstitialAds\":{\"adUnitId\":\"unit-full\"}},"
                + TAPJOY + "},\"trialpay\":{\"integrationCode\":\"tp-code\"},\"appevent\":{\"logSize\":0,\"events\":{\"quit\":"
                + "[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":[{\"mopub\":1},{\"tapjoy:offerwall\":1},{\"trialpay\":1}]}}]}}}");
        TakeoverRecorder shown = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        // Network and feature pairs whose takeover appears as a dialog over the game; a null
        // second entry passes no feature.
        String[][] overTheGame = {{"chartboost", null}, {"flurry", "takeover(full)"}, {"mopub", null}, {"trialpay", null}};
        for (String[] takeover : overTheGame) {
            Takeovers.loadTakeover(takeover[0], takeover[1], null, game.get());
            shown.expect("start", "load");
            // Dismissing the latest dialog is what ends each takeover, so the recorder must then
            // see dismiss followed by end.
            ShadowDialog.getLatestDialog().dismiss();
            shown.expect("dismiss", "end");
        }
        for (String feature : new String[] {"offerwall", "featured"}) {
            Takeovers.loadTakeover("tapjoy", feature, null, game.get());
            shown.expect("start", "load");
            // Tapjoy takeovers open a view intent rather than a dialog; pausing and resuming the
            // game marks the return, which dismisses the takeover.
            assertEquals(Intent.ACTION_VIEW, shadowOf(game.get()).getNextStartedActivity().getAction());
            game.pause().resume();
            shown.expect("dismiss", "end");
        }
        // Removed so that only the next recorder hears the quit event's takeovers.
        Galnofen.removeCallback(shown);

        // MoPub has no ad; the loads that the app leaves unused end their takeovers.
        MoPubInterstitial.noFill = true;
        // This listener ignores each response, so loaded takeovers are never shown.
        TakeoverRecorder ignoring = TakeoverRecorder.listen(response -> { });
        AppEvents.report("quit", game.get());
        // MoPub fails first, giving start, fail, end. The waterfall then moves to tapjoy offerwall
        // and then trialpay, each giving start, load, end without being shown.
        ignoring.expect("start", "fail", "end", "start", "load", "end", "start", "load", "end");
    }

    @Test
    public void eventsPurchasesAndSessionsReachTheAnalyticsSdksAsMapped() throws Exception {
        // GA maps level to dimension 1 and score to metric 2, while Kochava, MobileAppTracker and
        // Tapjoy each map levelUp to their own action name.
        ActivityController<HostGameActivity> game = Sdk.boot("{\"appevent\":{\"logSize\":0},\"flurry\":{\"apiKey\":\"flurry-key\"},"
                + "\"googleanalytics\":{\"trackingId\":\"UA-1\",\"trackIap\":true,\"dimensions\":{\"mappings\":{\"level\":\"1\"}},"
                + "\"metrics\":{\"mappings\":{\"score\":\"2\"}}},\"kochava\":{\"appId\":\"kv-app\",\"ppa\":{\"mappings\":{\"levelUp\":\"kv_level\"}}},"
                + "\"mobileapptracking\":{\"advertiserId\":\"mat-adv\",\"appKey\":\"mat-key\",\"trackIap\":true,"
                + "\"ppa\":{\"mappings\":{\"levelUp\":\"mat_level\"}}}," + TAPJOY + ",\"ppa\":{\"mappings\":{\"levelUp\":\"tj_level\"}}}}");
        // Each tracker's session must start from boot alone, before any event is reported.
        expectLogged("FlurryAgent", "onStartSession flurry-key");
        expectLogged("GAV2", "UA-1 view HostGameActivity");
        expectLogged("KochavaTracker", "startSession");
        expectLogged("MobileAppTracker", "track action open");

        Map<String, String> params = new HashMap<>();
        params.put("level", "5");
        params.put("score", "100");
        AppEvents.report("levelUp", params, game.get());
        expectLogged("FlurryAgent", "logEvent levelUp {level=5, score=100}");
        // The event name fills the first three parts and the fourth is null; level 5 goes out as
        // dimension 1 and score 100 as metric 2.
        expectLogged("GAV2", "UA-1 event levelUp/levelUp/levelUp/null dimensions {1=5} metrics {2=100}");
        expectLogged("KochavaTracker", "event kv_level");
        // The expected prefix stops at "[", so any parameter list after it matches.
        expectLogged("MobileAppTracker", "track action mat_level [");
        expectLogged("Tapjoy", "actionComplete tj_level");

        // The store reports a completed purchase to the trackers as the SDK's store module does.
        TrackIapInfo purchase = new TrackIapInfo();
        purchase.setTransactionId("tx-1");
        purchase.setAppStoreSku("gems_100");
        purchase.setAppStoreProductTitle("100 gems");
        purchase.setPrice(2.5);
        purchase.setCurrency("USD");
        purchase.setQuantity(1);
        CallbackCenter center = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
        ((TrackIapCallback) center.getCallback(TrackIapCallback.class, center.getChannelManager().getSystemChannel(),
                center.getChannelManager().getDefaultChannel())).onPurchaseEventComplete(purchase);
        // GA gets the 2.5 USD price as 2500000, a million per currency unit, with shipping and tax
        // at zero.
        expectLogged("GAV2", "UA-1 transaction tx-1 total 2500000 shipping 0 tax 0 items [gems_100 100 gems 2500000 x1]");
        expectLogged("MobileAppTracker", "track action gems_100 2.5 USD");

        // GA session starts are counted before stopping; stopping must end the other trackers'
        // sessions and add no GA session start.
        long gaSessions = Logs.lines("GAV2").stream().filter(line -> line.endsWith("session start")).count();
        game.pause().stop();
        expectLogged("FlurryAgent", "onEndSession");
        expectLogged("KochavaTracker", "endSession");
        expectLogged("MobileAppTracker", "track action close");
        assertEquals(gaSessions, Logs.lines("GAV2").stream().filter(line -> line.endsWith("session start")).count());
    }

    @Test
    public void tapjoyPointsAreSpentIntoTheDefaultProductOnConnectAndOnResume() throws Exception {
        // Fifty points wait before boot, and the connect on boot must spend them all, as the wait
        // for zero shows.
        TapjoyConnect.points = 50;
        ActivityController<HostGameActivity> game = Sdk.boot("{" + TAPJOY + ",\"video\":{\"cacheCount\":3},"
                + "\"rewards\":{\"offerwall\":{\"defaultProductId\":\"gems\"}}}}");
        Looping.until(() -> TapjoyConnect.points == 0);
        expectLogged("Tapjoy", "cacheVideos 3");

        List<JSONObject> products = new CopyOnWriteArrayList<>();
        // A handler for messages of type "c" captures what the spend sends to the game.
        Galnofen.getInstance().getGalnofenServices().getMessageHandlerRegistry().register(new MessageHandler() {
            public String getMessageType() {
                return "c";
            }

            public void handleMessage(JSONObject message) {
                products.add(message);
            }
        });
        TapjoyConnect.points = 30;
        // Pausing and resuming must spend the 30 new points in the same way.
        game.pause().resume();
        Looping.until(() -> !products.isEmpty());
        assertEquals(0, TapjoyConnect.points);
        // The message carries the 30 points as qty for the configured defaultProductId "gems", an
        // empty cargo and the source "tapjoy".
        assertEquals("{\"ty\":\"c\",\"body\":{\"qty\":30,\"productId\":\"gems\",\"cargo\":{}},\"src\":\"tapjoy\"}",
                products.get(0).toString());
    }

    @Test
    public void theInstallReferrerReachesEachTrackerAndTheInstallIsReported() throws Exception {
        // The referrer is stored before boot, ahead of the game's first start.
        Sdk.referral("utm_source=shop");
        Sdk.boot("{\"googleanalytics\":{\"trackingId\":\"UA-1\"},\"kochava\":{\"appId\":\"kv-app\"},\"linefreecoin\":{},"
                + "\"mobileapptracking\":{\"advertiserId\":\"mat-adv\",\"appKey\":\"mat-key\"}}");
        expectLogged("LineTracker", "startTracker");
        expectLogged("LineTracker", "sendInstallEvent");
        expectLogged("MobileAppTracker", "track install");

        // The test waits for the single server request first, then requires each tracker to log
        // the same referrer string.
        Looping.until(() -> ApiServer.requests("setInstallReferrer").size() == 1);
        expectLogged("GAV2", "campaign utm_source=shop");
        expectLogged("KochavaTracker", "referrer utm_source=shop");
        expectLogged("LineTracker", "referrer utm_source=shop");
        expectLogged("MobileAppTracker", "referrer utm_source=shop");
    }

    @Test
    public void aMopubTakeoverStillLoadingOutlivesAResume() throws Exception {
        ActivityController<HostGameActivity> game = Sdk.boot("{\"mopub\":{\"interstitialAds\":{\"adUnitId\":\"unit-full\"}}}");
        TakeoverRecorder shown = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        Takeovers.loadTakeover("mopub", null, null, game.get());
        // The request reaches MoPub, and the game is resumed before the interstitial has loaded.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Resuming now must not end the MoPub takeover still loading; it still loads and shows, as
        // the expected start and load confirm.
        Galnofen.onResume(game.get());
        shown.expect("start", "load");
        ShadowDialog.getLatestDialog().dismiss();
        shown.expect("dismiss", "end");
    }
}

/*
 * A Robolectric test that boots the SDK with Dorlatro envars and a stored referral, then checks
 * the launch, event, payment and install reports that DorlatroTrackServer collects. report() polls
 * the server until some report matches its kind, its test key and a given predicate, and returns
 * the first such report. Filtering on the key keeps reports from other tests out. The purchase
 * goes in through the TrackIapCallback from the callback center, so the test reaches the plugin
 * the way the store does.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appevent.impl.TrackIapCallback;
import galnofen.android.appevent.impl.TrackIapInfo;
import galnofen.android.core.callback.CallbackCenter;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DorlatroTrackServer;
import standin.HostGameActivity;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DorlatroPluginTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** The one report of this kind that this test's game sent, once it arrived. */
    private static Map<String, String> report(String kind, Predicate<Map<String, String>> which) {
        // Filtering on "dorlatro-test-key" ignores reports left by other tests' games; `which`
        // narrows the match to a single report among those of the same kind.
        Predicate<Map<String, String>> match = r -> kind.equals(r.get("kind")) && "dorlatro-test-key".equals(r.get("key")) && which.test(r);
        Looping.until(() -> DorlatroTrackServer.reports.stream().anyMatch(match));
        // findFirst runs only after the wait has seen a match, so it returns that report.
        return DorlatroTrackServer.reports.stream().filter(match).findFirst().get();
    }

    @Test
    public void launchMappedEventsPaymentsAndTheReferrerReachTheTrackingServer() throws Exception {
        // The referral is stored before boot so that the install tracker has one to forward.
        Sdk.referral("utm_source=dorlatro");
        // The ppa mappings turn level.up into event id 17; events without a mapping fall to the
        // "_" entry and are reported with action "other".
        ActivityController<HostGameActivity> game = Sdk.boot("{\"dorlatro\":{\"appId\":4711,\"appKey\":\"dorlatro-test-key\","
                + "\"trackIap\":true,\"ppa\":{\"_\":\"other\",\"mappings\":{\"level.up\":17}}}}");

        Map<String, String> launch = report("launch", r -> true);
        assertEquals("4711", launch.get("gameid"));
        assertEquals(Galnofen.getDeviceId().getInstallId(), launch.get("client_id"));

        AppEvents.report("level.up", game.get());
        AppEvents.report("shop.open", game.get());
        // level.up is reported with its mapped id, and shop.open with the fallback action.
        report("event", r -> "17".equals(r.get("eventid")));
        report("event", r -> "other".equals(r.get("action")));

        // Raised as the virtual store raises it when a purchase completes.
        TrackIapInfo purchase = new TrackIapInfo();
        purchase.setTransactionId("tx-81");
        purchase.setAppStoreProductTitle("Gold pack");
        purchase.setPrice(2.5);
        purchase.setCurrency("EUR");
        purchase.setQuantity(3);
        CallbackCenter callbacks = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
        // The callback is looked up on the system and default channels, so the call reaches the
        // plugin's listener directly.
        callbacks.<TrackIapCallback>getCallback(TrackIapCallback.class, callbacks.getChannelManager().getSystemChannel(),
                callbacks.getChannelManager().getDefaultChannel()).onPurchaseEventComplete(purchase);
        Map<String, String> payment = report("payment", r -> true);
        assertEquals("tx-81", payment.get("orderid"));
        assertEquals("2.5", payment.get("amount"));
        assertEquals("EUR", payment.get("currency"));
        assertEquals("0", payment.get("eventid"));

        // The install tracker's first run, 5 s after boot, hands the stored referrer on.
        report("install", r -> "utm_source=dorlatro".equals(r.get("referrer")));
    }
}

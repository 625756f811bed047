/*
 * Robolectric tests for the w3i plugin, which drives MonetizationManager against NativexServer.
 * reports() pulls one field from the server's reports for app 4321. session() waits for a session
 * that both the SDK and the server hold, and restart() ends it with a pause and then resumes.
 * These helpers let the tests cover a missing app id, session lifecycle, event and referrer
 * reports, balance redemption, and the featured and offer-wall takeovers.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.nativex.monetization.Constants;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.activities.OfferWallActivity;
import com.nativex.monetization.custom.views.CustomImageView;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.HostGameActivity;
import standin.NativexServer;
import testutil.Looping;
import testutil.Sdk;
import testutil.TakeoverRecorder;

@RunWith(RobolectricTestRunner.class)
public class W3iPluginTest {
    /**
     * App 4321 is what reports() filters on; level.up maps to action 17, and offer-wall rewards go
     * to product gold.
     */
    private static final String W3I = "{\"w3i\":{\"appId\":4321,\"applicationName\":\"Castle Game\",\"publisherId\":\"player-7\",\"debug\":true,"
            + "\"ppa\":{\"mappings\":{\"level.up\":\"17\"}},\"rewards\":{\"offerwall\":{\"defaultProductId\":\"gold\"}}}}";

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** A field of this game's advertiser reports of a kind (a test before may leave late ones of its own). */
    private static List<String> reports(String kind, String field) {
        // A report without the field maps to null instead of being dropped, so list positions
        // follow report order. The lifecycle test relies on this when the first AppRun has no
        // Referrer.
        return NativexServer.reports().stream().filter(r -> r.get("Report").getAsString().equals(kind) && r.get("AppId").getAsInt() == 4321)
                .map(r -> r.has(field) ? r.get(field).getAsString() : null).collect(Collectors.toList());
    }

    /** Waits for the session that the SDK holds and the server has open. */
    private static long session() {
        // A session id of -1 means the SDK holds no session yet.
        Looping.until(() -> MonetizationManager.getSessionId() != -1);
        long session = MonetizationManager.getSessionId();
        assertTrue(NativexServer.openSessions().contains(session));
        return session;
    }

    /** Pauses the game once its session is open, and resumes it once the session has ended. */
    private static void restart(ActivityController<?> game) {
        long session = session();
        // Pausing ends the session on the server. The resume happens only after it closes, so the
        // game starts a fresh session.
        game.pause();
        Looping.until(() -> !NativexServer.openSessions().contains(session));
        game.resume();
    }

    @Test
    public void withoutAnAppIdNothingStartsAndTakeoversFail() {
        // Without appId the lifecycle still runs, but MonetizationManager is never initialised;
        // the featured takeover loads and then fails.
        ActivityController<HostGameActivity> game = Sdk.boot("{\"w3i\":{\"debug\":true}}");
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        game.pause().resume();
        Takeovers.loadTakeover("w3i", "featured", null, game.get());
        takeovers.expect("start", "load", "fail", "end");
        assertFalse(MonetizationManager.isInitialized());
    }

    @Test
    public void lifecycleRunsSessionsReleasesWithTheGameAndReportsMappedEventsAndTheReferrer() {
        Sdk.referral("utm_source=wall");
        ActivityController<HostGameActivity> game = Sdk.boot(W3I);
        restart(game);
        // The restart produces exactly one AppRun, and it carries app id 4321.
        assertEquals(List.of("4321"), reports("AppRun", "AppId"));
        session();

        AppEvents.report("level.up", game.get());
        AppEvents.report("shop.open", game.get());
        // level.up and shop.open are both reported, but only the mapped one shows up as an Action.
        Looping.until(() -> !reports("Action", "ActionId").isEmpty());

        // The install tracker's first run, 5 s after boot, hands the referrer to the plugin.
        Looping.until(() -> ApiServer.requests("setInstallReferrer").size() == 1);
        game.pause();
        // A second activity takes over the session while the first is paused.
        ActivityController<HostGameActivity> next = Robolectric.buildActivity(HostGameActivity.class).setup();
        long session = session();
        game.stop().destroy();
        // Destroying one activity keeps the manager alive while another is live; destroying the
        // last one ends the session and releases it.
        assertTrue(MonetizationManager.isInitialized());
        next.destroy();
        Looping.until(() -> !NativexServer.openSessions().contains(session));
        assertFalse(MonetizationManager.isInitialized());

        // A new activity sends a second AppRun, and this one carries the referrer that arrived
        // after the first.
        Robolectric.buildActivity(HostGameActivity.class).setup();
        Looping.until(() -> reports("AppRun", "Referrer").size() == 2);
        assertEquals(List.of("17"), reports("Action", "ActionId"));
        assertEquals("utm_source=wall", reports("AppRun", "Referrer").get(1));
        assertNull(reports("AppRun", "Referrer").get(0));
    }

    @Test
    public void redeemedBalancesBecomeProductMessagesForTheDefaultProduct() {
        // substring(1) drops W3I's opening brace, so its w3i entry joins the virtualstore entry in
        // one JSON object.
        ActivityController<HostGameActivity> game = Sdk.boot("{\"virtualstore\":{\"products\":{\"gold\":{\"ty\":\"c\",\"name\":\"Gold\"}}},"
                + W3I.substring(1));
        List<ProductMessage> messages = new CopyOnWriteArrayList<>();
        Galnofen.addCallback((ProductMessageCallback) messages::add);
        // The 50 Gold is redeemed when the restarted session begins. It arrives as a message for
        // defaultProductId gold, and the server's balance drops to 0.
        NativexServer.giveBalance("Gold", 50);
        restart(game);
        Looping.until(() -> messages.size() == 1);
        assertEquals("gold", messages.get(0).getProduct().getProductId());
        assertEquals(50, messages.get(0).getQuantity());
        assertEquals(0, NativexServer.balance("Gold"));

        // With the balance at 0, a second restart delivers no further message.
        restart(game);
        Looping.settle();
        assertEquals(1, messages.size());
    }

    @Test
    public void featuredOfferDialogShowsTheOfferDismissesOnCloseAndFailsOffline() {
        Activity game = Sdk.boot(W3I).get();
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        Takeovers.loadTakeover("w3i", "featured", null, game);
        takeovers.expect("start", "load");
        Looping.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(NativexServer.offerTitle, shadowOf(dialog).getTitle().toString());
        CustomImageView image = (CustomImageView) shadowOf(dialog).getView();
        Looping.until(() -> image.getDrawable() != null);
        assertEquals(100, image.getMinimumWidth());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the close handling that raises dismiss and end.
        shadowOf(Looper.getMainLooper()).idle();
        takeovers.expect("dismiss", "end");

        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as offline, so the featured takeover fails without ever
        // loading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Takeovers.loadTakeover("w3i", "featured", null, game);
        takeovers.expect("start", "fail", "end");
    }

    @Test
    public void webOfferWallOpensOnTheSessionsWallDismissesOnCloseAndFailsWithoutASession() {
        ActivityController<HostGameActivity> game = Sdk.boot(W3I);
        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        long session = session();
        Takeovers.loadTakeover("w3i", "offerwall", null, game.get());
        takeovers.expect("start", "load");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String url = intent.getStringExtra(Constants.INTENT_EXTRA_WEB_OFFERWALL_URL);
        // The offer-wall URL ends with the current session id.
        assertTrue(url, url.endsWith("SessionId=" + session));
        ActivityController<OfferWallActivity> wall = Robolectric.buildActivity(OfferWallActivity.class, intent).setup();
        // The page is the first child of the wall's content view.
        WebView page = (WebView) ((ViewGroup) wall.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        wall.get().finish();
        // Finishing and destroying the wall raises dismiss and end.
        wall.pause().stop().destroy();
        takeovers.expect("dismiss", "end");

        // While paused the game has no session, so the offer wall loads and then fails.
        game.pause();
        Takeovers.loadTakeover("w3i", "offerwall", null, game.get());
        takeovers.expect("start", "load", "fail", "end");
    }
}

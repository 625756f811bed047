/*
 * Robolectric tests of the takeover flow, from a plugin's load through to its end. Each test boots
 * the SDK with `Sdk.boot` and registers a `TakeoverRecorder` as the app's callback. It then starts
 * takeovers, either directly with `Takeovers.loadTakeover` or through an app event sent with
 * `AppEvents.report`. The test checks the course of callbacks the recorder heard. Each `expect`
 * call waits on the main looper and then clears the recorded steps, so successive calls check
 * consecutive courses. `tearDown` purges the SDK and resets the servers, so no test sees another's
 * state.
 */
package galnofen.android.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.core.ui.GalnofenActivity;
import galnofen.android.plugins.webview.GalnofenLayout;
import galnofen.android.takeover.impl.TakeoverRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.WebviewPages;
import testutil.Sdk;
import testutil.TakeoverRecorder;

@RunWith(RobolectricTestRunner.class)
public class TakeoversTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    @Test
    public void loadTakeoverReportsItsCourseAndFailsForUnknownOrDisabledPlugins() throws Exception {
        // The webview plugin gets a page URL and featured is switched off, so one boot serves both
        // the working path and the disabled-plugin failure below.
        Activity game = Sdk.boot("{\"webview\":{\"baseUrl\":\"" + WebviewPages.url("promo") + "\"},"
                + "\"featured\":{\"enabled\":false}}").get();
        // Answering each load with the built-in view makes the SDK start `GalnofenActivity`
        // instead of handing the view to the app.
        TakeoverRecorder builtIn = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        JSONObject cargo = new JSONObject().put("level", 3);

        Takeovers.loadTakeover("webview", null, cargo, game);
        builtIn.expect("start", "load");
        // The cargo must reach the load event unchanged, which is why it is checked by identity.
        assertSame(cargo, builtIn.event.getCargo());
        // Robolectric records started activities without launching them, so the intent is replayed
        // into a real `GalnofenActivity`. Its request id extra is the tag of the `GalnofenLayout`
        // in that activity's window.
        Intent shown = shadowOf(game).getNextStartedActivity();
        GalnofenActivity screen = Robolectric.buildActivity(GalnofenActivity.class, shown).setup().get();
        assertTrue(screen.getWindow().getDecorView().findViewWithTag(shown.getStringExtra(GalnofenActivity.GALNOFEN_REQUEST_ID_KEY))
                instanceof GalnofenLayout);
        // Back dismisses the built-in view: the course closes with dismiss and end, and the
        // activity finishes.
        screen.onBackPressed();
        builtIn.expect("dismiss", "end");
        assertTrue(screen.isFinishing());

        // An unknown plugin name gives start, fail and end, with no load.
        Takeovers.loadTakeover("nosuch", "any", null, game);
        builtIn.expect("start", "fail", "end");
        Takeovers.loadTakeover("featured", null, null, game);
        builtIn.expect("start", "fail", "end");
        // An empty `getFeatured` log shows that the disabled plugin failed before asking the
        // server.
        assertTrue(ApiServer.requests("getFeatured").isEmpty());
    }

    @Test
    public void theAppMayTakeTheViewAndDismissItOrLeaveItAlone() throws Exception {
        Activity game = Sdk.boot(null).get();
        // Taking the custom view means no activity is started. The test adds the view to the
        // game's content itself and dismisses it through the response.
        TakeoverRecorder custom = TakeoverRecorder.listen(response -> response.getCustomView());
        Takeovers.loadTakeover("webview", null, null, game);
        custom.expect("start", "load");
        ((FrameLayout) game.findViewById(android.R.id.content)).addView(custom.view);
        custom.response.dismiss();
        custom.expect("dismiss", "end");
        assertEquals(null, shadowOf(game).getNextStartedActivity());
        // Removed so that only the ignoring recorder answers the next load; otherwise this one
        // would take the view again.
        Galnofen.removeCallback(custom);

        TakeoverRecorder ignoring = TakeoverRecorder.listen(response -> { });
        Takeovers.loadTakeover("webview", null, null, game);
        // When the app neither shows nor takes the view, the request ends right after load, with
        // no dismiss.
        ignoring.expect("start", "load", "end");
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void anEventRunsItsTakeoversInTurnAndHasTakeoverAnswersFromTheEnvars() throws Exception {
        // `levelUp` lists an unknown plugin and then `offerwall` as an array. `bossDown` holds
        // only the unknown plugin, as a single object. Only `levelUp` is expected to report a
        // takeover.
        Activity game = Sdk.boot("{\"appevent\":{\"logSize\":0,\"events\":{"
                + "\"levelUp\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":[{\"nosuch\":1},{\"offerwall\":1}]}}],"
                + "\"bossDown\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"nosuch\":1}}}]}}}").get();
        assertTrue(Takeovers.hasTakeover("levelUp"));
        assertFalse(Takeovers.hasTakeover("bossDown"));
        assertFalse(Takeovers.hasTakeover("quit"));

        TakeoverRecorder takeovers = TakeoverRecorder.listen(TakeoverResponse::showBuiltInView);
        AppEvents.report("levelUp", game);
        // The unknown entry fails and ends, then the next entry, `offerwall`, starts and loads. A
        // failure therefore moves the event on to its next takeover.
        takeovers.expect("start", "fail", "end", "start", "load");
        assertEquals("levelUp", takeovers.event.getEvent());
        assertEquals(1, ApiServer.requests("getOfferwall").size());
        assertNotNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aRequestWithASelectorIsBuiltOnTheRunningSdk() throws Exception {
        Activity game = Sdk.boot(null).get();
        // Built with nulls and a selector that returns null; the event must still carry the
        // activity passed in.
        TakeoverRequest request = new TakeoverRequest(null, game, null, () -> null);
        assertSame(game, request.getTakeoverEvent().getActivity());
    }
}

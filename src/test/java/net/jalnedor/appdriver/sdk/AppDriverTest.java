/*
 * Robolectric tests of the AppDriver SDK's cross-promotion activity and log service client.
 * `setUp` starts `AppDriverServer` and registers media id 77 for this app's package. Media 77 is
 * therefore authorised, while 78 is not. Promotions open the class returned by
 * `AppDriverFactory.getCrossPromotionClass`, with extras taken from the intent. Log calls become
 * started-service intents that the test replays into one `AppDriverLogIntentService`, after which
 * `AppDriverServer.logs` records them.
 */
package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.ContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriverServer;
import testutil.Looping;

@RunWith(RobolectricTestRunner.class)
public class AppDriverTest {
    private Application app;

    @Before
    public void setUp() {
        AppDriverServer.start();
        app = RuntimeEnvironment.getApplication();
        AppDriverServer.media.put("77", app.getPackageName());
        // Cleared before each test, because the log test relies on nothing being sent before the
        // first `AppDriverFactory` call.
        ContextHolder.appContext = null;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent extras) {
        Class<? extends Activity> promotion = AppDriverFactory.getCrossPromotionClass(app);
        return Robolectric.buildActivity(promotion, new Intent(app, promotion).putExtras(extras)).setup().get();
    }

    @Test
    public void promotionShowsOnlyWhenAuthorised() {
        // Authorised media 77, campaign 12, and an item "gem" priced at 100.
        Intent extras = new Intent().putExtra(AppDriverFactory.MEDIA_ID, 77).putExtra(AppDriverFactory.PROMOTION_ID, 12)
                .putExtra(AppDriverFactory.ITEM_IDENTIFIER, "gem").putExtra(AppDriverFactory.ITEM_PRICE, 100);
        Activity shown = open(extras);
        assertFalse(shown.isFinishing());
        ViewGroup content = shown.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The page arrives later through `loadDataWithBaseURL`, so the test waits for it. The HTML
        // must carry the campaign, item identifier and price.
        Looping.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("campaign=12") && page.contains("item_identifier=gem") && page.contains("item_price=100"));

        // Media 78 is not registered, so the activity finishes at once.
        assertTrue(open(new Intent().putExtra(AppDriverFactory.MEDIA_ID, 78)).isFinishing());

        // A click extra sends the user to a browser VIEW with campaign 12, and the activity
        // finishes.
        Activity click = open(extras.putExtra(AppDriverFactory.CLICK_PROMOTION, true));
        assertTrue(click.isFinishing());
        Intent browser = shadowOf(click).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("12", browser.getData().getQueryParameter("campaign"));
    }

    @Test
    public void logCallsReachTheLogServiceOnceTheSdkIsStarted() {
        AppDriverLogIntentServiceClient.startSession();
        // Before any factory call, starting a session starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        AppDriverFactory.getPromotionClass(app);
        AppDriverLogIntentServiceClient.startSession();
        Map<String, String> params = new HashMap<>(Collections.singletonMap("level", "3"));
        AppDriverLogIntentServiceClient.logEvent("clear", params);
        AppDriverLogIntentServiceClient.forceStopSession();
        // Android hands each started intent to the one running service.
        AppDriverLogIntentService service = Robolectric.buildService(AppDriverLogIntentService.class).create().get();
        // Earlier entries may already exist, so the test expects exactly three new ones after this
        // count: start, event and stop.
        int logs = AppDriverServer.logs.size();
        for (int id = 1; ; id++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            service.onStartCommand(intent, 0, id);
        }
        Looping.until(() -> AppDriverServer.logs.size() == logs + 3);
        Map<String, String> start = AppDriverServer.logs.get(logs);
        Map<String, String> event = AppDriverServer.logs.get(logs + 1);
        assertEquals("startSession", start.get("command"));
        assertEquals(app.getPackageName(), start.get("package"));
        assertEquals("clear", event.get("event"));
        // Event params arrive prefixed with "p.", and the event shares the session id of its
        // start.
        assertEquals("3", event.get("p.level"));
        assertEquals(start.get("session"), event.get("session"));
        assertEquals("stopSession", AppDriverServer.logs.get(logs + 2).get("command"));
    }
}

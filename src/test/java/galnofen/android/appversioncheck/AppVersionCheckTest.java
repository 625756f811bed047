/*
 * Checks that a checkAppVersion notice delivered through readMessages reaches an
 * AppVersionCallback, even one added after delivery, and that gotoAppStore opens the store link
 * with a view intent. offer pushes a notice, runs readMessages, waits for a new readMessages
 * request and then lets the loopers settle. When offer returns, the notice has been handled.
 */
package galnofen.android.appversioncheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;
import standin.HostGameActivity;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps the notices it is given. */
    public static class Notices implements AppVersionCallback {
        /**
         * Copy-on-write, because the second notice is delivered while the test thread polls the
         * list.
         */
        final List<NewAppVersion> heard = new CopyOnWriteArrayList<>();

        public void onNewAppVersionAvailable(NewAppVersion newAppVersion) { heard.add(newAppVersion); }
    }

    private static void offer(String url, boolean critical) throws Exception {
        ApiServer.push(new JSONObject().put("method", "checkAppVersion")
                .put("params", new JSONObject().put("appStoreUrl", url).put("critical", critical)));
        // Counts the readMessages requests first, so the wait below ends on this call's request
        // and not on an earlier one.
        int replies = ApiServer.requests("readMessages").size();
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> ApiServer.requests("readMessages").size() > replies);
        Looping.settle();
    }

    @Test
    public void aNoticeReachesTheCallbackAlsoAddedAfterItAndOpensTheStore() throws Exception {
        ActivityController<HostGameActivity> game = Sdk.boot(null);
        String store = "market://details?id=com.velnorix.lewangameplugin";
        offer(store, true);
        Notices notices = new Notices();
        // Added after the notice arrived, yet it gets the notice on registration, so the size is
        // already 1 without any waiting.
        Galnofen.addCallback(notices);
        assertEquals(1, notices.heard.size());
        assertTrue(notices.heard.get(0).isCriticalUpdate());

        // Registers an activity for the store URL's view intent in Robolectric's package manager
        // so that the intent resolves.
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(game.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), storeApp);
        notices.heard.get(0).gotoAppStore(game.get());
        // Robolectric records the started intent instead of launching it; it must be a view of
        // exactly the store URL.
        Intent opened = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getDataString());

        // A second, non-critical notice goes to the callback that is already registered.
        offer("https://store.example/game", false);
        Looping.until(() -> notices.heard.size() == 2);
        assertFalse(notices.heard.get(1).isCriticalUpdate());
    }
}

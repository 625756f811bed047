/*
 * Robolectric tests for AppEvents, booted through Sdk.boot against ApiServer and purged after each
 * test. A reported event reaches the registered listeners and is stored through AppEventMethods,
 * and configured follow-up methods run with placeholders filled from the event's params. Names
 * starting with "galnofen:" are kept from the stored events, a server-pushed reportEvent message
 * reaches listeners too, and sessions start and end with the host activity. Stored events and the
 * local queue are polled because reporting is asynchronous.
 */
package galnofen.android.appevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import standin.ApiServer;
import standin.AppEventMethods;
import standin.HostGameActivity;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps each event it hears as "name params". */
    public static class Listener implements AppEventCallback {
        /**
         * Events arrive from SDK threads while the test reads the list, so a copy-on-write list is
         * used.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        public void onEvent(String eventName, Map<String, String> params, Activity a) { heard.add(eventName + " " + params); }
    }

    /**
     * Collects one field of every stored event; optString gives an empty string when the field is
     * missing.
     */
    private static List<String> stored(String field) {
        List<String> values = new CopyOnWriteArrayList<>();
        for (JSONObject event : AppEventMethods.events()) {
            values.add(event.optString(field));
        }
        return values;
    }

    /**
     * Counts the rows left in the appevent table of the package-named database; the test waits for
     * 0 after the events have been stored.
     */
    private static long rowsKept() {
        String name = "GalnofenAppEvent-" + RuntimeEnvironment.getApplication().getPackageName() + ".db";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(name).getPath(), null, 0);
        try {
            return DatabaseUtils.queryNumEntries(db, "appevent");
        } finally {
            db.close();
        }
    }

    @Test
    public void reportedEventsReachListenersTheServerAndTheMethodsEnvarsOrServerName() throws Exception {
        // The configuration maps level.up to a reportEvent call whose "for" param is the
        // placeholder {lv}, so reporting lv=3 also produces bonus with for=3.
        ActivityController<HostGameActivity> game = Sdk.boot("{\"appevent\":{\"events\":{\"level.up\":"
                + "[{\"method\":\"reportEvent\",\"params\":{\"eventName\":\"bonus\",\"params\":{\"for\":\"{lv}\"}}}]}}}");
        Listener listener = new Listener();
        Galnofen.addCallback(listener);

        AppEvents.report("level.up", Map.of("lv", "3"), game.get());
        AppEvents.report("galnofen:cheat", game.get());
        Looping.until(() -> stored("ev").contains("bonus"));
        // The listener hears exactly the reported event and the configured follow-up, nothing
        // more.
        assertEquals(Set.of("level.up {lv=3}", "bonus {for=3}"), Set.copyOf(listener.heard));
        assertTrue(stored("ev").contains("level.up"));
        // No event whose name starts with "galnofen:" is stored.
        assertTrue(stored("ev").stream().noneMatch(name -> name.startsWith("galnofen:")));
        Looping.until(() -> rowsKept() == 0);

        // The pushed message is fetched by readMessages and runs reportEvent for gift without
        // params, so the listener records "gift null".
        ApiServer.push(new JSONObject("{\"method\":\"smi\",\"params\":{\"method\":\"reportEvent\",\"params\":{\"eventName\":\"gift\"}}}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> listener.heard.contains("gift null") && stored("ev").contains("gift"));
    }

    @Test
    public void sessionsStartAndEndWithTheActivity() throws Exception {
        ActivityController<HostGameActivity> game = Sdk.boot(null);
        // Pausing and stopping the host activity ends the session that boot started.
        game.pause().stop();
        Looping.until(() -> stored("ev").contains("sess.end"));
        assertEquals(List.of("sess.start", "sess.end"), stored("ev"));

        // After 61 seconds of clock time, restarting the activity starts a new session with a
        // different sid.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        game.restart();
        Looping.until(() -> stored("ev").size() == 3);
        assertEquals("sess.start", stored("ev").get(2));
        assertNotEquals(stored("sid").get(0), stored("sid").get(2));
    }
}

/*
 * Exercises AppState's per-owner storage on a booted SDK, then the backup, restore and conflict
 * round trip through the setAppState API. Outcomes turns every callback into a string, so a test
 * can wait with Looping.until on the count of events and then compare their exact order. names
 * reads an owner's names in iteration order, and lastBackup reads the params of the newest
 * setAppState request. The reboot in the first test depends on save having stored hero's state
 * before Galnofen.purgeInstance.
 */
package galnofen.android.appstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.Galnofen;
import galnofen.android.core.api.ApiHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.AppStateMethods;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Purges the SDK after every test, so each test's Sdk.boot starts its own instance.
     */
    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Keeps each outcome it hears as "what owner [exception]", and the last conflict. */
    public static class Outcomes implements AppStateCallback {
        /**
         * Callbacks can land off the test thread while Looping.until polls, which is why the list
         * is copy-on-write and the conflict field is volatile.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        volatile AppStateConflict conflict;

        public void onAppStateBackupComplete(String owner) { heard.add("backup " + owner); }
        /**
         * Only backup failures record the exception's simple class name, which lets a test tell
         * AppStateConflictException from a plain AppStateException.
         */
        public void onAppStateBackupFail(String owner, AppStateException e) { heard.add("backupFail " + owner + " " + e.getClass().getSimpleName()); }
        /**
         * Keeps the conflict so the test can settle it with restore() or replace().
         */
        public void onAppStateConflict(String owner, AppStateConflict conflict) { heard.add("conflict " + owner); this.conflict = conflict; }
        public void onAppStateRestoreComplete(String owner) { heard.add("restore " + owner); }
        public void onAppStateRestoreFail(String owner, AppStateException e) { heard.add("restoreFail " + owner); }
    }

    /**
     * Drains AppState.getNames into a list in iteration order, so an owner with one name compares
     * equal to List.of(name).
     */
    private static List<String> names(String owner) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<String> i = AppState.getNames(owner); i.hasNext(); ) {
            names.add(i.next());
        }
        return names;
    }

    /**
     * Returns the params of the most recent setAppState request; with no such request, get(-1)
     * throws, so call it only after a backup has been sent.
     */
    private static JSONObject lastBackup() throws Exception {
        List<JSONObject> sent = ApiServer.requests("setAppState");
        return sent.get(sent.size() - 1).getJSONObject("params");
    }

    @Test
    public void stateIsKeptPerOwnerAndOnlySavedChangesSurviveANewBoot() throws Exception {
        Sdk.boot(null);
        // gold is set and then unset, so level is hero's only name; volume goes to the anonymous
        // owner, and owners never share names, as the check for level there shows.
        AppState.set("hero", "level", "3");
        AppState.set("hero", "gold", "10");
        AppState.set(AppState.AnonymousOwner, "volume", "7");
        AppState.unset("hero", "gold");
        assertEquals("3", AppState.get("hero", "level"));
        assertNull(AppState.get("hero", "gold"));
        assertTrue(AppState.containsName(AppState.AnonymousOwner, "volume"));
        assertFalse(AppState.containsName(AppState.AnonymousOwner, "level"));
        assertEquals(List.of("level"), names("hero"));
        // Only hero is saved, and pet is set after the save, so after the reboot level is back
        // while pet and the anonymous volume are gone.
        AppState.save("hero");
        AppState.set("hero", "pet", "cat");

        Galnofen.purgeInstance();
        Sdk.boot(null);
        assertEquals("3", AppState.get("hero", "level"));
        assertEquals(List.of("level"), names("hero"));
        assertFalse(AppState.containsName(AppState.AnonymousOwner, "volume"));
    }

    @Test
    public void backupSyncsSavedChangesAndAConflictIsSettledByRestoreOrReplace() throws Exception {
        Sdk.boot(null);
        Outcomes outcomes = new Outcomes();
        Galnofen.addCallback(outcomes, "hero");
        AppState.set("hero", "level", "3");
        AppState.save("hero");
        AppState.backup("hero");
        // Waits for the first backup's success before changing anything, so the two backups do not
        // overlap.
        Looping.until(() -> outcomes.heard.contains("backup hero"));
        AppState.set("hero", "pet", "cat");
        AppState.save("hero");
        AppState.backup("hero");
        Looping.until(() -> outcomes.heard.size() == 2);
        // The journal cleared on the first backup's success: the second sends only the new change.
        assertEquals("{\"pet\":\"cat\"}", lastBackup().getJSONObject("appState").getJSONObject("data").toString());
        // The server holds the merge of both backups: level from the first and pet from the
        // second.
        assertEquals("{\"level\":\"3\",\"pet\":\"cat\"}", AppStateMethods.data("hero").toString());

        // Puts server data for hero under the device name tablet, so the next backup from this
        // client conflicts with it.
        AppStateMethods.put("hero", new JSONObject("{\"level\":\"9\"}"), "tablet");
        AppState.set("hero", "level", "4");
        AppState.save("hero");
        AppState.backup("hero");
        Looping.until(() -> outcomes.heard.size() == 3);
        assertEquals("backupFail hero AppStateConflictException", outcomes.heard.get(2));

        // Restore reports the conflict through onAppStateConflict instead of overwriting the local
        // data.
        AppState.restore("hero");
        Looping.until(() -> outcomes.conflict != null);
        assertEquals("tablet", outcomes.conflict.getDeviceName());
        // restore() takes the server copy: level becomes 9, and pet, which the server data lacks,
        // is removed locally.
        outcomes.conflict.restore();
        assertEquals("9", AppState.get("hero", "level"));
        assertFalse(AppState.containsName("hero", "pet"));

        AppState.set("hero", "gold", "5");
        AppState.save("hero");
        // The server now holds level 1 from phone, while the local copy holds level 9 and the
        // saved gold 5.
        AppStateMethods.put("hero", new JSONObject("{\"level\":\"1\"}"), "phone");
        outcomes.conflict = null;
        AppState.restore("hero");
        Looping.until(() -> outcomes.conflict != null);
        // replace() keeps the local copy and sends it with replace set, so the server ends with
        // exactly level 9 and gold 5 and loses its level 1.
        outcomes.conflict.replace();
        Looping.until(() -> outcomes.heard.size() == 7);
        // Events 3 to 6 come from the two restores: each reports its conflict and then restore
        // hero.
        assertEquals(List.of("conflict hero", "restore hero", "conflict hero", "restore hero"), outcomes.heard.subList(3, 7));
        assertTrue(lastBackup().getBoolean("replace"));
        assertEquals("{\"level\":\"9\",\"gold\":\"5\"}", AppStateMethods.data("hero").toString());

        // Once the conflict is settled, a plain backup succeeds again and is the eighth event.
        AppState.backup("hero");
        Looping.until(() -> outcomes.heard.size() == 8);
        assertEquals("backup hero", outcomes.heard.get(7));
    }

    @Test
    public void aBackupFailureWithoutAnErrorAndAReplyWithoutParamsAreReportedAsFailedBackups() throws Exception {
        Sdk.boot(null);
        Outcomes outcomes = new Outcomes();
        Galnofen.addCallback(outcomes);
        // Takes the setAppState handler from the registry so its failure path can be driven
        // without a network call.
        ApiHandler backups = Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().getApiHandler("setAppState");
        // On a transport failure the API manager hands the handler its request, which holds no error.
        backups.handleFailure(null, backups.createRequest(new JSONObject("{\"owner\":\"hero\",\"replace\":false}")).getApiPayload());
        // A pushed setAppState with no params, delivered by readMessages, gives a second failed
        // backup with a null owner.
        ApiServer.push(new JSONObject("{\"method\":\"setAppState\"}"));
        Galnofen.executeApi("readMessages", null);
        Looping.until(() -> outcomes.heard.size() == 2);
        // Both arrive as plain AppStateException; the first takes owner hero from the request
        // payload, the second has no owner.
        assertEquals(List.of("backupFail hero AppStateException", "backupFail null AppStateException"), outcomes.heard);
    }
}

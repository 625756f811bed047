/*
 * Follows the envars from the bundled JSON at boot, through full and incremental replies from the
 * server, to their storage for the next boot. refresh calls getEnvars and waits until
 * onEnvarsUpdate has fired once more, so callers see the reply applied. Events counts the load and
 * update callbacks.
 */
package galnofen.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class EnvarsTest {
    /**
     * Bundled envars with a cargo of one coin and an empty appevent section.
     */
    private static final String BUNDLED = "{\"galnofen\":{\"cargo\":{\"coins\":1}},\"appevent\":{}}";

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Counts the envars events it hears. */
    public static class Events implements EnvarsLifecycleCallback {
        volatile int loaded;
        volatile int updated;

        public void onEnvarsLoaded() { loaded++; }
        public void onEnvarsUpdate() { updated++; }
    }

    private static Events refresh(Events events) {
        int before = events.updated;
        Galnofen.executeApi("getEnvars", null);
        Looping.until(() -> events.updated > before);
        return events;
    }

    @Test
    public void envarsComeBundledThenFromTheServerWholeOrAsUpdates() throws Exception {
        Sdk.boot(BUNDLED);
        Events events = new Events();
        Galnofen.addCallback(events);
        // The callback is added after boot and still hears onEnvarsLoaded once.
        assertEquals(1, events.loaded);
        JSONObject cargo = Galnofen.getCargo();
        assertEquals(1, cargo.getInt("coins"));
        // Changing the returned cargo does not change what the next getCargo returns.
        cargo.put("coins", 99);
        assertEquals(1, Galnofen.getCargo().getInt("coins"));

        ApiServer.setEnvars(new JSONObject("{\"galnofen\":{\"cargo\":{\"coins\":2}},\"appevent\":{}}"));
        refresh(events);
        assertEquals(2, Galnofen.getCargo().getInt("coins"));

        // A reply whose old fingerprint is not the one the client holds is not applied.
        ApiServer.push(new JSONObject("{\"method\":\"getEnvars\",\"params\":{\"updates\":[{\"ops\":\"setPlugin\",\"path\":\"stale\",\"params\":{}}],"
                + "\"envarsFp\":{\"old\":{\"v\":-5},\"new\":{\"v\":-4}}}}"));
        // A real update to shop is queued after the stale push; only the shop update is applied.
        ApiServer.updateEnvars("shop", new JSONObject("{\"open\":true}"));
        refresh(events);
        JSONObject envars = Galnofen.getEnvars();
        assertTrue(envars.getJSONObject("shop").getBoolean("open"));
        assertFalse(envars.has("stale"));
        // Two requests, one for each refresh; the second carries the client's fingerprint in its
        // header.
        assertEquals(2, ApiServer.requests("getEnvars").size());
        assertTrue(ApiServer.requests("getEnvars").get(1).getJSONObject("header").has("envarsFp"));
    }

    @Test
    public void theUpdatedEnvarsAreStoredAndUsedAtTheNextBoot() throws Exception {
        Sdk.boot(BUNDLED);
        Events events = new Events();
        Galnofen.addCallback(events);
        ApiServer.setEnvars(new JSONObject(BUNDLED));
        refresh(events);
        ApiServer.updateEnvars("shop", new JSONObject("{\"open\":true}"));
        refresh(events);

        // Reboots with empty bundled envars: shop comes from the stored update and the coin count
        // from the stored server envars.
        Sdk.purge();
        Sdk.boot("{}");
        assertTrue(Galnofen.getEnvars().getJSONObject("shop").getBoolean("open"));
        assertEquals(1, Galnofen.getCargo().getInt("coins"));
    }
}

/*
 * Checks plugin discovery and loading as the envars direct it. A boot lists the discovered plugins
 * in the init request and loads the appevent plugin and its module. A plugin disabled in the
 * envars loads only after refreshed envars enable it. Updates counts onPluginManagerUpdated, so a
 * test can wait for the reload.
 */
package galnofen.android.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.extensions.AppEventModule;
import galnofen.android.plugins.AppeventPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import testutil.Looping;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    @After
    public void tearDown() {
        Sdk.purge();
    }

    /** Counts the plugin manager's (re)loads. */
    public static class Updates implements PluginMangerLifeCycleCallback {
        volatile int heard;

        public void onPluginManagerUpdated() { heard++; }
    }

    @Test
    public void discoveredPluginsAndModulesLoadAsTheEnvarsSay() throws Exception {
        Sdk.boot("{\"galnofen\":{}}");
        PluginManager plugins = Galnofen.getInstance().getPluginManager();
        // The init request's params carry a plugins array with an entry for each discovered plugin
        // class.
        JSONArray announced = ApiServer.requests("init").get(0).getJSONObject("params").getJSONArray("plugins");
        assertTrue(announced.toString().contains("\"pluginName\":\"AppeventPlugin\""));
        assertTrue(plugins.getPlugin("appevent") instanceof AppeventPlugin);
        // The same instance is found both by name and by its SystemPlugin interface.
        assertTrue(plugins.<SystemPlugin>getPlugins(SystemPlugin.class).contains(plugins.getPlugin("appevent")));
        assertNotNull(Galnofen.getInstance().getModule(AppEventModule.class));
        // The module's static accessor and the instance lookup return the same object.
        assertSame(AppEventModule.getModule(), Galnofen.getInstance().getModule(AppEventModule.class));
        assertNull(plugins.getPlugin("nosuchplugin"));
        // formatString fills the placeholders from the same JSON; a $ and a backslash in a value
        // are inserted literally.
        assertEquals("Costs $5 in C:\\games", ((BasePlugin) plugins.getPlugin("appevent")).formatString("msg",
                new JSONObject("{\"msg\":\"Costs {price} in {dir}\",\"price\":\"$5\",\"dir\":\"C:\\\\games\"}")));
    }

    @Test
    public void aDisabledPluginStaysUnloadedUntilTheEnvarsEnableIt() throws Exception {
        Sdk.boot("{\"appevent\":{\"enabled\":false}}");
        PluginManager plugins = Galnofen.getInstance().getPluginManager();
        // Disabled in the boot envars, appevent is neither loaded nor registered for envars
        // events.
        assertNull(plugins.getPlugin("appevent"));
        assertFalse(plugins.<EnvarsLifecycleCallback>getPlugins(EnvarsLifecycleCallback.class).stream().anyMatch(p -> p instanceof AppeventPlugin));

        Updates updates = new Updates();
        Galnofen.addCallback(updates);
        // The new envars enable it; getEnvars fetches them and the manager reloads, which the
        // update count signals.
        ApiServer.setEnvars(new JSONObject("{\"appevent\":{\"enabled\":true}}"));
        Galnofen.executeApi("getEnvars", null);
        Looping.until(() -> updates.heard > 0);
        assertTrue(plugins.getPlugin("appevent") instanceof AppeventPlugin);
    }
}

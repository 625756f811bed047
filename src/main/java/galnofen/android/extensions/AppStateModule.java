package galnofen.android.extensions;

import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.appstate.AppStateException;
import galnofen.android.appstate.AppStateTimeoutException;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.plugins.AppstatePlugin;
import galnofen.android.util.Logger;

/**
 * Wraps the appstate plugin. Every method looks the plugin up by key on each call, so boot must
 * have run first.
 */
public class AppStateModule implements Module {

    private static final Logger log = new Logger(AppStateModule.class);
    private static final String KEY_APPSTATE = "appstate";
    private Galnofen galnofen;

    /**
     * Static method for ease on getting the module
     *
     * @return AppStateModule of the app
     * @throws ModuleNotFoundException
     */
    public static AppStateModule getModule() throws ModuleNotFoundException {
        // Only a ClassCastException becomes ModuleNotFoundException. Other failures propagate
        // unchanged.
        try {
            return Galnofen.getInstance().getModule(AppStateModule.class);
        } catch (ClassCastException e) {
            throw new ModuleNotFoundException(e);
        }
    }

    /**
     * backup the current state of device to local storage.</br> Make sure to run this on worker thread
     * as this is a sync operation.
     *
     * @param backupName the identifier of this backup
     * @throws GalnofenException if execution fail
     */
    public void backup(String backupName) throws GalnofenException {
        // Plugin errors are rewrapped as AppStateException.
        try {
            AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
            appstate.backupChanges(backupName);
        } catch (GalnofenException e) {
            throw new AppStateException(e);
        }
    }

    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
    }

    /**
     * check if a app state is set
     *
     * @param namespace the namespace of app app-state
     * @param name      the name of app state
     * @return true if a state exists under namespace with specified name
     * @throws GalnofenException if execution failed
     */
    public boolean containsName(String namespace, String name) throws GalnofenException {
        // Timeouts from the plugin surface as AppStateTimeoutException. Other GalnofenExceptions
        // pass through unchanged.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
        try {
            return appstate.containsName(namespace, name);
        } catch (TimeoutException e) {
            throw new AppStateTimeoutException(e);
        }
    }

    /**
     * Gets the value of app state in specified namespace with the specified name
     *
     * @param namespace the namespace of app app-state
     * @param name      the name of app state
     * @return the value of the app state
     * @throws GalnofenException if execution failed
     */
    public String get(String namespace, String name) throws GalnofenException {
        // Timeouts are wrapped as AppStateTimeoutException, as in containsName.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
        try {
            return appstate.getState(namespace, name);
        } catch (TimeoutException e) {
            throw new AppStateTimeoutException(e);
        }
    }

    /**
     * Return an iterator for the list of app states in specified namespace.
     *
     * @param namespace the namespace of app app-states
     * @return an iterator of app state names
     * @throws GalnofenException if execution failed
     */
    public Iterator<String> getNames(String namespace) throws GalnofenException {
        // The plugin's getNames declares no TimeoutException, so no timeout wrapping happens here.
        // Plugin errors pass through as thrown.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);

        return appstate.getNames(namespace);

    }

    /**
     * restore the state of device from previous backups
     *
     * @param backupName the identifier of this backup
     * @throws GalnofenException if execution fail
     */
    public void restore(String backupName) throws GalnofenException {

        // Plugin errors are rewrapped as AppStateException, as in backup.
        try {
            AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
            appstate.restore(backupName);
        } catch (GalnofenException e) {
            throw new AppStateException(e);
        }
    }

    /**
     * save the current state of device to local storage.</br> Make sure to run this on worker thread
     * as this is a sync operation.
     *
     * @param backupName the identifier of this backup
     * @throws GalnofenException if execution fail
     */
    public void save(String backupName) throws GalnofenException {
        // Unlike backup, plugin errors reach the caller without being rewrapped.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
        appstate.saveChanges(backupName);

    }

    /**
     * set the app state in specified namespace
     *
     * @param namespace the namespace of app app-state
     * @param name      the name of app state
     * @param value     the value of app state
     * @throws GalnofenException if execution failed
     */
    public void set(String namespace, String name, String value) throws GalnofenException {
        // Timeouts are wrapped as AppStateTimeoutException, as in containsName.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
        try {
            appstate.setState(namespace, name, value);
        } catch (TimeoutException e) {
            throw new AppStateTimeoutException(e);
        }
    }

    /**
     * Reset the app state in specified namespace and name</br> an
     * <code>AppStateTimeoutException</code> would be thrown if timed out
     *
     * @param namespace the namespace of app app-state
     * @param name      the name of app state
     * @throws GalnofenException if execution failed
     */
    public void unset(String namespace, String name) throws GalnofenException {
        // Timeouts are wrapped as AppStateTimeoutException, as in containsName.
        AppstatePlugin appstate = (AppstatePlugin) galnofen.getPluginManager().getPlugin(KEY_APPSTATE);
        try {
            appstate.removeState(namespace, name);
        } catch (TimeoutException e) {
            throw new AppStateTimeoutException(e);
        }
    }

}

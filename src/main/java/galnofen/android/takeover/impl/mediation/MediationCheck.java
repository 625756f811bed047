/*
 * Probes whether a Selector yields a usable takeover plugin without loading anything: canMediate
 * walks the selector's entries until one resolves to an enabled TakeoverPlugin. Entries whose
 * plugin is disabled, or whose lookup throws ClassCastException, are skipped, and running out of
 * entries clears the flag.
 */
package galnofen.android.takeover.impl.mediation;

import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

public class MediationCheck extends Mediation<TakeoverPlugin> {

    /**
     * callPlugin sets this when it finds an enabled plugin, and failedParentListener clears it
     * when next returns null. canMediate reads it right after execute.
     */
    boolean canMediate;

    public MediationCheck(PluginManager pluginManager, Selector selector) {
        super(pluginManager, selector);
    }
    
    @Override
    protected void callPlugin(TakeoverPlugin plugin, String pluginFeature) {
        if (plugin != null) {
            if (plugin.isEnabled()) {
                canMediate = true;
            } else {
                retryNext();
            }
        }
    }

    public boolean canMediate() {
        execute();
        return canMediate;
    }

    @Override
    public void execute() {
        String pluginFeature = selector.next();
        if (pluginFeature == null) {
            failedParentListener();
        } else {
            try {
                callPlugin(pluginFeature);
            } catch (ClassCastException e) {
                retryNext();
            }
        }
    }

    @Override
    protected void failedParentListener() {
        canMediate = false;
    }

    /**
     * Recurses straight into execute, so each skipped entry adds a frame to the call stack.
     */
    @Override
    protected void retryNext() {
        execute();
    }

}

/*
 * Tries plugins one at a time until one can be called. The execute method posts a task to the
 * plugin context's callback handler. That task asks the selector for the next feature, looks up
 * the plugin by name and hands it to the subclass's callPlugin. Any failure moves on to the next
 * feature by posting again. When the selector runs out, failedParentListener is called instead.
 */
package galnofen.android.core.mediation;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.util.Logger;

public abstract class Mediation<T extends Plugin> {

    private static final Logger log = new Logger(Mediation.class);

    protected Selector selector;

    protected PluginManager pluginManager;

    protected Mediation(PluginManager pluginManager, Selector selector) {
        this.selector = selector;
        this.pluginManager = pluginManager;
    }

    protected void callPlugin(String feature) throws ClassCastException {
        Plugin plugin = null;
        try {
            String[] splitPlugin = parseFeature(feature);
            plugin = pluginManager.getPlugin(splitPlugin[0]);
            // A null plugin also throws here. Every throw in this block is caught below and leads
            // to a retry.
            if (!plugin.isEnabled()) {
                throw new GalnofenException("Plugin is disabled");
            }
            if (splitPlugin.length > 1) {
                // T is erased, so this cast never fails here. A plugin of the wrong type fails
                // when the subclass override is entered, and that exception is caught below.
                callPlugin((T) plugin, splitPlugin[1]);
            } else {
                callPlugin((T) plugin, "");
            }
        } catch (Throwable exception) {
            retryNext();
        }

    }

    protected abstract void callPlugin(T plugin, String feature);

    public void execute() {

        pluginManager.getPluginContext().getCallbackHandler().post(new Runnable() {

            @Override
            public void run() {
                String feature = selector.next();
                log.d("Mediating - " + feature);
                if (feature == null) {
                    failedParentListener();
                } else {
                    try {
                        callPlugin(feature);
                    } catch (Throwable e) {
                        // if failed to call the plugin
                        retryNext();
                    }
                }
            }
        });
    }

    protected abstract void failedParentListener();

    protected String[] parseFeature(String feature) {
        // For example, "ads : banner" gives the name "ads" and the argument "banner". Extra colons
        // produce more parts, but only the first two are used.
        String[] splitPlugin = feature.split(":");
        for (int i = 0; i < splitPlugin.length; i++) {
            splitPlugin[i] = splitPlugin[i].trim();
        }
        return splitPlugin;
    }

    protected void retryNext() {
        execute();
    }

    protected void runOnHandler(Runnable runnable) {

        try {
            pluginManager.getPluginContext().getCallbackHandler().post(runnable);
        } catch (Exception e) {
            log.w(e);
        }
    }

}

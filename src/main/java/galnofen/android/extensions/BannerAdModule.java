/*
 * Loads banner ads for the app in two ways. One path picks a plugin by type and loads on the
 * caller's thread, reporting any failure through BannerAdCallback.onBannerAdFail. The other runs
 * an AdMediation on the services' thread pool, driven by a JSON config wrapped in a
 * LegacySelector. boot must run first, because both paths read the stored Galnofen instance, and
 * boot also registers a LoadBannerAdMethodHandler bound to this module.
 */
package galnofen.android.extensions;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.impl.mediation.AdMediation;
import galnofen.android.bannerad.impl.method.LoadBannerAdMethodHandler;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.mediation.LegacySelector;
import galnofen.android.core.module.Module;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class BannerAdModule implements Module {

    private static final Logger log = new Logger(BannerAdModule.class);

    private Galnofen galnofen;

    /**
     * Static method for ease on getting the module
     *
     * @return {@link galnofen.android.extensions.BannerAdModule} of the app
     * @throws ModuleNotFoundException
     */
    public static BannerAdModule getModule() throws ModuleNotFoundException,
            ClassCastException {
        // Only a ClassCastException from the lookup is rewrapped as ModuleNotFoundException. Other
        // exceptions pass through unchanged.
        try {
            return Galnofen.getInstance().getModule(BannerAdModule.class);
        } catch (ClassCastException e) {
            throw new ModuleNotFoundException(e);
        }
    }

    /**
     * A new selector is built on every mediation call, and the GalnofenException it may throw is
     * caught inside the worker runnable.
     */
    private LegacySelector getSelector(JSONObject configs)
            throws GalnofenException {
        return new LegacySelector(configs);
    }

    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        galnofen.getGalnofenServices()
                .getMethodHandlerRegistry()
                .registerMethodHandler(new LoadBannerAdMethodHandler(this, galnofen.getGalnofenServices()));

    }

    /**
     * load a banner ad with the plugin of the specified type
     *
     * @param type        the type of the event/ad
     * @param specifics   the parameter for the event/ad, can be null
     * @param activity    the activity to present the ad
     */

    public void loadBannerAd(String type, JSONObject specifics,
                             Activity activity) {
        // The checks run in order: plugin present, plugin enabled, plugin available for the event,
        // the init callback, then a banner size. The first check that fails throws into the catch
        // below, so plugin.loadAd is reached only when all of them pass.
        try {

            // A plugin registered under this type that is not an AdPlugin throws
            // ClassCastException here. The generic catch below handles it like any other failure.
            AdPlugin plugin = (AdPlugin) galnofen.getPluginManager().getPlugin(
                    type);

            if (plugin == null) {
                throw new GalnofenException("plugin not found");
            }

            if (!plugin.isEnabled()) {
                throw new GalnofenException("plugin not enabled");
            }

            BannerAdEvent event = new BannerAdEvent(galnofen.getGalnofenServices()
                    .getCallbackCenter(), null, activity, specifics,
                    galnofen.getGalnofenServices().getCallbackCenter()
                            .getChannelManager().getDefaultChannel());

            if (!plugin.isAvailable(event)) {
                throw new GalnofenException("plugin not ava.");
            }

            // The banner size is checked only after the init callback has run, so anything that
            // callback sets on the event is visible to the check.
            event.getCallback().onBannerAdInit(event);

            if (event.getBannerSize() == null) {
                throw new GalnofenException("No banner size");
            }

            plugin.loadAd(event);
        } catch (Exception e) {
            // A new BannerAdEvent is built for the failure, because the failure may happen before
            // the first event exists. The callback is resolved on the default and system channels,
            // and the cause is wrapped in a GalnofenException.
            log.d(e);
            BannerAdCallback callback = galnofen
                    .getGalnofenServices()
                    .getCallbackCenter()
                    .getCallback(
                            BannerAdCallback.class,
                            galnofen.getGalnofenServices().getCallbackCenter()
                                    .getChannelManager().getDefaultChannel(),
                            galnofen.getGalnofenServices().getCallbackCenter()
                                    .getChannelManager().getSystemChannel());
            callback.onBannerAdFail(
                    new BannerAdEvent(galnofen.getGalnofenServices()
                            .getCallbackCenter(), null, activity, specifics,
                            galnofen.getGalnofenServices().getCallbackCenter()
                                    .getChannelManager().getDefaultChannel()),
                    new GalnofenException(e));
        }
    }

    /**
     * load a banner ad through mediation on a worker thread
     *
     * @param type        the event name
     * @param specifics   the cargo for the event/ad, can be null
     * @param json        the mediation configs, nothing is loaded if null
     * @param activity    the activity to present the ad
     */
    public void loadBannerAd(final String type, final JSONObject specifics,
                             final JSONObject json, final Activity activity) {

        // Returns at once and does its work on the pool. A null json does nothing and fires no
        // callback. Inside the runnable only GalnofenException is caught and logged.
        galnofen.getGalnofenServices().getThreadPoolExecutor()
                .execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            LegacySelector selector;
                            if (json != null) {
                                selector = getSelector(json);

                                // The mediation receives the callback center, the plugin manager,
                                // the selector, the event type, the activity and the specifics,
                                // and execute() runs on the worker thread.
                                AdMediation mediation = new AdMediation(galnofen.getGalnofenServices()
                                        .getCallbackCenter(), galnofen
                                        .getPluginManager(), selector, type,
                                        activity, specifics);
                                mediation.execute();
                            }

                        } catch (GalnofenException e) {
                            log.d(e);
                        }
                    }

                });
    }
}

/*
 * Runs one banner ad request through ad plugins and relays the result to outside listeners. The
 * constructor opens a private channel named by a fresh secure UUID, plus an external channel named
 * by the event when that name is not blank. It announces init outward and then registers itself on
 * the private channel. callPlugin tries one plugin and calls retryNext on any problem, and so do
 * failures that plugins report back. Loads and dismissals are passed outward through runOnHandler,
 * and failedParentListener reports the final failure.
 */
package galnofen.android.bannerad.impl.mediation;

import android.app.Activity;

import galnofen.android.GalnofenException;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.impl.plugin.interfaces.AdPlugin;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.mediation.Mediation;
import galnofen.android.core.mediation.Selector;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.util.Logger;
import galnofen.android.util.UUIDGenerator;

import org.json.JSONObject;

public class AdMediation extends Mediation<AdPlugin> implements BannerAdCallback {
    private static final Logger log = new Logger(AdMediation.class);
    private final String event;
    protected Activity activity;
    private BannerAdEvent bannerAdEvent;
    private CallbackCenter callbackCenter;
    /**
     * Null when the event name is null or blank, while intChannel always exists and is unique to
     * this instance.
     */
    private Channel extChannel;
    private Channel intChannel;

    public AdMediation(CallbackCenter callbackCenter, PluginManager pluginManager, Selector selector, String event, Activity activity, JSONObject cargo) {
        super(pluginManager, selector);
        this.activity = activity;
        this.event = event;
        this.callbackCenter = callbackCenter;

        this.intChannel = callbackCenter.getChannel(UUIDGenerator.generateSecureUUID());
        if (event != null && event.trim().length() > 0) {
            extChannel = callbackCenter.getChannel(event);
        }
        // One BannerAdEvent is shared by every plugin attempt; callPlugin only overwrites its
        // feature, and the event is given intChannel.
        this.bannerAdEvent = new BannerAdEvent(this.callbackCenter, this.event, this.activity, cargo, this.intChannel);

        getCallback(extChannel).onBannerAdInit(bannerAdEvent);

        // Registration comes after the init broadcast, which goes to the external, default and
        // system channels, not to intChannel.
        callbackCenter.addCallback(this, intChannel);
    }

    private BannerAdCallback getCallback(Channel... channels) {
        // Puts the given channels first, then the default and system channels. For example, one
        // channel in gives a three-entry array, and CallbackCenter returns a BannerAdCallback over
        // all of them.
        Channel[] allchannel = new Channel[channels.length + 2];
        int i = 0;
        for (; i < channels.length; i++) {
            allchannel[i] = channels[i];
        }
        allchannel[i++] = callbackCenter.getChannelManager().getDefaultChannel();
        allchannel[i++] = callbackCenter.getChannelManager().getSystemChannel();
        return callbackCenter.getCallback(BannerAdCallback.class, allchannel);
    }

    @Override
    protected void callPlugin(AdPlugin plugin, String feature) {
        try {
            bannerAdEvent.setFeature(feature);
            // A missing banner size, an unavailable plugin and anything loadAd throws all land in
            // the same catch, which logs and calls retryNext.
            if (bannerAdEvent.getBannerSize() == null) throw new GalnofenException("No banner size");
            if (plugin.isAvailable(bannerAdEvent)) {
                plugin.loadAd(bannerAdEvent);
            } else {
                throw new GalnofenException("plugin not ava.");
            }
        } catch (Throwable e) {
            log.d(e);
            retryNext();
        }
    }

    @Override
    protected void failedParentListener() {
        runOnHandler(new Runnable() {

            @Override
            public void run() {
                getCallback(extChannel).onBannerAdFail(bannerAdEvent, new GalnofenException("Error loading ads"));

            }
        });
    }

    @Override
    public void onBannerAdDismiss(final BannerAdEvent bannerAdEvent) {
        runOnHandler(new Runnable() {

            @Override
            public void run() {
                getCallback(extChannel).onBannerAdDismiss(bannerAdEvent);

            }
        });
    }

    @Override
    public void onBannerAdFail(BannerAdEvent bannerAdEvent, GalnofenException exception) {
        // A plugin failure is not passed outward, so outside listeners hear of failure only
        // through failedParentListener.
        log.d(exception.getMessage());
        retryNext();
    }

    @Override
    public void onBannerAdInit(BannerAdEvent bannerAdEvent) {

    }

    @Override
    public void onBannerAdLoad(final BannerAdEvent bannerAdEvent, final BannerAdResponse bannerAdResponse) {
        runOnHandler(new Runnable() {

            @Override
            public void run() {
                getCallback(extChannel).onBannerAdLoad(bannerAdEvent, bannerAdResponse);
            }
        });
    }

}

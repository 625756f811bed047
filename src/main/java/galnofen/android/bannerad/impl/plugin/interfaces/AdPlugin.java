/*
 * Ad source contract: isAvailable tests whether a BannerAdEvent can be served; loadAd loads it.
 */
package galnofen.android.bannerad.impl.plugin.interfaces;

import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.core.plugin.interfaces.Plugin;

public interface AdPlugin extends Plugin {
    boolean isAvailable(BannerAdEvent bannerAdEvent);

    void loadAd(BannerAdEvent bannerAdEvent);
}

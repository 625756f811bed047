/*
 * Reports the stages of a banner ad: init, load with the response holding the ad view, failure
 * with its exception, and dismiss.
 */
package galnofen.android.bannerad;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;

public interface BannerAdCallback extends GalnofenCallback {

	public void onBannerAdFail(BannerAdEvent event, GalnofenException exception);

	public void onBannerAdInit(BannerAdEvent event);

	public void onBannerAdLoad(BannerAdEvent event, BannerAdResponse response);
	
	public void onBannerAdDismiss(BannerAdEvent event);
}

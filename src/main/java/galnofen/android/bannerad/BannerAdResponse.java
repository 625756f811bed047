/*
 * Holds the View of a loaded banner ad for onBannerAdLoad; the View is null until set.
 */
package galnofen.android.bannerad;

import android.view.View;

public class BannerAdResponse {
	
	private View bannerAdView;

	public BannerAdResponse() {
	}

	public View getBannerAdView() {
		return bannerAdView;
	}

	public void setBannerAdView(View bannerAdView) {
		this.bannerAdView = bannerAdView;
	}
}

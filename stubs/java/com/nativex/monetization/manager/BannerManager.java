// Stand-in for the ad SDK's featured offer banner (com.nativex.monetization.manager.BannerManager):
// an image view in the given container that shows the fetched offer's image.
package com.nativex.monetization.manager;

import android.view.ViewGroup;

import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.custom.views.CustomImageView;

public class BannerManager {
	private static CustomImageView banner;

	/** Adds the banner to the container at the index (a negative index appends). */
	public static void createBanner(ViewGroup container, ViewGroup.LayoutParams layoutParams, int index) {
		release();
		banner = new CustomImageView(container.getContext());
		if (layoutParams != null) {
			banner.setLayoutParams(layoutParams);
		}
		container.addView(banner, index);
	}

	/** Called by ServerRequestManager with the fetched offer. */
	public static void showOffer(GetFeaturedOfferResponseData offer) {
		if (banner != null) {
			banner.setImageFromInternet(offer.getImageUrl());
		}
	}

	public static void setBannerLayoutParams(ViewGroup.LayoutParams layoutParams) {
		if (banner != null) {
			banner.setLayoutParams(layoutParams);
		}
	}

	public static void setBannerVisibility(int visibility) {
		if (banner != null) {
			banner.setVisibility(visibility);
		}
	}

	public static void release() {
		if (banner != null && banner.getParent() instanceof ViewGroup) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		banner = null;
	}
}

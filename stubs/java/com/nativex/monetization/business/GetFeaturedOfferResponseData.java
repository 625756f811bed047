// Stand-in for the ad SDK's featured offer (com.nativex.monetization.business.
// GetFeaturedOfferResponseData): what the featured offer dialog and banner show.
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

public class GetFeaturedOfferResponseData {
	@SerializedName("Title")
	private String title;

	@SerializedName("Text")
	private String text;

	@SerializedName("ImageUrl")
	private String imageUrl;

	@SerializedName("ClickUrl")
	private String clickUrl;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getClickUrl() {
		return clickUrl;
	}
}

// Stand-in for the ad SDK's image view interface (com.nativex.monetization.interfaces.
// ICustomImageView), implemented by the in-tree CustomImageView.
package com.nativex.monetization.interfaces;

public interface ICustomImageView {
	void release();

	void setImageFromInternet(String url);
}

// Stand-in for the ad SDK's banner callback (com.nativex.monetization.listeners.BannerCreated):
// handed the banner view, or null when none could be made.
package com.nativex.monetization.listeners;

import android.view.View;

public interface BannerCreated {
	void bannerCreated(View view);
}

// Stand-in for the ad SDK's theme (com.nativex.monetization.theme.Theme): an app's theme overrides
// what it sets; the default sets nothing.
package com.nativex.monetization.theme;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

public class Theme {

	public Drawable getDrawable(ThemeElementTypes element) {
		return null;
	}

	public int getColor(ThemeElementTypes element) {
		return Color.TRANSPARENT;
	}

	public Animation getAnimation(ThemeElementTypes element) {
		return null;
	}
}

// Stand-in for the ad SDK's theme holder (com.nativex.monetization.theme.ThemeManager): the theme
// set last, or the default Theme.
package com.nativex.monetization.theme;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

public class ThemeManager {
	private static Theme theme = new Theme();

	public static void setTheme(Theme theme) {
		ThemeManager.theme = theme == null ? new Theme() : theme;
	}

	public static void release() {
		theme = new Theme();
	}

	public static Drawable getDrawable(ThemeElementTypes element) {
		return theme.getDrawable(element);
	}

	public static int getColor(ThemeElementTypes element) {
		return theme.getColor(element);
	}

	public static Animation getAnimation(ThemeElementTypes element) {
		return theme.getAnimation(element);
	}
}

// Stand-in for the ad SDK's themed elements (com.nativex.monetization.theme.ThemeElementTypes).
package com.nativex.monetization.theme;

public enum ThemeElementTypes {
	PROGRESS_BAR_IMAGE,
	PROGRESS_BAR_ANIMATION
}

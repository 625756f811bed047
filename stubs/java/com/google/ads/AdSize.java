// Stand-in for the legacy AdMob SDK's banner sizes (com.google.ads.AdSize).
package com.google.ads;

/**
 * Only two of the SDK's sizes are defined.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

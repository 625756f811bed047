/*
 * Shared integer codes for screen orientation and featured-offer display type, an intent extra
 * key, and size values for 7- and 10-inch screens.
 */
package com.nativex.monetization;

public class Constants {

	public static final int PORTRAIT_MODE = 1;
	public static final int LANDSCAPE_MODE = 2;
	public static final int BOTH = 0;

	public static final int FEATURED_OFFER_TYPE_DIALOG = 0;
	public static final int FEATURED_OFFER_TYPE_INTERSTITIAL = 1;
	public static final int FEATURED_OFFER_TYPE_BANNER = 2;
	public static final int FEATURED_OFFER_TYPE_HIDE = 3;

	public static final String INTENT_EXTRA_WEB_OFFERWALL_URL = "WebOfferwallUrl";

    /**
     * In each size pair the height is larger than the width: 640 by 480 for 7 inch, and 800 by 600
     * for 10 inch.
     */
    public static final int HEIGHT_7_INCH = 640;
    public static final int WIDTH_7_INCH = 480;

    public static final int HEIGHT_10_INCH = 800;
    public static final int WIDTH_10_INCH = 600;
}

// Stand-in for the Flurry ads SDK's ad types (com.flurry.android.FlurryAdType).
package com.flurry.android;

public enum FlurryAdType {
    WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}

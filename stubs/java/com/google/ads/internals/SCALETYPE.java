// Stand-in for the banner-ad SDK's scale types (com.google.ads.internals.SCALETYPE): ALLSCALE scales
// width and height each by its own factor.
package com.google.ads.internals;

public enum SCALETYPE {
    SCALETYPE_ALLSCALE
}

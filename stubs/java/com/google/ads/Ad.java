// Stand-in for the legacy AdMob SDK's ad type (com.google.ads.Ad), the one its listener's calls name.
package com.google.ads;

public interface Ad {
}

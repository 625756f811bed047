// Stand-in for the banner-ad SDK's point (com.google.ads.internals.MiddlePoint): a rectangle's centre
// in design coordinates.
package com.google.ads.internals;

public class MiddlePoint {
    final int x;
    final int y;

    public MiddlePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

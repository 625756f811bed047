// Stand-in for the banner-ad SDK's design rectangle (com.google.ads.internals.DesignRect): a size
// around a centre, in design coordinates.
package com.google.ads.internals;

public class DesignRect {
    final int width;
    final int height;
    final MiddlePoint middle;

    public DesignRect(int width, int height, MiddlePoint middle) {
        this.width = width;
        this.height = height;
        this.middle = middle;
    }
}

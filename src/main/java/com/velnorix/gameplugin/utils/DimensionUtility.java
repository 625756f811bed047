/*
 * Converts dp to pixels with the display density, rounding half up for positive input: 3 dp at
 * density 1.5 gives (int)(4.5 + 0.5) = 5.
 */
package com.velnorix.gameplugin.utils;

import android.content.Context;

public class DimensionUtility {

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

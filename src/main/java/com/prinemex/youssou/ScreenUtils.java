package com.prinemex.youssou;

import android.content.Context;

/**
 * Screen facts that ColumnGridLayoutManager fits its columns to.
 */
public class ScreenUtils {
    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        // This is in pixels, not dp, and it follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether the grid fits its columns to its width (the bool resource adaptive_grid). */
    public static boolean isAdaptiveGrid(Context context) {
        // As a resource, it can differ by configuration qualifier such as screen size.
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }
}

package com.prinemex.youssou;

import android.content.Context;

/** SKELETON: to be written. */
public class ScreenUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isAdaptiveGrid(Context context) {
        return true;
    }
}

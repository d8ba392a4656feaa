package com.prinemex.youssou;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context on when the app starts, for the helpers that take no Context
 * (NetworkUtils, AudioCacheMap.getDirectory).
 */
public class PlayerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the application context, not an activity, so the static field keeps no screen
        // alive.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

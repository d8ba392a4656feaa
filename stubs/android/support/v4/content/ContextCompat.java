/*
 * Stand-in for the Android Support Library's ContextCompat: only startForegroundService, which the
 * app calls. From API 26 it starts the service in the foreground, below that as a plain service.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
    /**
     * The library method returns void; this one returns the ComponentName.
     */
    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}

/*
 * Tells whether the device has an active network that is connected, through the context
 * PlayerApplication kept when the app started, so callers pass no Context.
 */
package com.prinemex.youssou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Whether the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)PlayerApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && networkInfo.isConnected();
    }
}

package com.prinemex.youssou;

/** SKELETON: to be written. */
public class NetworkUtils {
    public static boolean isAvailable() {
        return false;
    }
}

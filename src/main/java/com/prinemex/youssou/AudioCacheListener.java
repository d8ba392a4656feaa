package com.prinemex.youssou;

/**
 * Hears every change of a cached item's status.
 */
public interface AudioCacheListener {
    /**
     * Called outside the map's lock, on whichever thread changed the status: the main thread or a
     * cache service's worker.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}

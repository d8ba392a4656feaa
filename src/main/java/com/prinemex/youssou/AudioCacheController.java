package com.prinemex.youssou;

/**
 * The calls that a bound player screen makes on the audio cache.
 */
public interface AudioCacheController {
    void setCurrentFile(String filename);

    void setListener(AudioCacheListener listener);

    boolean download(String key);

    void cancelDownload(String key);

    boolean removeCachedFile(String key);

    CacheItem getCacheItem(String key);
}

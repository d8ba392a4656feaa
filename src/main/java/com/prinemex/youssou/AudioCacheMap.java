package com.prinemex.youssou;

/** SKELETON: to be written. */
public class AudioCacheMap {
    public interface OnDeleteListener {
        void onDelete(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheListener statusListener;
    public volatile OnDeleteListener deleteListener;

    public AudioCacheMap(int maxSize, OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void merge(AudioCacheMap other) { }
    public void setSize(String key, int size) { }
    public void setSizeAndStatus(String key, int size, CacheItem.Status status) { }
    public void setStatus(String key, CacheItem.Status status) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public boolean isDownloaded(String key) { return false; }
    public CacheItem.Status getStatus(String key) { return CacheItem.Status.READY; }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public boolean contains(String key) { return false; }
    public String getFilePath(String key) { return ""; }
    public void setFilePath(String key, String filePath) { }
    public String createFilePath(String key) { return ""; }
    public String getTempPath(String key) { return ""; }
    public String getDirectory() { return ""; }
}

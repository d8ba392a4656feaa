package com.prinemex.youssou;

/** SKELETON: to be written. */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

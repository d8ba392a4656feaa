package com.prinemex.youssou;

/**
 * One entry of the audio cache: where the track's file is, its size, its download status and
 * whether its file is complete on disk.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public int size;
    public Status status = Status.READY;
    /**
     * A long press checks this before status, so a downloaded file is deleted whatever its status
     * says.
     */
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

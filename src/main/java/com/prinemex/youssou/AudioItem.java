package com.prinemex.youssou;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * The URL in location is the key under which AudioCacheMap keeps this track.
     */
    public int id;
    public String title;
    public String description;
    /** URL of the track's file. */
    public String location;
    public String type;
}

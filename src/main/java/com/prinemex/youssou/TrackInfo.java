package com.prinemex.youssou;

/**
 * A track's tags.
 */
public class TrackInfo {
    /**
     * Fields start null and stay null for any tag that is not set.
     */
    public String artist;
    public String album;
    public String genre;
}

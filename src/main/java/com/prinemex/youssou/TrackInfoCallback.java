package com.prinemex.youssou;

/**
 * Receives a track's tags, or null when there are none.
 */
public interface TrackInfoCallback {
    /**
     * trackInfo may be null, so check it before reading any tag.
     */
    void onResult(TrackInfo trackInfo);
}

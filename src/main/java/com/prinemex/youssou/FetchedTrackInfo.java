package com.prinemex.youssou;

/**
 * The tags that a TrackInfoFetcher hands over.
 */
public class FetchedTrackInfo extends TrackInfo {
}

package com.prinemex.youssou;

/** SKELETON: to be written. */
public class TrackInfoFetcher {
    public interface ResultListener {
        void onTrackInfo(TrackInfo2 trackInfo);

        void onError(String message, int code);
    }
}

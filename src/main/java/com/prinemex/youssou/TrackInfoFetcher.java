package com.prinemex.youssou;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's artist, album and genre off the main thread. Every fetch ends with one
 * onTrackInfo call on the main thread: the tags, or null after onError has said why (-1 the
 * source could not be opened, -2 it holds none of the tags, -3 reading them failed).
 */
public class TrackInfoFetcher {
    public interface ResultListener {
        void onTrackInfo(FetchedTrackInfo trackInfo);

        void onError(String message, int code);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each call gets its own thread, so fetches may finish in any order, but each finishes on the
     * main thread.
     */
    public void fetch(final String location, final ResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(location, listener);
            }
        }, "TrackInfoFetcher").start();
    }

    private void read(String location, ResultListener listener) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                // The headers overload is used; the empty map adds no request headers.
                retriever.setDataSource(location, new HashMap<String, String>());
            } catch (RuntimeException e) {
                // With code -1 the tags are never tried.
                finish(listener, null, "Unable to open " + location + ": " + e, -1);
                return;
            }
            FetchedTrackInfo info = new FetchedTrackInfo();
            try {
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                finish(listener, null, "Unable to read the tags of " + location + ": " + e, -3);
                return;
            }
            // A track with only some of the tags still counts as found; the missing ones stay
            // null.
            if (info.artist == null && info.album == null && info.genre == null) {
                finish(listener, null, "No tags in " + location, -2);
            } else {
                finish(listener, info, null, 0);
            }
        } finally {
            try {
                // This runs on every path, the early returns above included.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    private void finish(final ResultListener listener, final FetchedTrackInfo info, final String message, final int code) {
        // Posting moves both callbacks to the main thread, whichever thread read ran on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // onError comes first, so a listener knows the reason before the null result
                // arrives.
                if (info == null) {
                    listener.onError(message, code);
                }
                listener.onTrackInfo(info);
            }
        });
    }
}

package com.prinemex.youssou;

/**
 * Keeps the playlist that the player plays, as the playlist managers hand it over.
 */
public class AudioService {
    /**
     * Replaced whole by either callback and volatile for reads on other threads; null before the
     * first one.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}

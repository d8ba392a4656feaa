package com.prinemex.youssou;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written. */
public class Playlist {
    public String id;
    public int lastId;
    public String title;
    public String namespace;
    public String trackInfo;
    public long lastModified;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, INTERRUPTED, CANCELLED, FINISHED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void open(Context context, String filename) throws IOException {
        }

        public Playlist read(Context context) throws IOException {
            return null;
        }

        public void save(Context context, String filename) throws IOException {
        }

        public boolean isPending() { return state == LoaderState.PENDING; }
        public boolean isRunning() { return state == LoaderState.RUNNING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean isInterrupted() { return state == LoaderState.INTERRUPTED; }
    }

    public static class PlaylistExpander {
        public String title;
        public String namespace;
        public String trackInfo;
        public long lastModified;

        public PlaylistExpander(String id, int lastId) {
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist getPlaylist() {
            return null;
        }

        public void cancel() {
        }

        public boolean isCancelled() { return false; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
    }
}

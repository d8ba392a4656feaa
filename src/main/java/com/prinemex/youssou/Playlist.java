package com.prinemex.youssou;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its identity, its tracks and the highest track id given so far.
 */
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

    /**
     * Loads a playlist from, or saves one to, a file in the app's internal storage. The file starts
     * with a header (a format mark and the time it was saved), then the playlist's fields and tracks.
     * A cancel (state set to CANCELLED) between steps stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, INTERRUPTED, CANCELLED, FINISHED }

        private static final int FORMAT = 0x504c5331; // "PLS1"

        /**
         * Volatile, so a cancel set on another thread is seen at the loader's next check.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved. */
        public long timestamp;
        private Playlist playlist;
        private DataInputStream input;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header; a file that is not a playlist interrupts the loader.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancel before open opens nothing. input stays null, so read returns null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // A missing file throws FileNotFoundException and leaves the state RUNNING.
            input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A file that does not start with FORMAT is not treated as a playlist.
                if (input.readInt() == FORMAT) {
                    timestamp = input.readLong();
                    return;
                }
            } catch (EOFException e) {
                // Too short for a header.
            }
            // The stream is closed and input is null, so a later read returns null and the state
            // stays INTERRUPTED.
            state = LoaderState.INTERRUPTED;
            close();
        }

        /**
         * Reads the playlist of the opened file, or returns null when the load was cancelled.
         */
        public Playlist read(Context context) throws IOException {
            try {
                if (isCancelled() || input == null) {
                    return null;
                }
                // Fields are read in exactly save's order: id, title, lastId, namespace,
                // trackInfo, lastModified, count, then each track's id, title, description,
                // location, type. Changing one side alone breaks every saved file.
                Playlist read = new Playlist(readString(), readString());
                read.lastId = input.readInt();
                read.namespace = readString();
                read.trackInfo = readString();
                read.lastModified = input.readLong();
                // A count of zero or less gives an empty track list. A cancel between tracks
                // discards the tracks read so far.
                for (int count = input.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem item = new AudioItem();
                    item.id = input.readInt();
                    item.title = readString();
                    item.description = readString();
                    item.location = readString();
                    item.type = readString();
                    read.tracks.add(item);
                }
                state = LoaderState.FINISHED;
                return read;
            } finally {
                // Closes the file on success, cancel and IOException alike, so a second read
                // returns null.
                close();
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file. An exception during writing leaves the state
            // RUNNING and the file incomplete.
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                output.writeInt(FORMAT);
                output.writeLong(timestamp);
                writeString(output, playlist.id);
                writeString(output, playlist.title);
                output.writeInt(playlist.lastId);
                writeString(output, playlist.namespace);
                writeString(output, playlist.trackInfo);
                output.writeLong(playlist.lastModified);
                output.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    output.writeInt(item.id);
                    writeString(output, item.title);
                    writeString(output, item.description);
                    writeString(output, item.location);
                    writeString(output, item.type);
                }
            }
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when the file is not a readable playlist. */
        public boolean isInterrupted() {
            return state == LoaderState.INTERRUPTED;
        }

        private String readString() throws IOException {
            // The flag lets null round-trip: null is one false byte, while "ab" is true, then
            // writeUTF's 2-byte length 2, then 2 bytes. writeUTF throws for strings over 65535
            // encoded bytes.
            return input.readBoolean() ? input.readUTF() : null;
        }

        private static void writeString(DataOutputStream output, String value) throws IOException {
            output.writeBoolean(value != null);
            if (value != null) {
                output.writeUTF(value);
            }
        }

        private void close() throws IOException {
            if (input != null) {
                input.close();
                // Set to null so close can be called twice and read knows there is nothing open.
                input = null;
            }
        }
    }

    /**
     * Builds a playlist from a base playlist's id and fields and new tracks, numbered on from the
     * base's lastId.
     */
    public static class PlaylistExpander {
        public String title;
        public String namespace;
        public long lastModified;
        public String trackInfo;

        private final String id;
        private int lastId;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so cancel() from another thread is seen inside the expand loop.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, int lastId) {
            this.id = id;
            this.lastId = lastId;
        }

        /**
         * Adds one track for each file, with the title, description and track type of the same index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files; a shorter
            // array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    // Tracks added before the cancel stay in the list, and getPlaylist still
                    // returns them.
                    return this;
                }
                AudioItem item = new AudioItem();
                // Ids continue from the base: base lastId 5 and three files give ids 6, 7 and 8,
                // with lastId 8.
                item.id = ++lastId;
                item.location = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                tracks.add(item);
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        public Playlist getPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.lastId = lastId;
            playlist.namespace = namespace;
            playlist.lastModified = lastModified;
            playlist.trackInfo = trackInfo;
            // The playlist gets its own list, but the AudioItem objects are shared with this
            // expander.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}

package com.prinemex.youssou;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache list, keyed by the track's URL. It holds at most maxSize entries and drops the
 * least recently used one first; dropping a downloaded entry deletes its file. The main thread
 * and the cache services' workers both call it, so every access to the entries holds the map's
 * lock; the listeners are called without it, except deleteListener, which eviction calls.
 */
public class AudioCacheMap {
    /**
     * Called only by eviction of a downloaded entry, while the map's lock is held. deleted is
     * File.delete's result.
     */
    public interface OnDeleteListener {
        void onDelete(String key, String filePath, boolean deleted);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile and read once per call, so either listener can be swapped from any thread without
     * the lock.
     */
    public volatile AudioCacheListener statusListener;
    public volatile OnDeleteListener deleteListener;

    private final int mMaxSize;
    private final LinkedHashMap<String, CacheItem> mItems;

    /**
     * A maxSize of 0 or less keeps no entry, because every put is evicted at once. EMPTY is built
     * this way.
     */
    public AudioCacheMap(int maxSize, OnDeleteListener deleteListener) {
        mMaxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: every get or put moves the entry to the end, so the eldest is the least
        // recently used.
        mItems = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 2: the third key brings size() to 3, so the least recently
                // used entry is dropped.
                if (size() <= mMaxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded entry with a non-empty path owns a file.
                if (item.downloaded && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    OnDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.filePath, deleted);
                    }
                }
                // The entry leaves the map even when File.delete fails; the listener then gets
                // deleted false.
                return true;
            }
        };
    }

    /**
     * Adds the other map's entries that this one lacks; entries of both keep this map's values.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and that lock is released before this one is
        // taken. No thread holds both, so two maps merging into each other cannot deadlock.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Added entries become the most recently used. Once the total passes maxSize, a
                // merge can evict this map's own oldest entries.
                if (!mItems.containsKey(entry.getKey())) {
                    mItems.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * This and the other setters create the entry for an unknown key.
     */
    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        // The listener runs after the lock is released, so slow listener work never blocks other
        // threads' map access.
        notifyStatus(key, status);
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        // In access order even this read makes the entry the most recently used.
        CacheItem item = mItems.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = mItems.get(key);
        // An unknown key reads as READY.
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    /**
     * Returns a copy, so that the caller never sees the entry change under it; an empty item for
     * an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = mItems.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return mItems.containsKey(key);
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = mItems.get(key);
        return (item != null) ? item.filePath : "";
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    /**
     * A file in getDirectory() named from a hash of the key, keeping the extension of the URL's
     * last path segment. Example: "http://host/a/song.mp3" gives "<dir>/<uuid of the key>.mp3".
     */
    public String createFilePath(String key) {
        // A name-based UUID (MD5, version 3) of the UTF-8 key, so one URL always gives one file
        // name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) {
            int index = segment.lastIndexOf('.');
            // Only an all-alphanumeric extension is kept. "song." and "a.tar-gz" get none, and so
            // does a segment without a dot.
            if (index >= 0 && segment.substring(index + 1).matches("[A-Za-z0-9]+")) {
                name = name + segment.substring(index);
            }
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Where FileDownloader writes the key's file until the download completes; "" for an unknown
     * key.
     */
    public String getTempPath(String key) {
        String filePath = getFilePath(key);
        return (filePath.length() > 0) ? FileDownloader.getTempPath(filePath) : "";
    }

    public String getDirectory() {
        // Audio files go under the external cache directory. The list file goes to internal
        // storage.
        return new File(PlayerApplication.getContext().getExternalCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Writes the entries, least recently used first, to the file in internal storage. File reads
     * and writes of all maps take one lock, so that a file is never read or written half.
     */
    public void writeFile(Context context, String filename) throws IOException {
        // Copied under the map's lock and written outside it, so file work never blocks map
        // access. Lock order is the class lock, then a map's lock; readFile keeps that order.
        List<Map.Entry<String, CacheItem>> entries = copyEntries();
        synchronized (AudioCacheMap.class) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Format: count, then key, path, size, status name and downloaded flag per entry.
                // readFile must read the same fields in the same order. writeUTF throws
                // UTFDataFormatException, an IOException, for a string over 65535 encoded bytes.
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filePath);
                    out.writeInt(item.size);
                    // Stored by name, so renaming a Status constant makes valueOf fail on files
                    // written before.
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                }
            }
        }
    }

    /**
     * Adds the entries of the file in internal storage, in their order. A missing file throws
     * FileNotFoundException.
     */
    public void readFile(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Entries are added to what the map already holds; a key already present takes the
                // file's values.
                int count = in.readInt();
                // A count of zero or less adds nothing.
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.filePath = in.readUTF();
                    item.size = in.readInt();
                    // valueOf throws IllegalArgumentException for an unknown name, which is not an
                    // IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    // The lock is taken per entry, so other threads can use the map between
                    // entries. Each put can evict as usual.
                    synchronized (this) {
                        mItems.put(key, item);
                    }
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(mItems.size());
        for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
            // Items are copied, so callers keep consistent values after the lock is released.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    /**
     * The key's entry, created if missing. The caller holds the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = mItems.get(key);
        if (item == null) {
            item = new CacheItem();
            // The put may evict the eldest entry. With maxSize 0 it evicts this new item itself,
            // and the caller's change is lost.
            mItems.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Field by field: a new CacheItem field must be added here and in writeFile and readFile.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.filePath = item.filePath;
        copy.size = item.size;
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        return copy;
    }
}

/*
 * Checks AudioCacheMap's size limit, its merge, and its write and read round trip, using maps
 * whose eviction callback appends "key path result" to deleted.
 */
package com.prinemex.youssou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> deleted = new ArrayList<>();

    /**
     * maxSize is the most entries kept: a third entry in a map(2) drops one, and the callback is
     * handed its key, file path and a result.
     */
    private AudioCacheMap map(int maxSize) {
        return new AudioCacheMap(maxSize, (key, filePath, result) -> deleted.add(key + " " + filePath + " " + result));
    }

    @Test
    public void dropsTheLeastRecentlyUsedAndDeletesOnlyDownloadedFiles() throws IOException {
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap map = map(2);
        map.setFilePath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.ERROR);
        // Touching a makes b the least recently used, so adding c drops b; b has no downloaded
        // file, so the callback is not called.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // Now a is the oldest entry: dropping it removes its file and reports its key, its path
        // and true.
        map.setStatus("d", CacheItem.Status.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
    }

    @Test
    public void mergeAddsOnlyMissingEntries() {
        AudioCacheMap map = map(10);
        map.setStatus("a", CacheItem.Status.ERROR);
        AudioCacheMap other = map(10);
        other.setStatus("a", CacheItem.Status.DOWNLOADED);
        other.setFilePath("b", "/b.mp3");
        // a keeps its own ERROR over other's DOWNLOADED; b, missing here, is copied over with its
        // path.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getStatus("a"));
        assertEquals("/b.mp3", map.getFilePath("b"));
    }

    @Test
    public void readsBackWhatItWrote() throws IOException {
        AudioCacheMap map = map(10);
        map.setFilePath("old", "/old.ogg");
        map.setDownloaded("old", true);
        map.setSizeAndStatus("new", 7, CacheItem.Status.CANCELLED);
        map.writeFile(app, "cache");
        AudioCacheMap read = map(2);
        read.readFile(app, "cache");
        // getItem counts as a use, which leaves old as the oldest of the two entries read back.
        CacheItem item = read.getItem("new");
        assertEquals(7, item.size);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        // Only old was marked downloaded; new, set by size and status alone, reads back as not
        // downloaded.
        assertFalse(item.downloaded);
        // "old" is still the least recently used, and still downloaded at its path.
        read.setStatus("third", CacheItem.Status.READY);
        // With three entries in a map of two, old is dropped; the result is false here, where no
        // file exists at /old.ogg, while in the first test it was true after a real file was
        // removed.
        assertEquals(List.of("old /old.ogg false"), deleted);
    }
}

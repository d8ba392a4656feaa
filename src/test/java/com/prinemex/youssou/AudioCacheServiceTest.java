/*
 * Drives a bound AudioCacheService against a local HTTP server and checks downloading, cancelling,
 * deleting, list saving, loading and merging, and eviction past the size limit. setUp serves three
 * paths: /track sends the 20000-byte TRACK in one write, /page sends a small HTML page, and /slow
 * sends 40 chunks of 1000 bytes 50 ms apart. While await and settle wait, AndroidSystem runs the
 * service intents started during a test and the main looper. Results are read from the service's
 * cache items and files, from the broadcasts gathered in received, and from the notification
 * snapshots taken at each PROGRESS.
 */
package com.prinemex.youssou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action, broadcast and extra names.
     */
    private static final String P = "com.prinemex.youssou.";
    /**
     * Filled in setUp with each index cast to a byte, so the values repeat every 256 bytes and a
     * byte-for-byte comparison catches lost or moved data.
     */
    private static final byte[] TRACK = new byte[20000];
    private Application app;
    private AndroidSystem system;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private AudioCacheService service;
    /**
     * Holds every broadcast except PROGRESS, in arrival order; count() scans it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * The download notification as it stood at each PROGRESS broadcast.
     */
    private final List<Notification> progressNotifications = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem();
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 takes any free port; base reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> serve(exchange, "audio/mpeg", TRACK, 1, 0));
        server.createContext("/page", exchange -> serve(exchange, "text/html; charset=utf-8", "<html/>".getBytes(), 1, 0));
        // 40 × 1000 = 40000 bytes over about 40 × 50 ms = 2 s, long enough to cancel a download or
        // switch lists while it runs.
        server.createContext("/slow", exchange -> serve(exchange, "audio/mpeg", new byte[1000], 40, 50));
        // Each exchange gets its own thread, and shutdownNow in tearDown interrupts any pause
        // still running in serve.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The service is bound and never unbound, so AndroidSystem never destroys it when it stops
        // itself.
        service = bind();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match; intents with no categories match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so a PROGRESS reaches this one after the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Snapshots the notification the service has just updated for this same
                    // PROGRESS.
                    progressNotifications.add(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sends the bytes `times` times, pausing between them. */
    private static void serve(HttpExchange exchange, String type, byte[] bytes, int times, long pauseMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length covers every repeat, so the client learns the total before any data arrives,
        // e.g. 1000 × 40 = 40000 for /slow.
        exchange.sendResponseHeaders(200, (long) bytes.length * times);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < times; i++) {
                out.write(bytes);
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        system.bind(AudioCacheService.class);
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ServiceBinder<AudioCacheService>) binder[0]).getService();
    }

    private void await(BooleanSupplier condition) {
        // Gives each wait 10 s, with runUntil running started services and the main looper between
        // checks.
        assertTrue(system.runUntil(condition, 10000));
    }

    /**
     * With extra null every broadcast of the action counts; otherwise only those whose string
     * extra equals value.
     */
    private int count(String action, String extra, String value) {
        int n = 0;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (extra == null || value.equals(intent.getStringExtra(P + "extra." + extra)))) {
                n++;
            }
        }
        return n;
    }

    private void awaitStatus(String key, CacheItem.Status status) {
        await(() -> service.getCacheItem(key).status == status);
    }

    /**
     * download returns true once the request is accepted; settle lets the service finish what
     * follows the DOWNLOADED status before the test goes on.
     */
    private void downloadTrack(String key) {
        assertTrue(service.download(key));
        awaitStatus(key, CacheItem.Status.DOWNLOADED);
        system.settle();
    }

    private void startCommand(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra." + extra, value));
    }

    @Test
    public void downloadsATrackOnce() throws IOException {
        String key = base + "/track/one.mp3";
        downloadTrack(key);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCacheFilePath(key)).toPath()));
        assertTrue(service.getCacheFilePath(key).endsWith(".mp3"));
        assertTrue(service.isCacheItemReady(key));
        // The first PROGRESS already carries the full length, 20000, as the progress maximum.
        assertEquals(TRACK.length, progressNotifications.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached key is not fetched again: the service answers with ALREADY_IN_CACHE and leaves
        // the foreground.
        assertTrue(service.download(key));
        await(() -> count("ALREADY_IN_CACHE", "FROM_URI", key) == 1);
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network the request is refused outright and nothing runs in the
        // foreground.
        system.setNetworkConnected(false);
        assertFalse(service.download(base + "/track/two.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        system.setNetworkConnected(true);

        // The server answers text/html here, so the download ends in ERROR and leaves no file at
        // either path.
        String page = base + "/page/three.mp3";
        assertTrue(service.download(page));
        awaitStatus(page, CacheItem.Status.ERROR);
        assertFalse(new File(service.getCacheFilePath(page)).exists());
        assertFalse(new File(service.getCacheTempPath(page)).exists());
    }

    @Test
    public void cancelsADownload() {
        String key = base + "/slow/cancelled.mp3";
        assertTrue(service.download(key));
        // Waiting for the temp file makes the cancel land mid-transfer rather than before the
        // transfer starts.
        await(() -> new File(service.getCacheTempPath(key)).exists());
        service.cancelDownload(key);
        awaitStatus(key, CacheItem.Status.CANCELLED);
        system.settle();
        assertFalse(new File(service.getCacheTempPath(key)).exists());
        assertFalse(new File(service.getCacheFilePath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws InterruptedException {
        String key = base + "/track/deleted.mp3";
        // Deletes twice, first through removeCachedFile and then through a DELETE intent; each
        // adds one DELETED broadcast, hence the running count i + 1.
        for (int i = 0; i < 2; i++) {
            downloadTrack(key);
            String path = service.getCacheFilePath(key);
            if (i == 0) {
                assertTrue(service.removeCachedFile(key));
            } else {
                startCommand("DELETE", "FROM_URI", key);
            }
            int deleted = i + 1;
            await(() -> count("DELETED", "FROM_URI", key) == deleted);
            assertFalse(new File(path).exists());
            // After a delete the item stays in the list as READY, but isCacheItemReady turns
            // false.
            assertEquals(CacheItem.Status.READY, service.getCacheItem(key).status);
            assertFalse(service.isCacheItemReady(key));
        }

        // The service ends before the delete reports back: the list still learns of it.
        service.setCurrentFile("deleted-list");
        downloadTrack(key);
        String path = service.getCacheFilePath(key);
        assertTrue(service.removeCachedFile(key));
        // Waits up to 500 × 10 ms = 5 s for the file to go, so that only the report of the delete
        // is outstanding at the restart.
        for (int i = 0; i < 500 && new File(path).exists(); i++) {
            Thread.sleep(10);
        }
        // Destroys the instance; because it was bound, AndroidSystem creates a new one at once,
        // which bind() then connects to.
        system.restart(AudioCacheService.class);
        service = bind();
        // The third DELETED counts the two deletes above plus the one made before the restart.
        await(() -> count("DELETED", "FROM_URI", key) == 3);
        // Selecting the list again makes the check look in deleted-list on the new instance.
        service.setCurrentFile("deleted-list");
        assertFalse(service.isCacheItemReady(key));
    }

    @Test
    public void savesAndLoadsLists() {
        String key = base + "/track/saved.mp3";
        String early = base + "/track/early.mp3";
        downloadTrack(early);
        service.setCurrentFile("list-a");
        downloadTrack(key);
        int saved = count("SAVED", "FILENAME", "list-a");
        // An empty FILENAME saves the current list, list-a, adding one SAVED.
        startCommand("SAVE_CACHE", "FILENAME", "");
        system.settle();
        assertEquals(saved + 1, count("SAVED", "FILENAME", "list-a"));
        // With nothing changed since the last save, ONLY_IF_CHANGED saves nothing, so the count
        // stays the same.
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        system.settle();
        assertEquals(saved + 1, count("SAVED", "FILENAME", "list-a"));

        // Switching lists saves list-a once more, and the new list does not hold key.
        service.setCurrentFile("list-b");
        system.settle();
        assertEquals(saved + 2, count("SAVED", "FILENAME", "list-a"));
        assertFalse(service.hasCacheItem(key));

        system.restart(AudioCacheService.class);
        service = bind();
        // As after the process ended: only the file is left.
        AudioCacheService.registerCacheMap("list-a", null);
        // With no map registered under list-a, selecting it loads the file, which holds both
        // tracks, and reports one LOADED.
        service.setCurrentFile("list-a");
        await(() -> count("LOADED", "FILENAME", "list-a") == 1);
        assertTrue(service.isCacheItemReady(key));
        assertTrue(service.isCacheItemReady(early));
        // An empty FILENAME reloads the current list, giving a second LOADED.
        startCommand("LOAD_CACHE", "FILENAME", "");
        await(() -> count("LOADED", "FILENAME", "list-a") == 2);
        assertTrue(service.isCacheItemReady(key));
    }

    @Test
    public void mergesASavedListOnce() throws IOException {
        String key = base + "/track/current.mp3";
        String oldKey = base + "/track/old.mp3";
        // A saved list in a file of its own: oldKey marked downloaded at a path, written as
        // merge-old.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath(oldKey, "/old.mp3");
        old.setDownloaded(oldKey, true);
        old.writeFile(app, "merge-old");
        service.setCurrentFile("merge-main");
        downloadTrack(key);

        // Merging folds merge-old into the current list and deletes the file; the current list
        // still keeps key.
        service.mergeAndDeleteFile("merge-old");
        await(() -> count("LOADED", "FILENAME", "merge-old") == 1);
        system.settle();
        assertTrue(service.isCacheItemReady(key));
        assertTrue(service.isCacheItemReady(oldKey));
        assertFalse(app.getFileStreamPath("merge-old").exists());

        // A second merge under the same name sends no further LOADED, even though the file was
        // written again.
        old.writeFile(app, "merge-old");
        service.mergeAndDeleteFile("merge-old");
        system.settle();
        assertEquals(1, count("LOADED", "FILENAME", "merge-old"));
    }

    @Test
    public void recordsALateDownloadInItsOwnList() throws IOException {
        String key = base + "/slow/late.mp3";
        service.setCurrentFile("late-a");
        // Settling first lets the switch to late-a complete before the download starts.
        system.settle();
        assertTrue(service.download(key));
        awaitStatus(key, CacheItem.Status.DOWNLOADING);
        // The list changes mid-download; the finished download must still be recorded in late-a,
        // where it started.
        service.setCurrentFile("late-b");
        await(() -> count("DOWNLOADED", "FROM_URI", key) == 1);
        system.settle();
        assertFalse(service.hasCacheItem(key));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Reads late-a's file directly: the entry is downloaded, with the full 40000 bytes from
        // /slow.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFile(app, "late-a");
        assertTrue(saved.isDownloaded(key));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(key));
        assertEquals(40000, new File(saved.getFilePath(key)).length());
    }

    @Test
    public void dropsTheOldestItemPastMaxSize() {
        String key = base + "/track/oldest.mp3";
        downloadTrack(key);
        String path = service.getCacheFilePath(key);
        // getMaxCacheSize() new entries after key push the list past its limit, so key, the least
        // recently used, is dropped and its file deleted, while item 0, the next oldest, stays.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemStatus(base + "/track/" + i + ".mp3", CacheItem.Status.READY);
        }
        await(() -> count("DELETED", "FROM_URI", key) == 1);
        assertFalse(service.hasCacheItem(key));
        assertFalse(new File(path).exists());
        assertTrue(service.hasCacheItem(base + "/track/0.mp3"));
    }
}

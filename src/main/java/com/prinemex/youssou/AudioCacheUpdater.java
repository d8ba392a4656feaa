package com.prinemex.youssou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that
 * file, and saves it. Started with startForegroundService, so it is in the foreground while it
 * works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.prinemex.youssou.AudioCacheUpdater";
    /**
     * Not 1, so it stands apart from AudioCacheSaver's notification on the shared channel.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As in AudioCacheSaver, every start calls startForeground at once, on the main thread.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and nothing is broadcast.
        if (intent == null || !(PREFIX + ".action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.prinemex.youssou.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prinemex.youssou.extra.KEY");
        String path = intent.getStringExtra("com.prinemex.youssou.extra.PATH");
        String action = PREFIX + ".broadcast.SAVED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // With neither a registered map nor a saved file there is nothing to update. The update
        // never creates a new list file.
        if (cacheMap == null && !getFileStreamPath(filename).exists()) {
            action = PREFIX + ".broadcast.CANCELLED";
        }
        else {
            try {
                if (cacheMap == null) {
                    // An unregistered map is read, changed and written back, but never registered.
                    // Reading can evict entries beyond getMaxCacheSize().
                    cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    cacheMap.readFile(this, filename);
                }
                // Path and downloaded come first. setStatus is the step that notifies a listener,
                // so it runs last, when the entry is complete.
                cacheMap.setFilePath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                // Written even for a registered map, so the change is kept on disk without waiting
                // for a save.
                cacheMap.writeFile(this, filename);
            }
            catch (IOException e) {
                action = PREFIX + ".broadcast.ERROR";
            }
        }
        // The request's extras travel on: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}

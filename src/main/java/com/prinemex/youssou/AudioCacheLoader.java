/*
 * Loads a saved cache list on the IntentService worker thread and reports the outcome by local
 * broadcast. A failed read registers nothing and sends FILE_NOT_FOUND or ERROR in place of LOADED.
 * Every broadcast echoes the filename and the MERGE_AND_DELETE flag, so the receiver can match it
 * to its request.
 */
package com.prinemex.youssou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME from internal storage into a new AudioCacheMap and registers it under
 * that name (AudioCacheService.registerCacheMap) before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.prinemex.youssou.AudioCacheLoader";
    private static final String FILENAME_FIELD = "com.prinemex.youssou.extra.FILENAME";
    private static final String MERGE_AND_DELETE_FIELD = "com.prinemex.youssou.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(FILENAME_FIELD);
        String action = PREFIX + ".broadcast.LOADED";
        try {
            // With no delete listener, a file holding more entries than the max size evicts its
            // oldest ones during readFile, deleting their downloaded files without telling anyone.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cacheMap.readFile(this, filename);
            AudioCacheService.registerCacheMap(filename, cacheMap);
        }
        catch (FileNotFoundException e) {
            action = PREFIX + ".broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            action = PREFIX + ".broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_FIELD, filename);
        // The flag is passed back unchanged, and is false when the request lacks it; the loader
        // itself does not act on it.
        broadcastIntent.putExtra(MERGE_AND_DELETE_FIELD, intent.getBooleanExtra(MERGE_AND_DELETE_FIELD, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

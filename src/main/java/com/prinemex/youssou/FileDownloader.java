/*
 * An IntentService that downloads one URL per intent into a temp file beside the target and
 * renames it on success, reporting each stage through local broadcasts that copy the request's
 * extras. Intents are handled one at a time on the worker thread in arrival order. A cancel intent
 * is first seen by onStartCommand on the main thread, which adds its URL to a concurrent set; the
 * running copy loop stops at its next read, and onHandleIntent clears the entry when it reaches
 * the cancel. A request whose URL is already in the set is reported cancelled without connecting.
 * A non-200 status, an excluded MIME type, an IOException or a failed rename each send ERROR with
 * a message.
 */
package com.prinemex.youssou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent, in the order they come, into the temp path of TO_PATH, then
 * renames it to TO_PATH. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED,
 * each with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.prinemex.youssou.FileDownloader";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String FROM_URI_FIELD = "com.prinemex.youssou.extra.FROM_URI";
    private static final String TO_PATH_FIELD = "com.prinemex.youssou.extra.TO_PATH";

    /**
     * Used both as the connect timeout and as the timeout of each read, in milliseconds: 30000 is
     * 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * At most one PROGRESS broadcast per 250 ms; because lastProgressTime starts at 0, the first
     * chunk read sends one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URLs whose cancel arrived; onStartCommand adds them on the main thread, the worker reads
     * them between reads and removes them.
     */
    private final Set<String> mCancelledUris = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager mLocalBroadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * For example "/x/a.mp3" gives "/x/a.mp3.tmp"; partial data stays off the target path, so the
     * exists check cannot take an unfinished download for a finished one.
     */
    static String getTempPath(String toPath) {
        return toPath + ".tmp";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect here at once, instead of waiting behind the download it stops. The
        // intent is still queued: when the worker reaches it, it clears the flag, which no
        // download queued before it needs any longer.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(FROM_URI_FIELD);
            if (fromUri != null) {
                mCancelledUris.add(fromUri);
            }
        }
        // Cancel intents also pass to super, which queues them so that onHandleIntent later
        // removes the flag.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(FROM_URI_FIELD);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null) {
                mCancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(TO_PATH_FIELD);
        // A true result means the cancel arrived before the worker reached this request. For
        // example, with download B running, requests for A and then a cancel of A queue up; A is
        // removed here, CANCELLED is sent, no connection is made, and the queued cancel then finds
        // nothing to remove.
        if (mCancelledUris.remove(fromUri)) {
            broadcast(".CANCELLED", intent);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing target counts as done: DOWNLOADED is sent without a
        // DOWNLOADING first.
        if (!intent.getBooleanExtra("com.prinemex.youssou.extra.OVERWRITE", false) && file.exists()) {
            broadcast(".DOWNLOADED", intent);
            return;
        }
        broadcast(".DOWNLOADING", intent);
        File tempFile = new File(getTempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String acceptHeader = intent.getStringExtra("com.prinemex.youssou.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // For example, a 404 sends ERROR with the code in its message, and no file is written.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_http_error, responseCode));
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.prinemex.youssou.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the type is lowercased, so list entries match only as lowercase bare types
            // without parameters.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(intent, getString(R.string.download_unacceptable_type, contentType));
                return;
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            // try-with-resources closes both streams before the rename or delete below touches the
            // temp file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so the chunk just read is
                    // dropped when a cancel has arrived.
                    if (mCancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progressIntent = createBroadcast(".PROGRESS", intent);
                        progressIntent.putExtra("com.prinemex.youssou.extra.PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra("com.prinemex.youssou.extra.TOTAL_BYTES", totalBytes);
                        mLocalBroadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            if (cancelled) {
                // Removing the flag lets a later request for the same URL run; the partial temp
                // file is deleted.
                mCancelledUris.remove(fromUri);
                tempFile.delete();
                broadcast(".CANCELLED", intent);
            }
            else if (tempFile.renameTo(file)) {
                broadcast(".DOWNLOADED", intent);
            }
            else {
                tempFile.delete();
                broadcastError(intent, getString(R.string.unable_to_save_file, toPath));
            }
        }
        catch (IOException e) {
            // The temp file may not exist yet, for example when the connection failed; delete then
            // just returns false.
            tempFile.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            // Runs on every path, including the early returns after a bad status or an excluded
            // type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast carries all of the request's extras: FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME, and for DOWNLOADED also AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent broadcastIntent = new Intent(PREFIX + ".broadcast" + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The action is PREFIX + ".broadcast" + name, for example ".DOWNLOADED"; because
        // CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcast(String name, Intent request) {
        mLocalBroadcastManager.sendBroadcast(createBroadcast(name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = createBroadcast(".ERROR", request);
        // The message is one of the string resources above, or the exception's toString for an
        // IOException.
        broadcastIntent.putExtra("com.prinemex.youssou.extra.ERROR_MESSAGE", message);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }
}

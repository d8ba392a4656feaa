/*
 * Keeps an AudioCacheMap of downloads for the current cache file and starts the downloader,
 * loader, saver and updater services. It turns their local broadcasts into map updates and into
 * broadcasts of its own. Requests arrive as start intents in onStartCommand or as direct calls
 * through the binder from onBind. Maps are shared through a static registry keyed by cache file
 * name, and the saver and loader are sent only that name. A save is owed while the last status
 * change is newer than the start of the last finished save. Each download started here holds the
 * service in the foreground until the last one ends.
 */
package com.prinemex.youssou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Sets up everything the handlers rely on: the notification channel, a cache map carrying
     * mStatusListener, and one local receiver for each helper service. Each receiver is registered
     * only if its field is null. onDestroy nulls the fields after unregistering, so a fresh
     * instance registers each of the four receivers once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        //在高版本中创建notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel before a notification can be shown.
            // IMPORTANCE_LOW, with lights, vibration and badge off, keeps the download progress
            // notification silent, and VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
        //缓存
        if (mCacheMap == null || mCacheMap == AudioCacheMap.EMPTY) {
            // The field initializer already built a map, so it is replaced only when it is null or
            // the shared EMPTY instance. The shared EMPTY instance is therefore not given this
            // service's listener below.
            mCacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mCacheMapDeleteListener);
        }
        // The field initializer passes only the delete listener. Status changes reach broadcasts
        // and mLastChangeTime only after this line.
        mCacheMap.statusListener = mStatusListener;
        if (mDownloaderReceiver == null) {
            // LocalBroadcastManager delivers only within this process. Adding CATEGORY_DEFAULT to
            // the filter still lets intents without categories match, since only the intent's own
            // categories must appear in the filter.
            IntentFilter intentFilter = new IntentFilter("com.prinemex.youssou.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prinemex.youssou.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prinemex.youssou.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prinemex.youssou.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinemex.youssou.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mDownloaderReceiver, intentFilter);
            }
        }
        if (mSaverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinemex.youssou.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSaverReceiver, intentFilter);
                // Clears the marker of the save in flight. startSaver skips a file equal to
                // mSavingFileName, so a stale value would block that save.
                mSavingFileName = "";
            }
        }
        if (mLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinemex.youssou.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mLoaderReceiver, intentFilter);
                // startLoader refuses a file equal to mLoadingFileName, so the marker starts
                // empty.
                mLoadingFileName = "";
            }
        }
        if (mUpdaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prinemex.youssou.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prinemex.youssou.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mUpdaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches the start intent by its action. SAVE_CACHE and LOAD_CACHE fall back to the
     * current file name when no FILENAME extra is given; if both are empty, saveCache and
     * startLoader ignore the request. START and SET_ITEM take no action here and only ensure the
     * service is created. START_NOT_STICKY stops the system from restarting a killed service just
     * to deliver a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prinemex.youssou.AudioCache.action.START")) {

        }
        else if (action.equals("com.prinemex.youssou.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(FILENAME_FIELD);
            if ((filename == null) || (filename.length() == 0)) {
                if ((mCurrentFileName != null) && (mCurrentFileName.length() > 0)) {
                    filename = mCurrentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is started only while hasPendingChanges is true.
            // Without that extra, it is started regardless of changes.
            if (!intent.getBooleanExtra("com.prinemex.youssou.extra.ONLY_IF_CHANGED",false) || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.prinemex.youssou.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(FILENAME_FIELD);
            if ((filename == null) || (filename.length() == 0)) {
                if ((mCurrentFileName != null) && (mCurrentFileName.length() > 0)) {
                    filename = mCurrentFileName;
                }
            }
            startLoader(filename);
        }
        else if (action.equals("com.prinemex.youssou.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.prinemex.youssou.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD passes the key, the overwrite and autoplay flags and the optional
            // PendingIntent to startDownload. Its boolean result is dropped here, so callers learn
            // the outcome from the broadcasts it sends.
            String key = intent.getStringExtra(FROM_URI_FIELD);
            boolean overwrite = intent.getBooleanExtra("com.prinemex.youssou.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prinemex.youssou.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.prinemex.youssou.extra.AUTOPLAY_INTENT");
            startDownload(key,overwrite,autoplay,autoplayPendingIntent);
        }
        else if (action.equals("com.prinemex.youssou.AudioCache.action.DELETE")) {
            // DELETE goes through removeCachedFile. When a file is actually deleted, the outcome
            // is reported by a DELETED or ERROR broadcast.
            String key = intent.getStringExtra(FROM_URI_FIELD);
            removeCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A new binder is created on each bind, each one referring to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no helper reply reaches the handlers while the map is
     * being released. flushPendingChanges must run before mCacheMap is set to null, because
     * startSaver needs the map to register it. Listeners are cleared because the map can stay
     * reachable through the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (mDownloaderReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (mSaverReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFileName = "";
        }
        if (mLoaderReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFileName = "";
        }
        if (mUpdaterReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }
        flushPendingChanges();
        if (mCacheMap != null) {
            mCacheMap.statusListener = null;
            mCacheMap.deleteListener = null;
        }
        mCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    private static final String ERROR_MESSAGE_FIELD = "com.prinemex.youssou.extra.ERROR_MESSAGE";
    private static final String TO_PATH_FIELD = "com.prinemex.youssou.extra.TO_PATH";
    private static final String FROM_URI_FIELD = "com.prinemex.youssou.extra.FROM_URI";
    private static final String FILENAME_FIELD = "com.prinemex.youssou.extra.FILENAME";

    /**
     * Prefix for the SharedPreferences flags that mark cache files a merge found missing. For a
     * file named a.cache, the key is notfound_a.cache.
     */
    private static final String CACHEINFO_NOTFOUND_PREFS_PREFIX = "notfound_";

    /**
     * Passed as the capacity argument to every AudioCacheMap built here, and exposed through
     * getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Turns each delete result reported by the map into a DELETED broadcast on success, or into an
     * ERROR broadcast naming the file on failure.
     */
    private AudioCacheMap.OnDeleteListener mCacheMapDeleteListener = new AudioCacheMap.OnDeleteListener() {
        @Override
        public final void onDelete(String fromPath, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(fromPath,filePath);
            }
            else {
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built at construction, so mCacheMap is non-null before onCreate runs; onCreate adds the
     * status listener.
     */
    private AudioCacheMap mCacheMap= new AudioCacheMap(MAX_CACHE_SIZE, mCacheMapDeleteListener);
    /**
     * Shared by every map this service makes current. Each change stamps mLastChangeTime, which is
     * what makes hasPendingChanges true. It then broadcasts STATUS_CHANGE with the status as its
     * enum name, and finally notifies the bound listener if one is set.
     */
    private AudioCacheListener mStatusListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            mLastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.prinemex.youssou.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.prinemex.youssou.extra.FILE", fileName);
            mLocalBroadcastManager.sendBroadcast(broadcastIntent);

            if (mListener != null) {
                mListener.onStatusChanged(fileName, status);
            }
        }
    };
    /**
     * Name of the save in flight, or empty. A SAVED, CANCELLED or ERROR reply is acted on only if
     * its file name equals this.
     */
    private String mSavingFileName;
    private long mLastSaveTime;
    /**
     * Time the save in flight was started. It is copied into mLastSaveTime only when that save
     * reports SAVED.
     */
    private long mSaveStartTime;
    private long mLastChangeTime;
    /**
     * File the loader is reading for a normal (non-merge) load, or empty. It blocks a second load
     * of the same file and filters loader replies.
     */
    private String mLoadingFileName;
    /**
     * Name of the cache file that mCacheMap belongs to; it is set by switchCurrentFile. Downloads
     * and cancels are tagged with it.
     */
    private String mCurrentFileName = "";
    /**
     * Load waiting behind the save in flight. The saver receiver starts it after any save outcome,
     * and startLoader clears it when it starts that file itself.
     */
    private String mQueuedFileName = "";
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Number of started downloads still holding the service in the foreground. It is raised in
     * startDownloadForeground, lowered as each pending download ends, and clamped at 0.
     */
    private int mForegroundCount;

    private AudioCacheListener mListener;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    /**
     * Keys of downloads that were started or reported DOWNLOADING and have not yet ended. The
     * field is null rather than empty: it is created on the first add and dropped when its last
     * key is removed.
     */
    private Set<String> mPendingDownloads;
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Every call uses the same notification id, so repeated calls replace one notification. The
     * counter records how many downloads rely on it.
     */
    private void startDownloadForeground(Notification notification) {

        mForegroundCount = mForegroundCount + 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so maps outlive any one service instance. The map is created lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Puts cacheMap under filename, or removes the entry when cacheMap is null, since
     * ConcurrentHashMap rejects null values. A null or empty filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
                return;
            }
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns the map registered for filename, or null when the name is empty or nothing is
     * registered under it.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag that makes mergeAndDeleteFile skip filename from then on. apply() writes the
     * preferences file asynchronously, but later reads in this process already see the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
                if (sharedEditor != null) {
                    sharedEditor.putBoolean(CACHEINFO_NOTFOUND_PREFS_PREFIX + filename, true);
                    sharedEditor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for filename, registering cacheMap under that name first. A repeat
     * request for the file already being saved is ignored. The start time is recorded so that the
     * SAVED reply can advance mLastSaveTime. On Android O and later, a service started through
     * startForegroundService must call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && (!filename.equals(mSavingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra(FILENAME_FIELD, filename);
            mSavingFileName = filename;
            mSaveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map for filename current. A map already in the static registry is reused and
     * rewired to this service's listeners. Otherwise a new map is installed at once and the
     * loader is started to fill it, so callers never see a null map during the load.
     */
    private void switchCurrentFile(String filename, boolean mergeExisting) {
        // Looks the file up in the static registry. A map left there by an earlier save, merge or
        // switch is reused instead of being loaded again.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            //创建新的缓存内容
            AudioCacheMap oldMap = mCacheMap;
            mCacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mCacheMapDeleteListener);
            mCacheMap.statusListener = mStatusListener;
            // With mergeExisting, the outgoing map's items carry over here too.
            if (mergeExisting && (oldMap != null)) {
                mCacheMap.merge(oldMap);
            }
            // Registering before the load means getCacheMap returns a map when LOADED calls back
            // in here, so this branch is not taken a second time.
            registerCacheMap(filename, mCacheMap);
            startLoader(filename);
        }
        else {
            //替换原来的旧的缓存内容
            newMap.deleteListener = mCacheMapDeleteListener;
            newMap.statusListener = mStatusListener;
            if (mergeExisting) {
                // The identity check stops a map from merging into itself, which happens when
                // LOADED returns here for the map registered above.
                if ((mCacheMap != null) && (newMap != mCacheMap)) {
                    newMap.merge(mCacheMap);
                }
            }
            mCacheMap = newMap;
        }
        // Set after the map swap, so downloads started afterwards are tagged with the name whose
        // map now holds their items.
        mCurrentFileName = filename;
    }

    /**
     * Starts a save of the current map under the current file name, but only when changes are
     * pending. It is called when the last foreground download ends and on destroy.
     */
    private void flushPendingChanges() {
        if (hasPendingChanges()) {
            startSaver(mCurrentFileName, mCacheMap);
        }
    }

    /**
     * Tells clients the requested file is already on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromPath, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_FIELD, fromPath);
        broadcastIntent.putExtra(TO_PATH_FIELD,  filePath);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change stamps mLastChangeTime, and a matching SAVED broadcast sets
     * mLastSaveTime to the time that save started. So changes are pending only while the last
     * change is newer than the start of the last completed save. Both start at 0, so nothing is
     * pending until the first change.
     */
    private boolean hasPendingChanges() {
        return mLastChangeTime > mLastSaveTime;
    }

    /**
     * Lazily builds one shared builder. Callers set the content text and progress on it before
     * each build, so values from an earlier build stay unless they are overwritten.
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * Saves the current map under filename, which can differ from mCurrentFileName.
     */
    private void saveCache(String filename) {
        startSaver(filename, mCacheMap);
    }

    /**
     * ArraySet stores a key added twice only once.
     */
    private void addPendingDownload(String key) {
        if (mPendingDownloads == null) {
            mPendingDownloads = new ArraySet<>();
        }
        mPendingDownloads.add(key);
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or is already the file being
     * loaded. mLoadingFileName stays set until a matching loader reply clears it.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(mLoadingFileName))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(FILENAME_FIELD, filename);
            mLoadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(mQueuedFileName)) {
                mQueuedFileName = "";
            }
        }
    }

    /**
     * These item setters act on whichever map is current at call time, and do nothing after
     * onDestroy has cleared it. Status changes pass through the map's status listener.
     */
    public final void setItemSize(String fromPath, int size) {
        if (mCacheMap != null) {
            mCacheMap.setSize(fromPath, size);
        }
    }

    public final void setItemSizeAndStatus(String fromPath, int size, CacheItem.Status status) {
        if (mCacheMap != null) {
            mCacheMap.setSizeAndStatus(fromPath, size, status);
        }
    }

    public final void setItemStatus(String fromPath, CacheItem.Status status) {
        if (mCacheMap != null) {
            mCacheMap.setStatus(fromPath, status);
        }
    }

    final void broadcastDownloaded(String fromPath, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_FIELD, fromPath);
        broadcastIntent.putExtra(TO_PATH_FIELD, filePath);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sets the flag that startDownload, removeCachedFile and isCacheItemReady read through
     * isDownloaded.
     */
    public final void setItemFlag(String fromPath, boolean flagValue) {
        if (mCacheMap != null) {
            mCacheMap.setDownloaded(fromPath, flagValue);
        }
    }

    /**
     * Returns true when the request is taken: already pending, already cached, or started. It
     * returns false with nothing changed when there is no map, the URI is empty, or NetworkUtils
     * reports no network. Example: a key marked downloaded whose file still exists is set to READY
     * and answered with ALREADY_IN_CACHE. If that file was removed, the flag is ignored and the
     * file is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns before the foreground count is touched, so a repeated
        // request does not leave the count one too high.
        if (isPendingDownload(fromUri)) {
            return  true;
        }
        if (mCacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (!overwrite) {
                    if (mCacheMap.isDownloaded(fromUri)) {
                        String toPath = mCacheMap.getFilePath(fromUri);
                        File file = new File(toPath);
                        if (file.exists()) {
                            mCacheMap.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                            return true;
                        }
                    }
                }

                if (NetworkUtils.isAvailable()) {
                    // The foreground starts before the downloader, so the service is in the
                    // foreground for the whole download. The content text stays empty until a
                    // PROGRESS broadcast supplies the file name.
                    Notification downloadNotification = getDownloadNotificationBuilder().setContentText("").build();
                    startDownloadForeground(downloadNotification);
                    // Setting QUEUED fires the status listener, which stamps mLastChangeTime, so
                    // this download counts as a pending change for the next save.
                    mCacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File directory = new File(mCacheMap.getDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // needed.
                    directory.mkdirs();
                    String filePath = mCacheMap.createFilePath(fromUri);
                    // The path is stored in the map before it is read back for the extra, so the
                    // map and the downloader use the same target path.
                    mCacheMap.setFilePath(fromUri, filePath);
                    final Intent fileDownloaderIntent = new Intent(this,FileDownloader.class);
                    fileDownloaderIntent.putExtra(FROM_URI_FIELD, fromUri);
                    fileDownloaderIntent.putExtra(TO_PATH_FIELD, mCacheMap.getFilePath(fromUri));
                    fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.ACCEPT_HEADER", "audio/*");
                    fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current file. Each reply compares this tag with
                    // mCurrentFileName to tell whether it belongs to the map that is current now.
                    fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.AUDIO_CACHE_FILENAME", mCurrentFileName);
                    fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent false here. The overwrite argument only
                    // decides whether the already-cached check above runs.
                    fileDownloaderIntent.putExtra("com.prinemex.youssou.extra.OVERWRITE", false);
                    ArrayList<String> nonAudioMimeTypes = new ArrayList<>();
                    nonAudioMimeTypes.add("text/html");
                    fileDownloaderIntent.putStringArrayListExtra("com.prinemex.youssou.extra.UNACCEPTABLE_MIME_TYPES", nonAudioMimeTypes);

                    startService(fileDownloaderIntent);

                    // Recorded after the service starts. Later calls for this key return early
                    // until a final broadcast removes it.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }
    public final String getCacheDirectory() {
        if (mCacheMap != null) {
            return mCacheMap.getDirectory();
        }
        return "";
    }
    final void broadcastDeleted(String key, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FROM_URI_FIELD, key);
        broadcastIntent.putExtra(TO_PATH_FIELD, filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prinemex.youssou.extra.FILE", "");
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Asks the loader to read another cache file so that its items can be merged into the current
     * map and the file deleted; the LOADED handler does the merge. A file flagged not found in
     * preferences, or the current file itself, is skipped. Unlike startLoader, this does not set
     * mLoadingFileName, so a merge load can run alongside a normal one. The two are told apart by
     * the MERGE_AND_DELETE extra.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean(CACHEINFO_NOTFOUND_PREFS_PREFIX + filename, false);
                }
            }
            if (!notFound && !filename.equals(mCurrentFileName)) {
                final Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
                loaderIntent.putExtra(FILENAME_FIELD, filename);
                loaderIntent.putExtra("com.prinemex.youssou.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(ERROR_MESSAGE_FIELD, errorMessage);
        broadcastIntent.putExtra("com.prinemex.youssou.extra.FILE", key);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Switches to filename. When no file was current yet, the items gathered so far merge into the
     * new file's map. Otherwise the outgoing map is first registered and saved under its own name,
     * and the switch then happens without merging. Example: with a.cache current and b.cache
     * requested, a's map is saved as a.cache, and b's map is taken from the registry or loaded.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (mCacheMap != null) {
                if (filename.equals(mCurrentFileName)) {
                    return;
                }
                if ((mCurrentFileName == null) || (mCurrentFileName.length() <= 0)) {
                    switchCurrentFile(filename, true);
                    return;
                }
                // Registering keeps the outgoing map reachable by name, so a later switch back
                // reuses it from the registry instead of loading the file.
                registerCacheMap(mCurrentFileName,mCacheMap);
                saveCache(mCurrentFileName);
            }
            switchCurrentFile(filename, false);
        }
    }

    final boolean isPendingDownload(String key) {
        return ((mPendingDownloads != null) && (key != null) && mPendingDownloads.contains(key));
    }

    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only one listener is kept. Setting another replaces it, and null stops forwarding.
     */
    public final void setListener(AudioCacheListener listener) {
        mListener = listener;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED reply is what
     * sets the status and releases the foreground slot. The current file name and a timestamp go
     * with the request, as in startDownload.
     */
    public final void cancelDownload(String key) {
        if (mCacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status cachestate = mCacheMap.getStatus(key);
            if (cachestate == CacheItem.Status.QUEUED || cachestate == CacheItem.Status.DOWNLOADING ) {
                Intent cancelIntent = new Intent("com.prinemex.youssou.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(FROM_URI_FIELD, key);
                cancelIntent.putExtra("com.prinemex.youssou.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.prinemex.youssou.extra.AUDIO_CACHE_FILENAME", mCurrentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the key is marked downloaded, whether or not a file was found to
     * delete. It returns false without changes when there is no map, the key is empty or not
     * marked downloaded, or NetworkUtils reports no network.
     */
    public final boolean removeCachedFile(String key) {
        if (mCacheMap != null && key != null && key.length() > 0 && NetworkUtils.isAvailable()) {
            if (mCacheMap.isDownloaded(key)) {
                final String filePath = mCacheMap.getFilePath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The result goes to the map the delete was started for, which outlives
                        // this service in the registry; mCacheMap is null once it is destroyed.
                        final AudioCacheMap cacheMap = mCacheMap;
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        deleteTask.execute(filePath);
                    }
                    else {
                        // When the file is already gone, the flags are reset at once and no
                        // DELETED broadcast is sent.
                        mCacheMap.setDownloaded(key, false);
                        mCacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (mCacheMap != null) {
            return mCacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasCacheItem(String key) {
        if (mCacheMap != null) {
            return mCacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCacheItemReady(String key) {
        if (mCacheMap != null) {
            return mCacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getCacheFilePath(String key) {
        if (mCacheMap != null) {
            return mCacheMap.getFilePath(key);
        }
        return "";
    }


    public final String getCacheTempPath(String fromPath) {
        if (mCacheMap != null) {
            return mCacheMap.getTempPath(fromPath);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_FIELD, filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_FIELD, filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles loader replies. Replies tagged MERGE_AND_DELETE come from mergeAndDeleteFile and are
     * matched through the registry. Other replies are matched against mLoadingFileName or
     * mCurrentFileName, so replies for a file that is no longer wanted are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.youssou.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_FIELD);
                if (fileName != null && fileName.length() > 0) {
                    // Merge branch: the loaded map of another file becomes current and absorbs the
                    // items of the map that was current.
                    if (intent.getBooleanExtra("com.prinemex.youssou.extra.MERGE_AND_DELETE",false)) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(mCurrentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mCacheMapDeleteListener;
                                cacheMap.statusListener = mStatusListener;
                                if ((cacheMap != mCacheMap) && (mCacheMap != null)) {
                                    // The current map's items are merged into the loaded one
                                    // before it is replaced, so nothing gathered under the current
                                    // file is lost.
                                    cacheMap.merge(mCacheMap);
                                }
                                mCacheMap = cacheMap;
                                // Registered again under the current name, since the map now
                                // stands for the current file rather than the merged one.
                                registerCacheMap(mCurrentFileName, mCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is removed there, and the result
                                // of the deletion is not checked.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {

                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging the file not found makes later mergeAndDeleteFile calls
                                // skip it. Dropping its registry entry stops a later switch to
                                // that name from reusing this map.
                                markNotFound(AudioCacheService.this, fileName);

                                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fileName);
                                }

                                // Stamping the change time makes hasPendingChanges true, so the
                                // merged map is saved under the current name at the next flush.
                                mLastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(mCurrentFileName)) {
                        // The loader has read the current file. mergeExisting true keeps the items
                        // added to the current map while the load ran.
                        switchCurrentFile(fileName, true);
                        if (fileName.equals(mQueuedFileName)) {
                            mQueuedFileName = "";
                        }
                        mLastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after switchCurrentFile, so a startLoader call made inside
                        // it for the same file is still blocked as a repeat.
                        mLoadingFileName = "";
                    }
                }
            }
            else if ("com.prinemex.youssou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_FIELD);
                // A missing merge source is flagged so that mergeAndDeleteFile stops asking for
                // it. A missing normal file produces an error broadcast only when it is the load
                // in progress.
                if (intent.getBooleanExtra("com.prinemex.youssou.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(mLoadingFileName)) {
                    broadcastError();
                    mLoadingFileName = "";
                }
            }
            else if ("com.prinemex.youssou.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_FIELD);
                if (fileName != null && fileName.equals(mLoadingFileName)) {
                    broadcastCancelled(fileName);
                    mLoadingFileName = "";
                }
            }
            else if ("com.prinemex.youssou.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(FILENAME_FIELD);
                // Errors from merge loads are dropped; only the load in progress reports one.
                if (!intent.getBooleanExtra("com.prinemex.youssou.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(mLoadingFileName)) {
                        broadcastError();
                        mLoadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Applies downloader events to the current map and releases foreground slots. isCurrent is
     * true when the request was tagged with the file that is current now. Otherwise an event
     * updates the current map only when the key is already in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.prinemex.youssou.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = false;
            if (fileName != null && fileName.equals(mCurrentFileName)) {
                isCurrent = true;
            }
            //开始下载 status=downloading
            if ("com.prinemex.youssou.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(FROM_URI_FIELD);
                if (key != null && key.length() > 0 && (isCurrent || mCacheMap.contains(key))) {
                    String filePath = intent.getStringExtra(TO_PATH_FIELD);
                    mCacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Adding the key makes startDownload return early for it while the download
                    // runs.
                    addPendingDownload(key);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FROM_URI_FIELD, key);
                    broadcastIntent.putExtra(TO_PATH_FIELD, filePath);
                    mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            //下载完毕
            if ("com.prinemex.youssou.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(FROM_URI_FIELD);
                if (key != null && key.length() > 0) {
                    if (isCurrent || mCacheMap.contains(key)) {
                        String filePath = intent.getStringExtra(TO_PATH_FIELD);
                        mCacheMap.setDownloaded(key, true);
                        mCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.prinemex.youssou.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent travelled with the download request. A
                            // CanceledException means its target was cancelled, and it is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinemex.youssou.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPendingDownload
                        // would be false afterwards and the foreground slot would not be released.
                        boolean pendingDownload = (isCurrent || isPendingDownload(key));
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (pendingDownload) {
                            // Example: two running downloads give a count of 2. The first
                            // completion drops it to 1 and the notification stays. The second
                            // drops it to 0, saves pending changes and removes the notification.
                            mForegroundCount --;
                            if (mForegroundCount <= 0) {
                                mForegroundCount = 0;
                                flushPendingChanges();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, AudioCacheUpdater is started
                    // to mark the item downloaded in that file, even if the current map was
                    // updated above as well.
                    if (!isCurrent) {
                        final String filePath = intent.getStringExtra(TO_PATH_FIELD);
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.prinemex.youssou.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, the autoplay ones included, are copied.
                                // The file, key and path are then set under the updater's extra
                                // names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.prinemex.youssou.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.prinemex.youssou.extra.KEY", key);
                            updaterIntent.putExtra("com.prinemex.youssou.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
                //进度条变化
            else if ("com.prinemex.youssou.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(FROM_URI_FIELD);
                if (key != null && key.length() > 0) {
                    if (isCurrent || mCacheMap.contains(key)) {
                        long progress_bytes = intent.getLongExtra("com.prinemex.youssou.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.prinemex.youssou.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(TO_PATH_FIELD);
                        String shortFileName = "";
                        if (path != null) {
                            // Only the last path segment is shown. Example: /cache/a/b.mp3 gives
                            // b.mp3, a path with only backslashes such as c:\x\b.mp3 also gives
                            // b.mp3, and a bare name is shown as it is.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                shortFileName = path.substring(index + 1);
                            }
                            else {
                                shortFileName = path;
                            }
                        }
                        // setProgress takes ints, so both byte counts are cast. Notifying with the
                        // foreground notification's id updates that notification in place.
                        final Notification notification = getDownloadNotificationBuilder()
                                .setContentText(shortFileName)
                                .setProgress((int)total_bytes, (int) progress_bytes, false)
                                .build();
                        mNotificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }
            //取消下载
            else if ("com.prinemex.youssou.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(FROM_URI_FIELD);
                if (key != null && key.length() > 0) {
                    if (isCurrent || mCacheMap.contains(key)) {
                        //添加结果性状态 取消
                        mCacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        // As with DOWNLOADED, whether the download was pending is decided before
                        // the key is removed.
                        boolean pendingDownload = false;
                        if (isCurrent || isPendingDownload(key)) {
                            pendingDownload = true;
                        }
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }
                        if (pendingDownload) {
                            mForegroundCount --;
                            if (mForegroundCount <= 0) {
                                mForegroundCount = 0;
                                flushPendingChanges();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            //download error
            else if ("com.prinemex.youssou.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(FROM_URI_FIELD);
                if (key != null && key.length() > 0) {
                    if (isCurrent || mCacheMap.contains(key)) {
                        // The error status is set first, so STATUS_CHANGE reaches clients before
                        // the ERROR broadcast. A message from the downloader is forwarded;
                        // otherwise a generic error is sent.
                        mCacheMap.setStatus(key, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra(ERROR_MESSAGE_FIELD);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(ERROR_MESSAGE_FIELD, errorMessage);
                            broadcastIntent.putExtra("com.prinemex.youssou.extra.FILE", key);
                            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean pendingDownload = false;
                        if (isCurrent || isPendingDownload(key)) {
                            pendingDownload = true;
                        }
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }
                        if (pendingDownload) {
                            mForegroundCount --;
                            if (mForegroundCount <= 0) {
                                mForegroundCount = 0;
                                flushPendingChanges();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of the save started by startSaver; replies for any other file are
     * ignored. Whatever the outcome, the save marker is cleared and a queued load is started, so
     * loads wait behind the save in flight. Only SAVED advances mLastSaveTime. After CANCELLED or
     * ERROR the changes stay pending, and the next flush saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.youssou.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_FIELD);
                //如果fileName和mSavingFileName相等 加载队列中等待的文件
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    // Marks the changes made before this save started as saved. Changes made while
                    // it was running carry a later time, so they still count as pending.
                    mLastSaveTime = mSaveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prinemex.youssou.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME_FIELD, fileName);
                    mLocalBroadcastManager.sendBroadcast(broadcastIntent);
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        startLoader(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            } else if ("com.prinemex.youssou.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_FIELD);
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    broadcastCancelled(fileName);
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        startLoader(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            } else if ("com.prinemex.youssou.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(FILENAME_FIELD);
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    broadcastError();
                    mSavingFileName = "";
                    if ((mQueuedFileName != null) && (mQueuedFileName.length() > 0)) {
                        startLoader(mQueuedFileName);
                        mQueuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater runs started for downloads tagged with a
     * non-current file. Each result for a pending key releases its foreground slot, and saves
     * pending changes when that slot was the last one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prinemex.youssou.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.youssou.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.prinemex.youssou.extra.PATH");
                    // A key no longer pending that the current map holds was already played and
                    // announced by FileDownloaderReceiver.
                    boolean announced = !isPendingDownload(key) && mCacheMap.contains(key);
                    // Example: a key pending here but absent from the current map is skipped by
                    // FileDownloaderReceiver. So announced is false, autoplay fires here, and the
                    // pending branch below broadcasts DOWNLOADED. If the current map held the key,
                    // that receiver already removed it from the pending set, so announced is true
                    // and nothing repeats.
                    if (!announced && intent.getBooleanExtra("com.prinemex.youssou.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prinemex.youssou.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Downloads finished for a non-current file end here instead of in
                    // FileDownloaderReceiver, so the foreground count is released here for them.
                    // Keys not pending only get the DOWNLOADED broadcast, unless it was sent already.
                    if (isPendingDownload(key)) {
                        mPendingDownloads.remove(key);
                        if (mPendingDownloads.isEmpty()) {
                            mPendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        mForegroundCount --;
                        if (mForegroundCount <= 0) {
                            mForegroundCount = 0;
                            flushPendingChanges();
                            stopForeground(true);
                        }

                    }
                    else if (!announced) {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.prinemex.youssou.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.youssou.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the foreground slot of a pending
                    // key; no broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }
                        mForegroundCount --;
                        if (mForegroundCount <= 0) {
                            mForegroundCount = 0;
                            flushPendingChanges();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prinemex.youssou.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prinemex.youssou.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (mPendingDownloads != null) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }
                        mForegroundCount --;
                        if (mForegroundCount <= 0) {
                            mForegroundCount = 0;
                            flushPendingChanges();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome to the app through local broadcasts. Each job sets a PlaylistStatus, which is kept in a
 * volatile field and also written to SharedPreferences so the static query methods can read it
 * without a service instance. A successful load or expand publishes its result through the static
 * current playlist. Expand reads that current playlist, so a load must succeed before an expand
 * can. A cancel request is handled as soon as it arrives, through volatile fields that the worker
 * checks after its work returns.
 */
package com.prinemex.youssou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving playlists asynchronously.
 */
public class Audioplayer_1590395580_30932cbb7a_PlaylistManager extends IntentService {

    /**
     * Gives the common prefix for the action and broadcast names below; the extras use a separate
     * literal prefix, so receivers must match each string exactly as declared.
     */
    public static String getPackagePrefix() {
        return "com.prinemex.youssou.Audioplayer_1590395580_30932cbb7a.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
            "com.prinemex.youssou.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.prinemex.youssou.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prinemex.youssou.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinemex.youssou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILES_RES_ID =
            "com.prinemex.youssou.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.prinemex.youssou.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinemex.youssou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinemex.youssou.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            "com.prinemex.youssou.PlaylistManager.extra.STATUS";

    /**
     * Added to every outgoing broadcast. Android only matches an intent to a filter that lists all
     * of the intent's categories, so receivers must declare CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String PREFERENCES_NAME =
            "com.prinemex.youssou.Audioplayer_1590395580_30932cbb7a.PlaylistManager";

    private static final String STATUS_KEY =
            "STATUS";

    /**
     * Last status set by this instance, read by broadcastError and the not-loaded broadcast to
     * fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
     * old it is. Without the extra, the load would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395580_30932cbb7a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared by every component in the process. It is replaced only after a load or an expand
     * succeeds, and it is the input to expand and save.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three checks read the persisted status rather than the instance field, so they work
     * from any component. Because the value outlives the process, they report the last status
     * written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string must be a
     * PlaylistStatus constant name, because valueOf rejects any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                status =
                    PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, status.name()));
            }
        }
        return status;
    }

    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Loader and expander for the job in progress. They are volatile because the main thread
     * cancels them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1590395580_30932cbb7a_PlaylistManager() {
        super("Audioplayer_1590395580_30932cbb7a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a job that
     * onHandleIntent is still running. The cancel intent is still passed to super and queued, but
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day (86,400,000 ms).
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a load cancelled
                    // partway through reports CANCELLED_LOADING even if it returned a playlist.
                    if (cancelled ||
                            storage != null && storage.isCancelled() ||
                            expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist with no cancellation means STALE, NOT_FOUND or ERROR_LOADING
                    // was set, or the status stayed LOADING; that status goes out in EXTRA_STATUS.
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BROADCAST_CATEGORY);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once, without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from a previous load or expand. If there is
                // none, the branch at the end of this block reports ERROR_EXPANDING with no id.
                final Playlist playlistWithNames = getCurrentPlaylist();
                if (playlistWithNames != null) {
                    final String playlistId = playlistWithNames.id;
                    // Each of these ids must name a string array resource. An absent extra gives
                    // 0.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test. For example, with no
                    // EXTRA_FILENAME and the save flag set, savePlaylist later receives null and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // The cancel flag is checked before any resources are read, so a cancel that
                    // arrives early skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistWithNames.id);
                        return;
                    } else {
                        if (playlistWithNames != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is built from the named playlist's id and lastId,
                                // then given its title, namespace, lastModified and trackInfo
                                // before it expands the four arrays.
                                expander = new Playlist.PlaylistExpander(playlistWithNames.id, playlistWithNames.lastId);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                    expander.title = playlistWithNames.title;
                                    expander.namespace = playlistWithNames.namespace;
                                    expander.lastModified = playlistWithNames.lastModified;
                                    expander.trackInfo = playlistWithNames.trackInfo;
                                    playlist = expander.expand(files, titles, descriptions, trackTypesStr).getPlaylist();
                                }
                            }
                        }
                    }
                    // Catches a cancel that arrived during expand(); any playlist it produced is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the playlist as it was before expansion,
                        // before the current playlist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlistWithNames);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. savePlaylist sets SAVING again and reports
                // ERROR_SAVING if there is no playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy are always
     * updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call on another thread sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Validates its inputs before creating the loader. On failure the status and an error
     * broadcast are set here, so callers do nothing more.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field so that onDestroy and a cancel request can reach this save.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                // Any IOException from the write becomes ERROR_SAVING plus an error broadcast
                // carrying the filename.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A job running while status is SAVING is left alone so the write can finish. In any other
        // status, a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null for a stale, missing, unreadable or cancelled file, and sets a status that
     * tells these cases apart. AudioService is notified only after a fresh read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before open(), so time spent opening is not counted in the
                // file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.isInterrupted()) {
                    long ageMillisecs = currentTimeMillisecs - storage.timestamp;
                    // For example, with the one-day default, a file stamped 2 days ago has an age
                    // of 172,800,000 ms, which is over the 86,400,000 ms limit, so it is STALE. A
                    // negative age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.isInterrupted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the current status, so every caller sets the failing status first.
     * Filename and id are attached only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}

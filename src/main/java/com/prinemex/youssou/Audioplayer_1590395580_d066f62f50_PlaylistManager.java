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
 * An {@link IntentService} subclass for loading/saving/expanding playlists.
 * Intent extras:
 *    FILENAME             - Filename to load/save playlist from/to.
 *    FILES_RES_ID         - Resource ID of the string array of track files.
 *    TITLES_RES_ID        - Resource ID of the string array of track titles.
 *    DESCRIPTIONS_RES_ID  - Resource ID of the string array of track descriptions.
 *    TRACK_TYPES_RES_ID   - Resource ID of the string array of track types.
 *    SAVE_AFTER_EXPANDING - If true, the expanded playlist is saved using FILENAME.
 *    MAX_AGE_MILLISECS    - max. age for loaded playlists.
 */
public class Audioplayer_1590395580_d066f62f50_PlaylistManager extends IntentService {

	// Actions this service can perform.
    public static final String ACTION_EXPAND = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED     = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED      = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR               = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                = "com.prinemex.youssou.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID            = "com.prinemex.youssou.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.prinemex.youssou.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.prinemex.youssou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.prinemex.youssou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.prinemex.youssou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.prinemex.youssou.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                  = "com.prinemex.youssou.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = "com.prinemex.youssou.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS                 = "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager";
    private static final String STATUS_KEY            = "STATUS";
    private volatile PlaylistStatus currentStatus     = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    static private Playlist lastPlaylist;             // The most recent Playlist loaded, expanded or set.
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1590395580_d066f62f50_PlaylistManager() {
        super("Audioplayer_1590395580_d066f62f50_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} for loading the playlist stored in filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395580_d066f62f50_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from file.
     * @param filename Filename of playlist to load.
     * @param maxAgeMillis Maximum age of the playlist file in milliseconds; 0 or less accepts any age.
     * @return the loaded Playlist, or null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader   = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStart    = System.currentTimeMillis();
                Playlist playlist = null;

                // Open the playlist file.
                loader.open(this, filename);

                // A cancelled open returns null and leaves the status to the caller; a file that is
                // not a playlist is a load error.
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // The age is measured from when loading started, so a slow open does not make
                    // the file look older. With a one-day limit, a file modified 25 hours earlier
                    // is stale.
                    long age = loadStart - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { // Negative ages count as stale too.
                        setStatus(PlaylistStatus.STALE);
                        // playlist is still null here, so a stale file yields null and the caller
                        // broadcasts PLAYLIST_NOT_LOADED with status STALE.
                        return playlist;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The status becomes FRESH before the service is notified and before the
                    // broadcast, so a receiver that reads the status already sees FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isInterrupted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                return playlist;
            } catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Read the most recent status stored in the shared preferences by this service.
     * @param context the application context.
     * @return the most recent status, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored string names no PlaylistStatus constant, so constants
            // must not be renamed while old values remain stored.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PREFS + '.';
    }

    /**
     * Store the Playlist that is saved by ACTION_SAVE and expanded by ACTION_EXPAND.
     * @param lastPlaylist the Playlist to keep a reference to.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audioplayer_1590395580_d066f62f50_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Save the playlist object to a file.
     * @param playlist the playlist object to save.
     * @param filename the filename to which the playlist will be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty or null filename, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast instead of attempting a write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist for writing; it replaces any load loader, which
        // onDestroy would otherwise cancel.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Save the current load/expand/save status.
    private void setStatus(final PlaylistStatus status) {
        currentStatus = status;
        // The status is written to shared preferences as well, so the static isBusy and
        // isExpanding checks can read it from other components without holding this instance.
        saveStatus(STATUS_KEY, currentStatus);
    }

    // Store the specified status in the shared preferences under the given key.
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows is sent.
                prefsEditor.commit();
            }
        }
    }

    // Broadcast successful loading of a playlist.
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is replaced only for a non-null playlist, before the broadcast goes
            // out, so receivers calling getLastPlaylist see this playlist.
            Audioplayer_1590395580_d066f62f50_PlaylistManager.lastPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    // Broadcast failed attempt to load a playlist.
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, currentStatus.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast successful expanding of a playlist.
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1590395580_d066f62f50_PlaylistManager.lastPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast successful saving of a playlist.
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast an error loading/expanding/saving a playlist.
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, currentStatus.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the most recent Playlist object that has been loaded, expanded or set.
     * @return The most recent Playlist loaded, expanded or set.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns true if the most recent status is EXPANDING.
     * @param context Application context.
     * @return  True if the most recent status is EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (Audioplayer_1590395580_d066f62f50_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the most recent status is LOADING or EXPANDING.
     * @param context Application context.
     * @return  True if the most recent status is LOADING or EXPANDING.
     */
    static boolean isBusyLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1590395580_d066f62f50_PlaylistManager.readStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Returns true if the most recent status is SAVING or EXPANDING.
     * @param context Application context.
     * @return  True if the most recent status is SAVING or EXPANDING.
     */
    static boolean isBusySaving(final ContextWrapper context) {
        final PlaylistStatus status = Audioplayer_1590395580_d066f62f50_PlaylistManager.readStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loader or expander that is still busy when the service is destroyed.
        if (currentStatus != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning()  || loader.isPending()))  loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename    = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the age limit is one day; createLoadIntent always passes 0, which
            // accepts a file of any age.
            final long   maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilli);
                // A cancel can arrive through onStartCommand while loadPlaylist runs on the worker
                // thread; any cancel flag wins over a loaded or missing playlist, and a cancelled
                // load is reported as an error.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled() )) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expanding works on the playlist most recently loaded, expanded or set; with none,
            // the intent fails with ERROR_EXPANDING and a broadcast that carries neither filename
            // nor playlist id.
            Playlist oldList = Audioplayer_1590395580_d066f62f50_PlaylistManager.getLastPlaylist();
            if (oldList != null) {
                final String oldId     = oldList.id;
                // A missing resource id defaults to 0, which getStringArray rejects with an
                // exception rather than returning an empty array, so callers must pass all four
                // ids.
                final int filesId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descr      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a non-empty filename as well as the flag; a missing
                // filename gives null here, so the guard in savePlaylist still rejects it.
                final boolean save   = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldList.id);
                    return;
                } else if (oldList != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(oldList.id, oldList.lastId);
                        if (expander != null) {
                            final String[] files =  resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descr);
                            final String[] trackTypesAr = resources.getStringArray(trackTypes);
                            expander.title = oldList.title;
                            expander.namespace = oldList.namespace;
                            expander.lastModified = oldList.lastModified;
                            expander.trackInfo = oldList.trackInfo;
                            playlist = expander.expand(files, titles, descriptions, trackTypesAr).getPlaylist();
                        }
                    }
                }

                // The cancel check comes before the success check, so a playlist built just before
                // a cancel is dropped and reported as CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is told about the old playlist, while the broadcast and
                    // lastPlaylist get the newly built one.
                    AudioService.onPlaylistExpanded(oldList);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audioplayer_1590395580_d066f62f50_PlaylistManager.getLastPlaylist(), filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it is received, stopping a running load or expansion
     * and this service.
     * @param intent the intent that was sent to this service.
     * @param   flags   Additional data about this request.
     * @param   startId A unique integer representing this specific request to
     *                  start.  Use with {@link #stopSelfResult(int)}.
     * @return the service return code.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on one worker thread, so a cancel is acted
        // on here, on the main thread, before it is queued behind a running job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)   loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // Calling super still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}

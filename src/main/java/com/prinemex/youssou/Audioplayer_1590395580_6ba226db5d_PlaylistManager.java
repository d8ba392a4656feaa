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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1590395580_6ba226db5d_PlaylistManager extends IntentService {
    // -------------------------------
    // C o n s t a n t s . . .
    // -------------------------------

    static private final String PREFIX = "com.prinemex.youssou.Audioplayer_1590395580_6ba226db5d.PlaylistManager";
    /**
     * Extras use a shorter prefix than actions, so callers must build extra keys from this prefix
     * rather than from PREFIX.
     */
    static private final String EXTRA_PREFIX = "com.prinemex.youssou.PlaylistManager";

    // Use this constant as action for {@link Intent} objects that will make PlaylistManager
    // load a playlist from internal storage.
    //
    static private final String ACTION_LOAD = PREFIX + ".action.LOAD";

    // Use this constant as action for {@link Intent} objects that will make PlaylistManager
    // expand the current playlist with the specified resources.
    //
    static private final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    // Use this constant as action for {@link Intent} objects that will make PlaylistManager
    // save the current playlist to the specified file in internal storage.
    //
    static private final String ACTION_SAVE = PREFIX + ".action.SAVE";

    // Use this constant as action for {@link Intent} objects that will make PlaylistManager
    // cancel its current activity, if any. Expansion and loading can only be cancelled.
    //
    static private final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Use this constant as extra parameter for {@link Intent} objects that will make PlaylistManager
    // expand the current playlist with the specified resources.
    //
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    // Use this constant as an extra parameter for {@link Intent} objects that will make PlaylistManager
    // save the current playlist to the specified file in internal storage.
    //
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    // Use this constant as an extra parameter for {@link Intent} objects that will make PlaylistManager
    // load the specified playlist file only if its age is less than or equal to the specified value.
    //
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // Used as an extra parameter for {@link Intent} objects broadcasted by PlaylistManager
    // to carry the ID of the playlist concerned.
    //
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    // Used as an extra parameter for {@link Intent} objects broadcasted by PlaylistManager
    // to carry its current status name.
    //
    static public final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Use this constant as an extra parameter for {@link Intent} objects that will make PlaylistManager
    // expand the current playlist, then save it to the specified file in internal storage.
    //
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // This constant represents the custom action for {@link Intent} objects broadcasted by this
    // service after a playlist has been successfully loaded from local storage.
    //
    static public final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";

    // This constant represents the custom action for {@link Intent} objects broadcasted by this
    // service after a playlist has been NOT loaded from local storage.
    //
    static public final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    // This constant represents the custom action for {@link Intent} objects broadcasted by this
    // service after an error occurred during loading or saving or expanding a playlist.
    //
    static public final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

    // This constant represents the custom action for {@link Intent} objects broadcasted by this
    // service after a playlist has been successfully saved to local storage.
    //
    static public final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    // This constant represents the custom action for {@link Intent} objects broadcasted by this
    // service after a playlist has been successfully expanded.
    //
    static public final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    // Name of internal {@link SharedPreferences} object this class uses.
    //
    static final private String SHARED_PREFS_NAME = PREFIX;

    // Name of shared preferences key used to keep track of the last activity performed
    // by this playlist manager.
    //
    static final private String KEY_STATUS = "STATUS";

    // -------------------------------
    // M e m b e r s . . .
    // -------------------------------

    // Playlist object currently loaded from or to be saved to internal storage.
    //
    static private Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread; both read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so every later request handled by this instance
     * sees itself as cancelled.
     */
    private  volatile boolean cancelled;

    // Broadcast sender.
    //
    private LocalBroadcastManager broadcaster;

    // -------------------------------
    // P u b l i c   M e t h o d s . . .
    // -------------------------------

    public Audioplayer_1590395580_6ba226db5d_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Audioplayer_1590395580_6ba226db5d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Performs the load, expand and save actions requested through {@link android.content.Intent} objects.
     * Only one action can be processed at a time, the others being queued.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent can arrive when the system restarts the service, so it is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load.
                //
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller gives no age; createLoadIntent passes 0,
                // which accepts any age.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails before any loader is created, so the
                // cancellation check below is never reached.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Runs synchronously on the worker thread; a cancel arriving meanwhile only marks
                // flags that are checked afterwards.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Check if loading has been cancelled.
                //
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    // A cancelled load is reported as an error even if a playlist was read, and
                    // currentPlaylist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced only on a successful load; a failed or stale load keeps the
                    // previous playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand.
                //
                setStatus(PlaylistStatus.EXPANDING);

                // The current playlist is the base of the expansion.
                //
                Playlist basePlaylist = currentPlaylist;

                // Expansion needs a base playlist, so a load or setCurrentPlaylist must come
                // first.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept before expansion so error broadcasts carry the base playlist's ID.
                final String extendedPlaylistId = basePlaylist.id;

                // A missing extra yields resource ID 0, and getStringArray then throws, because 0
                // is never a valid resource ID.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this check; savePlaylist later rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(playlistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Continues numbering from the base playlist's lastId, so expanded tracks
                        // follow its existing IDs.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.lastId);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The base playlist's metadata is copied so the expanded playlist
                            // keeps the same identity.
                            expander.title = basePlaylist.title;
                            expander.namespace = basePlaylist.namespace;
                            expander.lastModified = basePlaylist.lastModified;
                            expander.trackInfo = basePlaylist.trackInfo;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Check if expansion has been cancelled.
                //
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, extendedPlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the base playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        // Update the current playlist, and broadcast its unique ID.
                        //
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same thread after the expanded broadcast, so
                        // receivers get EXPANDED and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist to internal storage.
                            //
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } // (expandedPlaylist != null)
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, extendedPlaylistId);
                    }
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Save.
                //
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current when this request is handled, not when it was queued.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel.
                //
                // Cancelling is handled in onStartCommand.
            }
        }
    } // onHandleIntent

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread so that it takes effect at once instead of
            // waiting behind the queued work.
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is direct. No need to queue a cancel request.
                //
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the current handler returns; IntentService discards the
                // queued requests.
                stopSelf();
            }
            // Other commands are queued by the underlying IntentService object.
        }

        // The superclass still queues this intent, including a cancel, which onHandleIntent then
        // ignores.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcaster initialization.
        //
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ensure loader is not busy loading the playlist.
        //
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() ||
                        loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

            // If loader is busy saving a playlist, it will not be stopped.
            //
        }

        // Ensure expander is not expanding the playlist.
        //
        if (expander != null) {
            if (expander.isRunning() ||
                    expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // -------------------------------
    // P e r s i s t e n c e   M e t h o d s . . .
    // -------------------------------

    /**
     * Helper method to create a standard Intent object to make PlaylistManager load a playlist.
     *
     * @param context Context of the caller.
     * @param filename Full text name of the specified playlist file to be loaded.
     * @return The Intent object that makes PlaylistManager load the specified playlist file.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395580_6ba226db5d_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // force reloading the playlist, regardless of its age.

        return (intent);
    }

    /**
     * Loads the required playlist from local storage. In case the playlist does not exist,
     * cannot be read, or is older than the given maximum age, null is returned and the status
     * is updated accordingly.
     *
     * @param filename Full text name of the specified playlist file to be loaded.
     * @param maxAgeMillisecs Maximum accepted age of the playlist file; 0 or less accepts any age.
     * @return The loaded playlist, or null if the file cannot be loaded for some reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long currentTimestamp = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.isInterrupted()) {
                    // Loading interrupted.
                    if (loader.isInterrupted()) {
                        // A file that is not a playlist is a load error.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The current time is taken before open, so a file timestamp written during
                    // opening gives a small negative age.
                    final long ageMillisecs = currentTimestamp - loader.timestamp;

                    // Treat an expired (stale) playlist as not loaded.
                    //
                    if ((maxAgeMillisecs > 0) &&
                            ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // Runs on this worker thread, before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // (loader != null)

        return (playlist);
    }

    /**
     * The status is read from shared preferences, so other components see the last stored state
     * even when this service is not running.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs =
                wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS)) {
                // valueOf throws if the stored name is not a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }

    /**
     * @return Always "com.prinemex.youssou.Audioplayer_1590395580_6ba226db5d.PlaylistManager."
     */
    static public String getActionPrefix() {
        return (PREFIX + ".");
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1590395580_6ba226db5d_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Tells whether the last stored status is {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper ContextWrapper subclass, such as {@link android.app.Service} or {@link android.app.Activity}.
     * @return True if a playlist is being expanded, False otherwise.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * This and the other status checks read only the last stored value, which can be out of date
     * after the process dies mid-task.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Tells whether the last stored status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @param wrapper ContextWrapper subclass, such as {@link android.app.Service} or {@link android.app.Activity}.
     * @return True if a playlist is being saved or expanded, False otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Saves the specified playlist to the specified file in local storage.
     * Nothing is saved if the playlist is null or the filename is null or blank.
     *
     * @param playlist  playlist to be saved.
     * @param filename  full text name of the new playlist file to be saved.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later cancel or onDestroy acts on this save loader instead
            // of a load.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Called after a playlist has been successfully saved to the local storage.
     * Broadcasts the name of the saved file.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the current status of this service and stores it.
     *
     * @param status The new {@link PlaylistStatus}.
     */
    private void setStatus(final PlaylistStatus status) {
        // Set before storing, so a broadcastError that follows reads the new status.
        this.status = status;

        storeStatus(KEY_STATUS, status);
    }

    /**
     * Stores the specified {@link PlaylistStatus} into the shared preferences.
     *
     * @param name Name of the shared preference being stored.
     * @param status Status to be stored.
     */
    private void storeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            // Store data in preferences file.
            //
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit is synchronous, so the stored status is already up to date when
                // broadcasts go out.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message carrying the current status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();

        // Broadcast error.
        //
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers get the reason for the error from the status set just before.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Put filename in extra, only if it is not null.
        //
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Put unique ID of Playlist in extra, only if it is not null.
        //
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return The current {@link Playlist} instance this service is managing.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }
}

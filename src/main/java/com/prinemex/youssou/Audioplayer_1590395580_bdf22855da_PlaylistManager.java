/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents. The first three
 * run one at a time on the worker thread in onHandleIntent. CANCEL is acted on at once in
 * onStartCommand, which raises a flag and cancels the active loader or expander. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist call to have something to work on. Each stage is written to shared
 * preferences through setStatus, which lets the static helpers query progress without a service
 * instance.
 */
package com.prinemex.youssou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590395580_bdf22855da_PlaylistManager extends IntentService {
	public static final String BASE_PACKAGE				= "com.prinemex.youssou.Audioplayer_1590395580_bdf22855da.";
	public static final String ACTION_LOAD	  			= BASE_PACKAGE.concat("PlaylistManager.action.LOAD");
	public static final String ACTION_SAVE   			= BASE_PACKAGE.concat("PlaylistManager.action.SAVE"); 
	public static final String ACTION_EXPAND 			= BASE_PACKAGE.concat("PlaylistManager.action.EXPAND");
	public static final String ACTION_CANCEL			= BASE_PACKAGE.concat("PlaylistManager.action.CANCEL");
	public static final String EXTRA_FILENAME			= "com.prinemex.youssou.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID		= "com.prinemex.youssou.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID		= "com.prinemex.youssou.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.prinemex.youssou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID	= "com.prinemex.youssou.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS	     		= "com.prinemex.youssou.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID     	= "com.prinemex.youssou.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.youssou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS 	= "com.prinemex.youssou.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED  	= BASE_PACKAGE.concat("PlaylistManager.broadcast.PLAYLIST_LOADED");
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED 		= BASE_PACKAGE.concat("PlaylistManager.broadcast.PLAYLIST_SAVED");
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED 	= BASE_PACKAGE.concat("PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BASE_PACKAGE.concat("PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	public static final String BROADCAST_ACTION_ERROR   			= BASE_PACKAGE.concat("PlaylistManager.broadcast.ERROR");
	private static final String SHARED_PREFS_NAME = BASE_PACKAGE.concat("PlaylistManager");
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Default maximum age for ACTION_LOAD when the intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final int ONE_DAY_MILLISECS = 86400000;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is visible to the static accessors. It is
	 * replaced only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status last persisted by setStatus. sendError and the not-loaded
	 * broadcast read it to report why a request failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so that onStartCommand and onDestroy can cancel a load that is in progress
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audioplayer_1590395580_bdf22855da_PlaylistManager() {
		super("Audioplayer_1590395580_bdf22855da_PlaylistManager");	
	}
		
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590395580_bdf22855da_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age turns off the staleness check, because loadPlaylist compares ages only when
		// maxAgeMillis is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null whenever no playlist was read. The reason is left in status: STALE, NOT_FOUND
	 * or ERROR_LOADING, or still LOADING if the loader was cancelled. For example, with
	 * maxAgeMillis 86400000 and a stored timestamp two days old, the age is 172800000 and the
	 * method returns STALE. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before opening, so the age is measured against the moment the
				// request started.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled loader leaves status unchanged here, and onHandleIntent then reports
				// CANCELLED_LOADING.
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.isInterrupted()) {
						long ageMillis = now - playlistStore.timestamp;
						if (maxAgeMillis > 0L) {
							if (ageMillis < 0L || ageMillis > maxAgeMillis) {
								setStatus(PlaylistStatus.STALE);
								return playlist;
							}
						}
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // end if (playlistStore != null)
		return playlist;
	}

	
	/**
	 * Reads the persisted status, so callers without a service instance can see progress. It
	 * returns UNKNOWN when nothing has been stored yet. Stored values come from putStatus as enum
	 * names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return status;
	}

	
	public static String getPackagePrefix() {
		return BASE_PACKAGE.concat("PlaylistManager.");
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves only when the playlist is non-null and the filename is non-empty. A rejected input or
	 * an IOException falls through to the ERROR_SAVING status and the error broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
			filename     != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					// Returning here skips the error reporting that follows the if block.
					return;
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} // end if (playlistStore != null)
			else {
				return;
			}
		} // end if (playlist != null && filename not empty)
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	
	/**
	 * Keeps the field and the preferences in step. Each status change is therefore visible both to
	 * the broadcasts of this instance and to readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// right after sees the new value.
				editor.commit();
			}
		}
	}
	

	/**
	 * The broadcast always carries the current status name, so receivers can tell a cancellation
	 * from a load, expand or save error. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void sendError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}


    @Override
    public void onCreate() {
        super.onCreate();
		// Must be set before any intent is handled, because every result is sent through this
		// app-local broadcaster.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    
	@Override
	public void onDestroy() {
		// A loader is not cancelled while a save is running, so the write can finish. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isPending()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			} 
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent pass 0 here. Other senders that omit the extra
				// get a one-day limit.
				long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				else {
					Playlist playlist = 
						loadPlaylist(filename, maxAgeMillis);
					// Cancellation may come from the service flag or from the loader's or
					// expander's own state. Any of them overrides a successful read, and
					// currentPlaylist is left unchanged.
					if (cancelled ||
						(playlistStore    != null && playlistStore.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only on success, so a failed
								// load keeps the previous one available for EXPAND and SAVE.
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_FILENAME,    filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						}
						else {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
							// receivers why nothing was loaded.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or setCurrentPlaylist left
				// behind. If there is none, the request ends in ERROR_EXPANDING with no id.
				Playlist unexpanded = currentPlaylist;
				Playlist expanded = null;
				if (unexpanded != null) {
					String id = unexpanded.id;
					int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					String filename         = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion is turned off for an empty filename. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : 
							false;					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, unexpanded.id);
						return;
					}
					else {
						if (unexpanded != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander is kept in a field so it can be cancelled. It
								// receives the id, lastId, title, namespace, lastModified and
								// trackInfo of the unexpanded playlist, together with the four
								// resource arrays.
								playlistExpander = 
									new Playlist.PlaylistExpander(unexpanded.id, unexpanded.lastId);
								if (playlistExpander != null) {
									String[] files        = resources.getStringArray(filesResId);
									String[] titles       = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes   = resources.getStringArray(trackTypesResId);
									playlistExpander.title = unexpanded.title;
									playlistExpander.namespace   = unexpanded.namespace;
									playlistExpander.lastModified = unexpanded.lastModified;
									playlistExpander.trackInfo   = unexpanded.trackInfo;
									expanded = 
										playlistExpander.expand(files, 
														   titles, 
														   descriptions, 
														   trackTypes)
										.getPlaylist();
								} // end if (playlistExpander != null)
							} // end if (resources != null)
						} // end if (unexpanded != null)
					} // end if (!cancelled)
					// The check is repeated after expand returns, because a CANCEL can arrive
					// while expansion runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, id);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded playlist, while the broadcast
							// below carries the id of the expanded one.
							AudioService.onPlaylistExpanded(unexpanded);
							if (expanded != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Later SAVE requests now write the expanded playlist.
								currentPlaylist = expanded;
								newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(newIntent);
							}
							if (saveAfterExpanding) {
								// On this path the status moves from EXPANDED to SAVING, then to
								// SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, id);
						}
					} // end if (!cancelled)
				} // end if (unexpanded != null)
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				} // end if (unexpanded == null)	
			} // end if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. With no current playlist, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} // end if ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} // end if ACTION_CANCEL
		} // end if (intent != null)
	}
	

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker
	 * thread is still busy. The intent is still passed to super, where onHandleIntent treats
	 * CANCEL as a no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

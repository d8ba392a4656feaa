package com.prinemex.youssou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

/**
 * What the four player screens share: the track list, their playlist manager's load and expand,
 * the audio cache's actions on a track, and the track-info dialogs. A screen names its manager,
 * its string arrays and, when it shows track info, what a tap does.
 */
abstract class PlayerScreenActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.prinemex.youssou.PlaylistManager.extra.";

    final TrackAdapter adapter = new TrackAdapter(this);
    AudioCacheController cache;
    TrackInfoFetcher trackInfoFetcher;
    String infoTitle;
    String infoText;

    /** The manager's prefix of its actions and broadcasts. */
    abstract String managerPrefix();

    /** The manager's load intent for the file; it also names the manager and the file. */
    abstract Intent createLoadIntent(String filename);

    abstract boolean isLoadingOrExpanding();

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    /** The resource ids of the files, titles, descriptions and track types arrays. */
    abstract int[] playlistArrays();

    /** A tap on a track; the screens that show track info override it. */
    void onTrackClick(AudioItem item) {
    }

    /** The screen's showInfo flag: read where dialog 2 is built, cleared when it is dismissed. */
    boolean isInfoRequested() {
        return false;
    }

    void clearInfoRequest() {
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both just refresh the list from the manager's
            // stored playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // An empty playlist named after the screen is set before the expand request. The
                // four array ids are sent in playlistArrays() order.
                setPlaylist(new Playlist(screenName(), getTitle().toString()));
                int[] arrays = playlistArrays();
                startService(playlistIntent("action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.setTracks(getPlaylist().tracks);
            }
        }
    };

    private final AudioCacheListener cacheListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // The adapter is only notified on the UI thread, whatever thread reports the change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /** A cache file loaded after the screen bound the service brings the saved statuses. */
    private final BroadcastReceiver cacheLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<? extends AudioCacheController>) binder).getService();
            // One cache file per screen, for example "Audioplayer_1590395580_d066f62f50.cache".
            cache.setCurrentFile(screenName() + ".cache");
            cache.setListener(cacheListener);
            // Redraws the list so cached statuses appear once the service is bound.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_screen);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered before LOAD starts, so no broadcast from the manager is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        IntentFilter cacheLoaded = new IntentFilter("com.prinemex.youssou.AudioCache.broadcast.LOADED");
        cacheLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheLoadedReceiver, cacheLoaded);
        // A manager still busy, for example for a recreated screen, is not restarted. Its
        // broadcast still reaches the receiver registered above.
        if (!isLoadingOrExpanding()) {
            startService(playlistIntent("action.LOAD"));
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cancels only work the manager is still doing for this screen.
        if (isLoadingOrExpanding()) {
            startService(playlistIntent("action.CANCEL"));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheLoadedReceiver);
        if (cache != null) {
            // Detached before unbinding, so the service stops calling into this destroyed screen's
            // adapter.
            cache.setListener(null);
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** The manager's load intent for "<screen>.playlist", with the action of the given suffix. */
    private Intent playlistIntent(String action) {
        // For example, "Audioplayer_1590395580_d066f62f50.playlist" with the action
        // managerPrefix() + "action.LOAD".
        return createLoadIntent(screenName() + ".playlist").setAction(managerPrefix() + action);
    }

    /** The activity's simple name, which names its playlist and cache files. */
    String screenName() {
        // Renaming a screen class changes its playlist and cache file names, so files saved under
        // the old name are no longer found.
        return getClass().getSimpleName();
    }

    /** A long press downloads a track, cancels its download, or deletes its cached file. */
    boolean onTrackLongClick(AudioItem item) {
        if (cache == null) {
            // Returns false before the service is bound, so the long press is not consumed.
            return false;
        }
        CacheItem cacheItem = cache.getCacheItem(item.location);
        // QUEUED and DOWNLOADING cancel; READY, CANCELLED, ERROR, or DOWNLOADED without a complete
        // file start a new download.
        if (cacheItem.downloaded) {
            cache.removeCachedFile(item.location);
        } else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
            cache.cancelDownload(item.location);
        } else {
            cache.download(item.location);
        }
        return true;
    }

    /** Shows dialog 3 while the track's tags are read. */
    void fetchTrackInfo(AudioItem item, TrackInfoFetcher.ResultListener listener) {
        // Dialog 3 is shown before the fetch starts. Every result path removes it.
        showDialog(3);
        trackInfoFetcher = new TrackInfoFetcher();
        trackInfoFetcher.fetch(item.location, listener);
    }

    /** Sets the info dialog's title and its text: the tags that are known, then extra and detail. */
    void setInfo(String title, String artist, String album, String genre, String extra, String detail) {
        infoTitle = title;
        StringBuilder text = new StringBuilder();
        appendLine(text, TextUtils.isEmpty(artist) ? null : getString(R.string.info_artist, artist));
        appendLine(text, TextUtils.isEmpty(album) ? null : getString(R.string.info_album, album));
        appendLine(text, TextUtils.isEmpty(genre) ? null : getString(R.string.info_genre, genre));
        appendLine(text, extra);
        appendLine(text, detail);
        infoText = text.toString();
    }

    private static void appendLine(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            // A newline goes only between lines, and null or empty lines are skipped. For example,
            // artist "A", genre "" and detail "x" give the artist line, then "\nx".
            text.append(text.length() > 0 ? "\n" : "").append(line);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.fetching_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // With the flag cleared, this falls to super, which builds no dialog.
        if (id == 2 && isInfoRequested()) {
            Dialog info = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After dismissal, dialog 2 is built again only when a new tap sets the flag.
                    clearInfoRequest();
                }
            });
            return info;
        }
        return super.onCreateDialog(id);
    }
}

/*
 * Drives the four PlaylistManager service variants through started intents whose actions (LOAD,
 * EXPAND, SAVE, CANCEL) carry a per-variant prefix, and reads their answers from local broadcasts.
 * listen registers a receiver that collects every result broadcast into received, and await polls
 * that list. Because await returns the first match, tests clear or remove entries between steps.
 * The variants keep their playlist in static state set and read through current and setCurrent,
 * and the d066f62f50 variant stores its status in SharedPreferences. Files are written and read
 * through Playlist.PlaylistLoader in the app's private file area.
 */
package com.prinemex.youssou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for all variants, while action names carry the variant.
     */
    private static final String EXTRA = "com.prinemex.youssou.PlaylistManager.extra.";
    private Application app;
    private AndroidSystem system;
    /**
     * A copy-on-write list lets find iterate while onReceive appends.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem();
    }

    /**
     * The prefix is derived from the class name: Audioplayer_1590395580_6ba226db5d_PlaylistManager
     * becomes com.prinemex.youssou.Audioplayer_1590395580_6ba226db5d.PlaylistManager. with a
     * trailing dot. Receivers are never unregistered, so each call within a test adds one more.
     */
    private String listen(Class<?> manager) {
        String prefix = "com.prinemex.youssou." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT keeps broadcasts
        // that carry it matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return prefix;
    }

    /**
     * Waits up to 5000 ms, ignoring runUntil's result, and then fails with the action as the
     * message if nothing arrived.
     */
    private Intent await(String action) {
        system.runUntil(() -> find(action) != null, 5000);
        Intent intent = find(action);
        assertNotNull(action, intent);
        return intent;
    }

    /**
     * Returns the earliest matching broadcast, or null if there is none.
     */
    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        String prefix = listen(Audioplayer_1590395580_6ba226db5d_PlaylistManager.class);
        Playlist saved = new Playlist("id1", "Title");
        AudioItem item = new AudioItem();
        item.title = "One";
        saved.tracks.add(item);
        new Playlist.PlaylistLoader(saved).save(app, "a.playlist");

        // createLoadIntent builds the LOAD request for the given file.
        system.start(Audioplayer_1590395580_6ba226db5d_PlaylistManager.createLoadIntent(app, "a.playlist"));
        Intent loaded = await(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("a.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590395580_6ba226db5d_PlaylistManager.getCurrentPlaylist();
        assertEquals("One", current.tracks.get(0).title);
        // The loaded playlist must be the very object handed to AudioService, not a copy.
        assertSame(current, AudioService.getPlaylist());
    }

    @Test
    public void eachVariantExpandsSavesAndLoadsBack() {
        Class<?>[] managers = {Audioplayer_1590395580_6ba226db5d_PlaylistManager.class,
                Audioplayer_1590395580_bdf22855da_PlaylistManager.class,
                Audioplayer_1590395580_d066f62f50_PlaylistManager.class,
                Audioplayer_1590395580_30932cbb7a_PlaylistManager.class};
        int[][] arrays = {
                {R.array.files_6ba226db5d, R.array.titles_6ba226db5d, R.array.descriptions_6ba226db5d, R.array.track_types_6ba226db5d},
                {R.array.files_bdf22855da, R.array.titles_bdf22855da, R.array.descriptions_bdf22855da, R.array.track_types_bdf22855da},
                {R.array.files_d066f62f50, R.array.titles_d066f62f50, R.array.descriptions_d066f62f50, R.array.track_types_d066f62f50},
                {R.array.files_30932cbb7a, R.array.titles_30932cbb7a, R.array.descriptions_30932cbb7a, R.array.track_types_30932cbb7a}};
        // The four variants share received, which is cleared at the end of each pass.
        for (int m = 0; m < managers.length; m++) {
            String prefix = listen(managers[m]);
            Playlist base = new Playlist("base" + m, "Base");
            // Expanded tracks number on from lastId. With three titles, the ids are 8, 9 and 10,
            // and the last is 7 + 3.
            base.lastId = 7;
            // Index 2 (d066f62f50) uses setLastPlaylist; see setCurrent.
            setCurrent(m, base);
            Intent expand = intent(managers[m], prefix + "action.EXPAND", "e" + m + ".playlist");
            String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
            for (int k = 0; k < keys.length; k++) {
                expand.putExtra(EXTRA + keys[k], arrays[m][k]);
            }
            // With this flag, a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED for the same
            // file.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            system.start(expand);
            assertEquals("base" + m, await(prefix + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            await(prefix + "broadcast.PLAYLIST_SAVED");
            Playlist expanded = current(m);
            String[] titles = app.getResources().getStringArray(arrays[m][1]);
            assertEquals(titles.length, expanded.tracks.size());
            // The last track's title, description, location and type come from the same index of
            // the four arrays.
            AudioItem last = expanded.tracks.get(titles.length - 1);
            assertEquals(7 + titles.length, last.id);
            assertEquals(titles[titles.length - 1], last.title);
            assertEquals(app.getResources().getStringArray(arrays[m][2])[titles.length - 1], last.description);
            assertEquals(app.getResources().getStringArray(arrays[m][0])[titles.length - 1], last.location);
            assertEquals(app.getResources().getStringArray(arrays[m][3])[titles.length - 1], last.type);

            // The current playlist and the old broadcasts are cleared, so only the file can supply
            // the loaded tracks.
            setCurrent(m, null);
            received.clear();
            system.start(intent(managers[m], prefix + "action.LOAD", "e" + m + ".playlist"));
            await(prefix + "broadcast.PLAYLIST_LOADED");
            assertEquals(last.title, current(m).tracks.get(titles.length - 1).title);

            received.clear();
            // SAVE writes the current playlist under a new name, checked by the file's existence.
            system.start(intent(managers[m], prefix + "action.SAVE", "copy" + m + ".playlist"));
            await(prefix + "broadcast.PLAYLIST_SAVED");
            assertTrue(app.getFileStreamPath("copy" + m + ".playlist").exists());
            received.clear();
        }
    }

    @Test
    public void loadErrorsTellWhy() throws Exception {
        String bdf = listen(Audioplayer_1590395580_bdf22855da_PlaylistManager.class);
        system.start(intent(Audioplayer_1590395580_bdf22855da_PlaylistManager.class, bdf + "action.LOAD", "none.playlist"));
        // A missing file reports NOT_FOUND inside PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", await(bdf + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        received.clear();
        try (OutputStream out = app.openFileOutput("text.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        system.start(intent(Audioplayer_1590395580_bdf22855da_PlaylistManager.class, bdf + "action.LOAD", "text.playlist"));
        // A file that exists but does not parse reports ERROR_LOADING.
        assertEquals("ERROR_LOADING", await(bdf + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A failed load must leave this variant not loading or expanding.
        assertFalse(Audioplayer_1590395580_bdf22855da_PlaylistManager.isLoadingOrExpanding(app));

        String d066 = listen(Audioplayer_1590395580_d066f62f50_PlaylistManager.class);
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).save(app, "old.playlist");
        // Sleeping 5 ms makes the file older than the 1 ms limit set below, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = intent(Audioplayer_1590395580_d066f62f50_PlaylistManager.class, d066 + "action.LOAD", "old.playlist");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        system.start(stale);
        assertEquals("STALE", await(d066 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        String v309 = listen(Audioplayer_1590395580_30932cbb7a_PlaylistManager.class);
        system.start(intent(Audioplayer_1590395580_30932cbb7a_PlaylistManager.class, v309 + "action.LOAD", ""));
        // With an empty file name this variant answers on ERROR, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", await(v309 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        String v6ba = listen(Audioplayer_1590395580_6ba226db5d_PlaylistManager.class);
        // With no current playlist, EXPAND has nothing to add tracks to and reports
        // ERROR_EXPANDING; SAVE below likewise reports ERROR_SAVING.
        Audioplayer_1590395580_6ba226db5d_PlaylistManager.setCurrentPlaylist(null);
        system.start(intent(Audioplayer_1590395580_6ba226db5d_PlaylistManager.class, v6ba + "action.EXPAND", "x.playlist"));
        assertEquals("ERROR_EXPANDING", await(v6ba + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        String bdf = listen(Audioplayer_1590395580_bdf22855da_PlaylistManager.class);
        Audioplayer_1590395580_bdf22855da_PlaylistManager.setCurrentPlaylist(null);
        system.start(intent(Audioplayer_1590395580_bdf22855da_PlaylistManager.class, bdf + "action.SAVE", "x.playlist"));
        assertEquals("ERROR_SAVING", await(bdf + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadAndAnExpansion() throws Exception {
        Class<Audioplayer_1590395580_d066f62f50_PlaylistManager> managerClass = Audioplayer_1590395580_d066f62f50_PlaylistManager.class;
        String prefix = listen(managerClass);
        Playlist playlist = new Playlist("c", "C");
        new Playlist.PlaylistLoader(playlist).save(app, "c.playlist");
        Audioplayer_1590395580_d066f62f50_PlaylistManager.setLastPlaylist(playlist);
        // Bound, so that the cancel's stopSelf leaves it running; its worker is held while the
        // requests queue up, so that the cancel comes during them.
        Audioplayer_1590395580_d066f62f50_PlaylistManager manager = system.bind(managerClass);
        // The worker looper is read from a private field by reflection and paused, so all three
        // requests queue before any runs.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        system.start(intent(managerClass, prefix + "action.LOAD", "c.playlist"));
        system.start(intent(managerClass, prefix + "action.EXPAND", "c.playlist"));
        // CANCEL needs no file, so its FILENAME extra is null.
        system.start(intent(managerClass, prefix + "action.CANCEL", null));
        shadowOf(worker).unPause();

        // The cancel ends both queued requests, giving two ERROR broadcasts in order. The first is
        // removed so await finds the second.
        assertEquals("CANCELLED_LOADING", await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        received.remove(find(prefix + "broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        system.settle();
        // The stored status is the one from the last cancelled step.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1590395580_d066f62f50_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusChecksReadTheLastStoredStatus() {
        // The prefs file name is the variant's prefix without its trailing dot; STATUS holds the
        // enum name as a string.
        SharedPreferences prefs = app.getSharedPreferences(
                "com.prinemex.youssou.Audioplayer_1590395580_d066f62f50.PlaylistManager", Context.MODE_PRIVATE);
        // With no STATUS stored, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1590395580_d066f62f50_PlaylistManager.readStatus(app));
        // commit writes synchronously, so the checks just after see the new value.
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audioplayer_1590395580_d066f62f50_PlaylistManager.isBusyLoading(app));
        assertFalse(Audioplayer_1590395580_d066f62f50_PlaylistManager.isBusySaving(app));
        assertFalse(Audioplayer_1590395580_d066f62f50_PlaylistManager.isExpanding(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audioplayer_1590395580_d066f62f50_PlaylistManager.isBusyLoading(app));
        assertTrue(Audioplayer_1590395580_d066f62f50_PlaylistManager.isBusySaving(app));
    }

    /**
     * The intent names the manager class, so it reaches that service directly; the file name may
     * be null.
     */
    private Intent intent(Class<?> manager, String action, String filename) {
        Intent intent = new Intent(action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Index 2 reads getLastPlaylist, and default covers index 3 and any other number.
     */
    private static Playlist current(int manager) {
        switch (manager) {
            case 0: return Audioplayer_1590395580_6ba226db5d_PlaylistManager.getCurrentPlaylist();
            case 1: return Audioplayer_1590395580_bdf22855da_PlaylistManager.getCurrentPlaylist();
            case 2: return Audioplayer_1590395580_d066f62f50_PlaylistManager.getLastPlaylist();
            default: return Audioplayer_1590395580_30932cbb7a_PlaylistManager.getCurrentPlaylist();
        }
    }

    private static void setCurrent(int manager, Playlist playlist) {
        switch (manager) {
            case 0: Audioplayer_1590395580_6ba226db5d_PlaylistManager.setCurrentPlaylist(playlist); break;
            case 1: Audioplayer_1590395580_bdf22855da_PlaylistManager.setCurrentPlaylist(playlist); break;
            case 2: Audioplayer_1590395580_d066f62f50_PlaylistManager.setLastPlaylist(playlist); break;
            default: Audioplayer_1590395580_30932cbb7a_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }
}

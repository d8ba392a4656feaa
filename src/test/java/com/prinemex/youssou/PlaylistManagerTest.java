package com.prinemex.youssou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.prinemex.youssou.PlaylistManager.extra.";
    private Application app;
    private AndroidSystem system;
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem();
    }

    private String listen(Class<?> manager) {
        String prefix = "com.prinemex.youssou." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return prefix;
    }

    private Intent await(String action) {
        system.runUntil(() -> find(action) != null, 5000);
        Intent intent = find(action);
        assertNotNull(action, intent);
        return intent;
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith(action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        listen(Audioplayer_1590395580_6ba226db5d_PlaylistManager.class);
        Playlist saved = new Playlist("id1", "Title");
        AudioItem item = new AudioItem();
        item.id = 1;
        item.title = "One";
        item.location = "http://localhost/one.mp3";
        saved.tracks.add(item);
        saved.lastId = 1;
        new Playlist.PlaylistLoader(saved).save(app, "a.playlist");

        system.start(Audioplayer_1590395580_6ba226db5d_PlaylistManager.createLoadIntent(app, "a.playlist"));
        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals("a.playlist", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1590395580_6ba226db5d_PlaylistManager.getCurrentPlaylist();
        assertEquals("One", current.tracks.get(0).title);
        assertSame(current, AudioService.getPlaylist());
    }

    @Test
    public void aMissingFileIsNotFound() {
        listen(Audioplayer_1590395580_bdf22855da_PlaylistManager.class);
        system.start(Audioplayer_1590395580_bdf22855da_PlaylistManager.createLoadIntent(app, "none.playlist"));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        system.settle();
    }
}

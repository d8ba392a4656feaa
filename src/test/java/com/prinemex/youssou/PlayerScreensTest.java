/*
 * Runs each of the four player screens under Robolectric on a 360x640 dp xhdpi display. It checks
 * that a screen first fills its three-row grid from resource arrays and then, once destroyed,
 * loads the saved playlist on the next start. It also checks that a tap shows a progress dialog
 * followed by an info dialog or a toast, and that a long press downloads a track to the cache,
 * deletes it, or reports a failed download. Every wait goes through AndroidSystem.runUntil, which
 * the tests pair with settle so background work finishes before the next step.
 */
package com.prinemex.youssou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerScreensTest {
    /**
     * A fresh AndroidSystem per test, with AudioCacheService bound in setUp before any screen is
     * built.
     */
    private Application app;
    private AndroidSystem system;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = new AndroidSystem();
        system.bind(AudioCacheService.class);
    }

    /**
     * Builds the screen through setup (create, start, resume). It then waits up to 5000 ms for
     * exactly three track rows, so every screen opened here must list three tracks. Idling the
     * main looper 100 ms afterwards lets the grid lay out, so child widths are real. The
     * controller is returned so the caller can pause, stop and destroy the screen.
     */
    private ActivityController<? extends PlayerScreenActivity> open(Class<? extends PlayerScreenActivity> screen) {
        ActivityController<? extends PlayerScreenActivity> controller = Robolectric.buildActivity(screen).setup();
        assertTrue(system.runUntil(() -> trackList(controller.get()).getChildCount() == 3, 5000));
        system.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /**
     * Every screen must hold a RecyclerView with id track_list, or the cast fails.
     */
    private static RecyclerView trackList(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.track_list);
    }

    /**
     * The index counts attached child views, not adapter positions, which match here only because
     * all three rows fit on screen.
     */
    private static String text(Activity screen, int track, int id) {
        return ((TextView) trackList(screen).getChildAt(track).findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenExpandsItsArraysOnceThenLoadsTheSavedPlaylist() throws Exception {
        // Row s of titles belongs to screens[s], so the two arrays must stay in the same order.
        String[][] titles = {{"Sunrise", "Daybreak", "Morning light"}, {"River", "Stream", "Waterfall"},
                {"First step", "Second step", "Third step"}, {"Red", "Green", "Blue"}};
        Class<?>[] screens = {Audioplayer_1590395580_6ba226db5d.class, Audioplayer_1590395580_bdf22855da.class,
                Audioplayer_1590395580_d066f62f50.class, Audioplayer_1590395580_30932cbb7a.class};
        for (int s = 0; s < screens.length; s++) {
            ActivityController<? extends PlayerScreenActivity> first = open(screens[s].asSubclass(PlayerScreenActivity.class));
            PlayerScreenActivity screen = first.get();
            for (int i = 0; i < 3; i++) {
                assertEquals(titles[s][i], text(screen, i, R.id.track_title));
            }
            // Only the first row's status is checked; a fresh screen has nothing cached.
            assertEquals("Not downloaded", text(screen, 0, R.id.track_status));
            // Two columns of half the list's width on this screen.
            RecyclerView list = trackList(screen);
            assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
            // Child width is half the inner width, rounded down by integer division. For example,
            // a 720 px list with 16 px padding on each side gives (720 - 32) / 2 = 344 px per
            // column.
            assertEquals((list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()) / 2, list.getChildAt(1).getWidth());
            // The second column starts exactly where the first ends, so no margin or decoration
            // sits between them.
            assertEquals(list.getChildAt(0).getRight(), list.getChildAt(1).getLeft());
            // Destroying the screen writes its playlist; settle lets that write finish before the
            // file is read below.
            first.pause().stop().destroy();
            system.settle();

            // The saved playlist is what the next start shows.
            String file = screens[s].getSimpleName() + ".playlist";
            // open must come before read on the same loader.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, file);
            Playlist saved = loader.read(app);
            // Id and title are joined into one string, so a failure shows both. The id is the
            // screen's simple class name, and the title is the activity title.
            assertEquals(screens[s].getSimpleName() + " " + screen.getTitle(), saved.id + " " + saved.title);
            saved.tracks.get(0).title = "Saved";
            // Overwrites the same file with a changed first title, so "Saved" on the next start
            // proves the screen read this file rather than its arrays.
            new Playlist.PlaylistLoader(saved).save(app, file);
            ActivityController<? extends PlayerScreenActivity> next = open(screens[s].asSubclass(PlayerScreenActivity.class));
            assertEquals("Saved", text(next.get(), 0, R.id.track_title));
            // The screen is destroyed and settled so the next loop pass starts with no live
            // screen.
            next.pause().stop().destroy();
            system.settle();
        }
    }

    @Test
    public void aTapShowsTheTagsOrTheDescriptionOrAToast() {
        // Metadata is keyed by the exact source string, so this relies on the first track of
        // 6ba226db5d pointing at this URL.
        String tagged = "http://localhost:8088/tone-440.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Youssou");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // Setting this source as the data source will throw, with "connection refused" as the
        // message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8088/tone-659.mp3",
                new HashMap<>()), new IllegalArgumentException("connection refused"));

        Audioplayer_1590395580_6ba226db5d screen = (Audioplayer_1590395580_6ba226db5d) open(Audioplayer_1590395580_6ba226db5d.class).get();
        trackList(screen).getChildAt(0).performClick();
        // The progress dialog is already showing right after the click, before any background work
        // has run.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // A ProgressDialog is itself an AlertDialog, so the wait ends only when a different kind
        // of dialog is the latest.
        assertTrue(system.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertEquals(null, shadowOf(screen).getDialogById(3));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sunrise", shadowOf(info).getTitle().toString());
        // Tag lines come first, each ending in a newline, followed by the track's description.
        assertEquals("Artist: Youssou\nGenre: Ambient\nA calm tone to start the day.", shadowOf(info).getMessage().toString());
        info.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the info dialog and idling the looper must clear showInfo.
        assertFalse(screen.showInfo);

        // No tags: the title and the description only.
        PlayerScreenActivity untagged = open(Audioplayer_1590395580_bdf22855da.class).get();
        trackList(untagged).getChildAt(1).performClick();
        // The earlier info dialog stays the latest until a new one appears, so it is excluded
        // explicitly.
        assertTrue(system.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != info
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000));
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream", shadowOf(plain).getTitle().toString());
        // With no tags registered, the message is the description alone.
        assertEquals("A middle tone that runs.", shadowOf(plain).getMessage().toString());

        // A source that cannot be opened: a toast instead of the dialog.
        Audioplayer_1590395580_d066f62f50 unreachable = (Audioplayer_1590395580_d066f62f50) open(Audioplayer_1590395580_d066f62f50.class).get();
        trackList(unreachable).getChildAt(2).performClick();
        assertTrue(system.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        // The failed source yields the unable_to_get_track_info string instead of an info dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(unreachable).getDialogById(3));
        // The exception message is kept on the screen in lastErrorMessage.
        assertTrue(unreachable.lastErrorMessage.contains("connection refused"));

    }

    @Test
    public void aLongPressDownloadsThenDeletesAndShowsAnError() throws Exception {
        // Port 0 lets the system pick a free port, read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] audio = new byte[2048];
        // Every path gets the same 2048 zero bytes with status 200, so any track URL on this
        // server downloads.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        // The screen loads its saved playlist, whose tracks are on this server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The id and file name use the screen's simple class name, so the screen loads these three
        // server tracks instead of its arrays.
        Playlist playlist = new Playlist("Audioplayer_1590395580_30932cbb7a", "Player");
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            AudioItem item = new AudioItem();
            item.title = name;
            item.location = base + name;
            playlist.tracks.add(item);
        }
        new Playlist.PlaylistLoader(playlist).save(app, "Audioplayer_1590395580_30932cbb7a.playlist");
        ActivityController<? extends PlayerScreenActivity> first = open(Audioplayer_1590395580_30932cbb7a.class);
        PlayerScreenActivity screen = first.get();
        trackList(screen).getChildAt(0).performLongClick();
        // Downloading runs in the background, so the status row is polled for up to 10 s.
        assertTrue(system.runUntil(() -> "Downloaded".equals(text(screen, 0, R.id.track_status)), 10000));
        // The cache entry is looked up by track URL; its file must hold exactly the bytes served.
        File cached = new File(screen.cache.getCacheItem(base + "a.mp3").filePath);
        assertEquals(audio.length, cached.length());

        // In a new process the screen shows the status from the saved cache file.
        first.pause().stop().destroy();
        // Restarting the service stands in for a new process, so the Downloaded status below must
        // come from the cache file, not from memory.
        system.restart(AudioCacheService.class);
        system.settle();
        // The map is registered under the screen's ".cache" file name before the screen opens.
        AudioCacheService.registerCacheMap("Audioplayer_1590395580_30932cbb7a.cache", null);
        PlayerScreenActivity next = open(Audioplayer_1590395580_30932cbb7a.class).get();
        assertTrue(system.runUntil(() -> "Downloaded".equals(text(next, 0, R.id.track_status)), 10000));

        // A long press on a downloaded track deletes it rather than downloading it again.
        trackList(next).getChildAt(0).performLongClick();
        assertTrue(system.runUntil(() -> "Not downloaded".equals(text(next, 0, R.id.track_status)), 10000));
        assertFalse(cached.exists());

        // With the server stopped, the second track's download cannot complete and its row must
        // show "Download failed".
        server.stop(0);
        trackList(next).getChildAt(1).performLongClick();
        assertTrue(system.runUntil(() -> "Download failed".equals(text(next, 1, R.id.track_status)), 10000));
    }

    /**
     * These cases fit the list width divided by 360 px, rounded down: 720 gives 2, 1100 gives 3
     * and 1440 gives 4. A width of 500 still expects 2, the count passed to the constructor.
     */
    @Test
    public void columnsFollowTheListWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is 720 px wide: two columns of 360 px are the target.
        int[][] widthsAndColumns = {{500, 2}, {720, 2}, {1100, 3}, {1440, 4}};
        for (int[] widthAndColumns : widthsAndColumns) {
            // A new list and manager for each width, so no span count carries over between cases.
            RecyclerView list = new RecyclerView(activity);
            ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
            list.setLayoutManager(layout);
            // layout sets the size directly; the list is never attached to a window, so
            // onAttachedToWindow is called by hand.
            list.layout(0, 0, widthAndColumns[0], 100);
            layout.onAttachedToWindow(list);
            assertEquals("width " + widthAndColumns[0], widthAndColumns[1], layout.getSpanCount());
            // Back on the screen: the same columns, not more.
            layout.onDetachedFromWindow(list, null);
            // Detaching and attaching again must not change the count, for example by adding
            // columns on top of the previous ones.
            layout.onAttachedToWindow(list);
            assertEquals("again " + widthAndColumns[0], widthAndColumns[1], layout.getSpanCount());
        }
    }
}

/*
 * Robolectric tests run Audio620415 from its launcher intent, with each media source reporting a
 * five-second prepared track. A LocalHttpServer is made per test in the constructor and closed in
 * tearDown. The tests cover the rows and playback, and track info dialogs for a tagged asset and
 * for streams, including a server that answers with a page that is not a status line. They also
 * cover the playlist manager's expand, save and load round trip, and cache download-and-play,
 * rewind and delete. The controller is kept so a test can stop and start the activity again, which
 * binds the cache service anew.
 */
package com.mivorio.dev781143.app1039984;

import static com.mivorio.dev781143.app1039984.TestServices.row;
import static com.mivorio.dev781143.app1039984.TestServices.selectInRowMenu;
import static com.mivorio.dev781143.app1039984.TestServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio620415 as the launcher opens it, with AudioService, AudioCacheService and its playlist
 * manager running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620415Test {
    private static final String P = "com.mivorio.dev781143.app1039984.";
    /**
     * All broadcast actions of this screen's playlist manager begin with this prefix.
     */
    private static final String PM = P + "Audio620415.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test has its own server, opened here and
     * closed in tearDown.
     */
    private final LocalHttpServer server;
    private TestServices services;
    /**
     * Kept so a test can stop and restart the activity.
     */
    private ActivityController<Audio620415> controller;
    private Audio620415 screen;

    public Audio620415Test() throws Exception {
        server = new LocalHttpServer();
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        services = new TestServices(app);
        controller = Robolectric.buildActivity(Audio620415.class, services.launch(Audio620415.class)).setup();
        screen = controller.get();
        services.run();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Returns the adapter's own item object, so a test can change its uri before the screen reads
     * it.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Asks for the row's track info and waits for dialog 2; returns its content. */
    private View trackInfo(int position) {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes.
        screen.removeDialog(2);
        // The flag is reset so the wait below sees only the dialog raised by this call.
        screen.showingTrackInfo = false;
        selectInRowMenu(screen, position, 6);
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensFromTheLauncherAndPlaysATappedRow() {
        assertEquals("Audio 620415", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Chime", text(row(screen, 0), R.id.row_title));
        assertEquals("Live radio", text(row(screen, 2), R.id.row_title));
        row(screen, 0).performClick();
        services.run();
        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        View info = trackInfo(0);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // For an asset, neither a lookup task nor an item being fetched is left behind.
        assertNull(screen.trackInfoTask);
        assertNull(screen.gettingTrackItem);

        // Without an item to look up, dialog 3 closes with a toast.
        screen.showDialog(3);
        BroadcastLog.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamInfoAndAServerWithoutStatusLine() throws Exception {
        // The assertions take 12 listeners, 9 of them unique, and the song Artist - Song from this
        // body.
        server.serve("/7.html", "text/html", 200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes());
        // Pointing row 2's item at the local server makes the lookup ask that server for its
        // status page.
        item(2).uri = server.url("/live");
        View info = trackInfo(2);
        String nl = System.lineSeparator();
        assertEquals("Live radio" + nl + nl + "Artist - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        // For a stream, the artist field is hidden and the song goes into the title.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // A server that answers with another page is marked, and not asked again.
        try (LocalHttpServer other = new LocalHttpServer()) {
            // This page has no status line; its counter shows how often it was requested.
            AtomicInteger hits = other.serve("/7.html", "text/html", 200, "<html><body>Not here</body></html>".getBytes());
            item(2).uri = other.url("/live");
            info = trackInfo(2);
            assertEquals("Live radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The screen records the uri whose server gave the bad page. The next dialog for that
            // uri makes no new request, so hits stays at 1.
            assertEquals(item(2).uri, screen.lastBadHtml);
            info = trackInfo(2);
            assertEquals("Live radio", text(info, R.id.title_text));
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void managerExpandsSavesAndLoadsThePlaylist() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        try (BroadcastLog log = new BroadcastLog(app, PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED", PM + "PLAYLIST_SAVED", PM + "PLAYLIST_LOADED")) {
            // No saved copy: the screen has the manager expand its arrays, which it then saves.
            app.startService(Audio620415_PlaylistManager.createLoadIntent(app, "Audio620415_playlist.json"));
            BroadcastLog.waitFor(() -> {
                services.run();
                return log.actions().contains(PM + "PLAYLIST_SAVED");
            });
            // The first logged broadcast is the not-loaded one, with status NOT_FOUND.
            assertEquals(PlaylistStatus.NOT_FOUND.name(), log.intents.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
            assertTrue(new File(app.getFilesDir(), "Audio620415_playlist.json").exists());
            Playlist expanded = Audio620415_PlaylistManager.getCurrentPlaylist();
            assertSame(expanded.getItem(2), adapter.getItem(2));
            assertEquals(Audio620415.class.getName(), expanded.playlistId);
            assertEquals("Audio620415/playlist_3", expanded.title);

            // The saved copy loads and replaces the screen's, which the screen saves again.
            log.intents.clear();
            app.startService(Audio620415_PlaylistManager.createLoadIntent(app, "Audio620415_playlist.json"));
            BroadcastLog.waitFor(() -> {
                services.run();
                // The wait is for another save, because the screen saves the loaded playlist
                // again; the loaded broadcast must come before that save.
                return log.actions().contains(PM + "PLAYLIST_SAVED");
            });
            assertEquals(PM + "PLAYLIST_LOADED", log.intents.get(0).getAction());
            Playlist loaded = Audio620415_PlaylistManager.getCurrentPlaylist();
            assertNotSame(expanded, loaded);
            assertTrue(loaded.isEqualTo(expanded));
            assertSame(loaded.getItem(0), adapter.getItem(0));
            // AudioService holds the same loaded instance, not a copy.
            assertSame(loaded, services.get(AudioService.class).getPlaylist());
        }
    }

    @Test
    public void downloadPlayAndDeleteGoToTheBoundCacheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server serves a small file so the download can finish.
        server.serve("/evening.mp3", "audio/mpeg", 200, "evening".getBytes());
        String uri = server.url("/evening.mp3");
        item(1).uri = uri;
        AudioCacheService cache = services.get(AudioCacheService.class);

        // Each start binds the cache service, whose sync pass resets an entry without its file.
        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // Stopping and starting binds the cache service again, which runs its sync pass over the
        // entry just set.
        controller.stop().start();
        services.run();
        BroadcastLog.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.NONE);

        // Download and play: the download goes straight to the downloader, then the track plays.
        selectInRowMenu(screen, 1, 11);
        // Peeking checks the target without taking the intent off Robolectric's queue of started
        // services.
        Intent download = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        AudioService service = services.get(AudioService.class);
        // Each poll runs pending work until the downloaded file has brought the service to the
        // Playing state.
        BroadcastLog.waitFor(() -> {
            services.run();
            return service.getPlaybackState() == AudioService.PlaybackState.Playing;
        });
        assertEquals("Evening", service.getCurrentItem().title);
        assertTrue(cache.isCached(uri));
        String path = cache.getPath(uri);
        assertTrue(new File(path).exists());
        // The row's cache state label changes once the file is cached.
        assertEquals("Downloaded", text(row(screen, 1), R.id.row_cache_state));

        // Back to the start, then delete the cached file.
        selectInRowMenu(screen, 1, 18);
        assertEquals(0, cache.getCacheItem(uri).progress);
        // Item 19 deletes the cached file; the wait polls until it is gone from disk.
        selectInRowMenu(screen, 1, 19);
        BroadcastLog.waitFor(() -> !new File(path).exists());
        assertFalse(cache.isCached(uri));
    }
}

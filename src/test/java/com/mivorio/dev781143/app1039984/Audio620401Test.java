/*
 * Robolectric tests open Audio620401 through the launcher intent in setUp, with each media source
 * reporting a five-second prepared track. They check the rows, playback of a tapped row, the track
 * info dialog, and the handling of a stream without a status line. They also cover the playlist
 * manager's load, expand and save path, and cache download and cancel. Because the screen, its
 * services and the manager work through intents, broadcasts and services that TestServices runs,
 * each step that starts work calls services.run or polls with BroadcastLog.waitFor before
 * asserting.
 */
package com.mivorio.dev781143.app1039984;

import static com.mivorio.dev781143.app1039984.TestServices.row;
import static com.mivorio.dev781143.app1039984.TestServices.selectInRowMenu;
import static com.mivorio.dev781143.app1039984.TestServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/**
 * Audio620401 as the launcher opens it, with AudioService, AudioCacheService and its playlist
 * manager running.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620401Test {
    /**
     * Package prefix for the downloader's extras and actions checked in the cache test.
     */
    private static final String P = "com.mivorio.dev781143.app1039984.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServices services;
    /**
     * Built fresh in setUp for every test, already resumed and with its services run once.
     */
    private Audio620401 screen;

    @Before
    public void setUp() {
        // Every source lasts 5000 ms, which is why the total time reads 0:05 once a track plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        services = new TestServices(app);
        screen = Robolectric.buildActivity(Audio620401.class, services.launch(Audio620401.class)).setup().get();
        // Runs the service work queued by start-up, so each test begins with the services ready.
        services.run();
    }

    @Test
    public void opensFromTheLauncherWithItsRows() {
        assertEquals("Harbour sounds", screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio620401_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio620401_track_descriptions);
        // Three rows, one per resource array entry; the loop then checks each row's title and
        // description against the arrays.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
            assertEquals(descriptions[i], text(row(screen, i), R.id.row_description));
        }
        // Before anything plays, the player bar shows the placeholder text.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappedRowPlaysItsAsset() {
        row(screen, 0).performClick();
        services.run();
        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Harbour bell", service.getCurrentItem().title);
        assertEquals("Harbour bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        // While a track plays, the pause button is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void trackInfoShowsTheFilesTags() {
        selectInRowMenu(screen, 0, 6);
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Harbour bell", text(info, R.id.title_text));
        assertEquals("Quay Quartet", text(info, R.id.artist_text));
        assertEquals("Tide Tables", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
        // The year heading shows because the file has a year, and the shoutcast field is hidden
        // for a file that is not a stream.
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A tagged clip stored with the app.", text(info, R.id.description_text));
        // The screen holds no pending item once the dialog is up.
        assertEquals(null, screen.pendingItem);
    }

    @Test
    public void aStreamWithoutStatusLineIsNotAskedAgain() {
        // Its server answered with a page that is not a status line (as StreamInfoTask reports it).
        AudioItem stream = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        new Audio620401_TrackInfoFileListener(screen, stream).onNoStatusLine("<html>Not found</html>", StreamInfoLoader.NOT_STATUS_LINE);

        selectInRowMenu(screen, 2, 6);
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);
        // No info task was started, which shows the stream was not asked again.
        assertEquals(null, screen.infoTask);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Harbour radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream.", text(info, R.id.description_text));
    }

    @Test
    public void managerLoadsExpandsAndSavesThePlaylist() {
        File saved = new File(app.getFilesDir(), "Audio620401_playlist.json");
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        try (BroadcastLog log = new BroadcastLog(app, Audio620401_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio620401_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, Audio620401_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio620401_PlaylistManager.BROADCAST_PLAYLIST_LOADED)) {
            // No saved copy: the screen has the manager expand its arrays, which it then saves.
            app.startService(Audio620401_PlaylistManager.createLoadIntent(app, "Audio620401_playlist.json"));
            BroadcastLog.waitFor(() -> {
                services.run();
                return log.actions().contains(Audio620401_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            });
            // The first logged broadcast is the not-loaded one, whose status extra says that no
            // saved file was found.
            assertEquals(PlaylistStatus.NOT_FOUND.name(), log.intents.get(0).getStringExtra(Audio620401_PlaylistManager.EXTRA_STATUS));
            assertTrue(saved.exists());
            Playlist expanded = Audio620401_PlaylistManager.getLastPlaylist();
            // The adapter holds the very item objects of the expanded playlist, so the screen
            // shows the manager's result.
            assertSame(expanded.getItem(2), adapter.getItem(2));
            assertEquals(Audio620401.class.getName(), expanded.playlistId);

            // The saved copy loads with the same tracks and replaces the screen's.
            Audio620401_PlaylistManager.setLastPlaylist(null);
            app.startService(Audio620401_PlaylistManager.createLoadIntent(app, "Audio620401_playlist.json"));
            BroadcastLog.waitFor(() -> {
                services.run();
                return log.actions().contains(Audio620401_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            });
            Playlist loaded = Audio620401_PlaylistManager.getLastPlaylist();
            assertNotSame(expanded, loaded);
            // The loaded playlist has equal content in a new instance; the adapter now holds its
            // items, and the status stored by the manager reads FRESH.
            assertTrue(loaded.isEqualTo(expanded));
            assertSame(loaded.getItem(0), adapter.getItem(0));
            assertEquals(PlaylistStatus.FRESH, Audio620401_PlaylistManager.readStatus(app));
        }
    }

    @Test
    public void downloadAndCancelGoToTheBoundCacheService() {
        // Row 1's file uri from the resources is what both the download and the cancel intent must
        // carry.
        String uri = screen.getResources().getStringArray(R.array.Audio620401_track_files)[1];
        // The cache lives on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 12 sends the download straight to FileDownloader and queues the entry in the cache
        // service.
        selectInRowMenu(screen, 1, 12);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, services.get(AudioCacheService.class).getCacheItem(uri).state);

        selectInRowMenu(screen, 1, 13);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel arrives as a second service start that carries the same uri.
        assertNotNull(cancel);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));
    }
}

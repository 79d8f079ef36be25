/*
 * Robolectric tests drive the Audio620395 screen end to end with the shared TestServices helpers.
 * They cover opening from the launcher and playing a tapped row, and the track info dialog for an
 * asset and for streams served by local HTTP servers. They also send the screen's playlist through
 * its manager and route cache menu actions to AudioCacheService and FileDownloader. Each test
 * builds the activity through open, which idles the main looper so start-up posts have run before
 * any assertion. setUp gives every media source a one-second prepared track and builds a fresh
 * TestServices, so no service state carries from one test to the next.
 */
package com.mivorio.dev781143.app1039984;

import static com.mivorio.dev781143.app1039984.TestServices.row;
import static com.mivorio.dev781143.app1039984.TestServices.selectInRowMenu;
import static com.mivorio.dev781143.app1039984.TestServices.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio620395Test {
    /**
     * Package prefix that the screen's intent actions and extras are keyed on; tests append names
     * such as extra.FROM_URI or extra.TRACK_INDEX to it.
     */
    private static final String P = "com.mivorio.dev781143.app1039984.";
    /**
     * The stream test expects the item title and the song to be joined by two of these separators.
     */
    private static final String NL = System.lineSeparator();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated in setUp for each test; tests reach the running services through get and drive
     * their pending work with run.
     */
    private TestServices services;

    @Before
    public void setUp() {
        // Every track lasts 1 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        services = new TestServices(app);
    }

    /**
     * Builds the activity up to resumed with the given intent, or with null for a plain start. It
     * then idles the main looper so handler posts made during start-up have run before the test
     * reads views.
     */
    private Audio620395 open(Intent intent) {
        Audio620395 screen = Robolectric.buildActivity(Audio620395.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void theLauncherOpensTheScreenAndATappedRowPlays() {
        Audio620395 screen = open(services.launch(Audio620395.class));
        // Tapping row 0 sends the play request to AudioService; services.run lets the service
        // handle it before the asserts check playback state and the title view.
        row(screen, 0).performClick();
        services.run();

        AudioService audio = services.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Short bell", audio.getCurrentItem().title);
        assertEquals("Short bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        Audio620395 screen = open(null);
        // Selects item 6 from row 0's menu; the wait that follows expects this to raise the track
        // info dialog, polling until the screen sets showingTrackInfo.
        selectInRowMenu(screen, 0, 6);
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Short bell", shown(info, R.id.title_text));
        assertEquals("Audio Crew", shown(info, R.id.artist_text));
        assertEquals("Tones", shown(info, R.id.album_text));
        assertEquals("2019", shown(info, R.id.year_text));
        // An asset has no stream status, so this field is expected to show nothing.
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("A tagged clip stored with the app.", shown(info, R.id.description_text));
    }

    @Test
    public void aStreamsStatusIsShownAndAStreamWithoutOneIsNotAskedAgain() throws Exception {
        // Two local servers: one answers the status page with a status line, the other with a 404,
        // and the bad one's hit counter records how often it was asked.
        try (LocalHttpServer good = new LocalHttpServer(); LocalHttpServer bad = new LocalHttpServer()) {
            // The assertions below read the listener count 12 and the unique count 9 from this
            // body, and take its last field, Bell - Song, as the song.
            good.serve("/7.html", "text/html", 200, "<html><body>12,1,40,100,9,128,Bell - Song</body></html>".getBytes());
            AtomicInteger badHits = bad.serve("/7.html", "text/html", 404, "Not found".getBytes());
            Audio620395 screen = open(null);
            // The screen takes a playlist of its id from its manager's hand-over.
            Audio620395_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio620395.class.getName(), "Audio620395/playlist_1")
                    .addTracks(new String[] { good.url("/live"), bad.url("/live") }, new String[] { "Good radio", "Bad radio" },
                            new String[] { "", "" }, new String[] { "stream", "stream" }).build());
            // The PLAYLIST_LOADED broadcast makes the screen take up the playlist set just above;
            // idling the looper delivers it before the rows are used.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio620395_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
            ShadowLooper.idleMainLooper();

            selectInRowMenu(screen, 0, 6);
            trackInfo(screen);
            // The title is the item title and the song separated by a blank line.
            assertEquals("Good radio" + NL + NL + "Bell - Song", screen.trackInfoTitle);
            assertTrue(screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));

            // No status line: the dialog shows what the item says, and the stream is not asked again.
            for (int i = 0; i < 2; i++) {
                selectInRowMenu(screen, 1, 6);
                trackInfo(screen);
                assertEquals("Bad radio", screen.trackInfoTitle);
                assertEquals("", screen.trackInfoShoutcast);
            }
            // The loop asked for the bad stream twice, yet its server was hit only once: the first
            // failed answer is remembered for that stream.
            assertEquals(1, badHits.get());
        }
    }

    @Test
    public void itsPlaylistMakesTheRoundTripThroughItsManager() {
        // All of the manager's broadcasts share this prefix, so the log listens for each outcome
        // by its suffix.
        String broadcast = Audio620395_PlaylistManager.getActionPrefix() + "broadcast.";
        try (BroadcastLog log = new BroadcastLog(app, broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_LOADED")) {
            open(null);
            AudioService audio = services.get(AudioService.class);
            // Kept so the test can check that the expanded and loaded playlists are new objects
            // that equal this one.
            Playlist built = audio.getPlaylist();
            // The load intent of group 11 finds no saved copy: the screen has its manager build and save it.
            app.startService(Audio620395_PlaylistManager.createLoadIntent(app, "Audio620395_playlist.json"));
            // Each poll runs pending service work, because the load, expand and save happen over
            // several steps; the wait ends once the save broadcast is logged.
            BroadcastLog.waitFor(() -> {
                services.run();
                return log.actions().contains(broadcast + "PLAYLIST_SAVED");
            });
            Playlist expanded = audio.getPlaylist();
            // The expand broadcast carries the screen's class name as the playlist id, which ties
            // the result back to this screen.
            assertEquals(Audio620395.class.getName(), log.await(broadcast + "PLAYLIST_EXPANDED").getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
            assertTrue(expanded != built && expanded.isEqualTo(built));
            assertEquals("Audio620395", expanded.folder);

            app.startService(Audio620395_PlaylistManager.createLoadIntent(app, "Audio620395_playlist.json"));
            BroadcastLog.waitFor(() -> {
                services.run();
                return log.actions().contains(broadcast + "PLAYLIST_LOADED");
            });
            // The second load finds the saved file, so the service gets yet another instance that
            // still equals the first.
            assertTrue(audio.getPlaylist() != expanded && audio.getPlaylist().isEqualTo(built));
        }
    }

    @Test
    public void itsCacheCallsReachTheCacheService() {
        // External storage has to be mounted for the cache to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String remote = "https://audio.example.com/audio620395/morning-bells.mp3";
        // The cache file is registered and made current before the entry is marked downloaded, so
        // the state is recorded in that file even though no downloaded file exists on disk.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService cache = services.get(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        cache.setState(remote, CacheItem.CacheState.DOWNLOADED);
        Audio620395 screen = open(null);
        // Once bound, the screen's sync pass finds no file for the downloaded entry.
        BroadcastLog.waitFor(() -> cache.getCacheItem(remote).state == CacheItem.CacheState.NONE);

        // Item 11 on row 1 starts a download. The intent to FileDownloader carries the remote uri
        // and an immutable PendingIntent that plays track 1 of this screen's playlist.
        selectInRowMenu(screen, 1, 11);
        Intent download = services.nextStarted(FileDownloader.class);
        assertEquals(remote, download.getStringExtra(P + "extra.FROM_URI"));
        PendingIntent autoplay = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        assertTrue(shadowOf(autoplay).isImmutable());
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio620395.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        // The entry is queued at once, before any download has run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(remote).state);

        selectInRowMenu(screen, 1, 13);
        // Item 13 sends the cancel action to the same downloader.
        assertEquals(P + "FileDownloader.action.CANCEL", services.nextStarted(FileDownloader.class).getAction());

        // The entry is locked before item 19 is chosen; afterwards it must not count as cached.
        cache.setLocked(remote, true);
        selectInRowMenu(screen, 1, 19);
        assertFalse(cache.isCached(remote));
    }

    /** Waits for dialog 2 to show, then closes it with its OK button as the user would. */
    private static void trackInfo(Audio620395 screen) {
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run, so the next showing of dialog 2 starts from a closed
        // dialog.
        ShadowLooper.idleMainLooper();
    }
}

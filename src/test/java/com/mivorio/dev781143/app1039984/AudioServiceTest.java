/*
 * Drives AudioService through Robolectric's ShadowMediaPlayer, where each data source lasts one
 * second and bad.mp3 fails halfway. Every source handed to a player is kept in sources, so a test
 * can tell a cache file from a URI. setUp binds a real AudioCacheService for the cache's START
 * intent, takes the AudioService out of its ServiceBinder and gives it a three-track remote
 * playlist. Commands go through startCommand followed by idling the main looper, and tests read
 * the STATE_CHANGED sequence, the ERROR message and the player's state. handOver delivers a loaded
 * playlist from a worker thread as a playlist manager does, covering autoplay waiting, failed
 * loads and replacing the playing playlist.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev781143.app1039984.";
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private BroadcastLog log;
    private AudioCacheService cache;
    /** The data sources the players were given, in order. */
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        // Every track lasts 1 s and is prepared at once; "bad.mp3" fails 0.5 s into playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // DataSource equality decides which source is the failing one; every other source
            // plays to its end.
            if (source.equals(DataSource.toDataSource("http://127.0.0.1/bad.mp3"))) {
                // The error falls 500 ms into playback, so mediaErrorStopsWithMessage idles 600 ms
                // to pass it.
                info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });

        // The cache service AudioService binds to.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind AudioService makes with the cache's START intent is answered with this cache's
        // binder, so downloadedTrackPlaysFromTheCache can set entries that the player then sees.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // Bound as the screens bind it, then handed a playlist of two remote tracks.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder holds the service in serviceRef, so the tests call its methods directly
        // rather than only through intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = playlist("test", "http://127.0.0.1/bad.mp3");
        service.setPlaylist(playlist);
        log = new BroadcastLog(app, P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR", P + "broadcast.PAUSED");
    }

    @After
    public void tearDown() {
        log.close();
        controller.destroy();
    }

    private static Playlist playlist(String id, String third) {
        // The four arrays run in step: each track gets a URI, a title, an empty string and its
        // source kind, here remote for all three.
        return new Playlist.PlaylistBuilder(id, "Test")
                .addTracks(new String[] { ONE, TWO, third }, new String[] { "One", "Two", "Bad" },
                        new String[] { "", "", "" }, new String[] { "remote", "remote", "remote" })
                .build();
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves TRACK_INDEX out, as next, pause and stop do.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        command(intent);
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the prepare and its broadcasts before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : log.intents) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playNextPauseStop() {
        command(service.getPlayAction(), 0);
        // A play reports Preparing then Playing, and the duration is the provider's 1000 ms.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("One", log.await(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());
        log.intents.clear();

        command(service.getNextAction(), -1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(TWO, service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        // Next moves the playlist's own index to 1, and a remote URI played as given counts as
        // streaming.
        assertTrue(service.isStreaming());
        log.intents.clear();

        command(service.getPauseAction(), -1);
        assertEquals(List.of("Paused"), states());
        // Pausing is stored on the playlist as well as broadcast.
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        log.intents.clear();

        command(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), states());
        // Stop leaves no current item, and the position then reads -1.
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // A good third track, so that track 2, the last, plays to its end instead of failing.
        playlist = playlist("test", "http://127.0.0.1/three.mp3");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        log.intents.clear();
        // 1100 ms passes the 1000 ms end of the last track; with repeat OFF, the only state
        // reported is Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(List.of("Stopped"), states());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 2);
        log.intents.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ALL_TRACKS, the end of the last track wraps to index 0 and prepares ONE.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(ONE, service.getCurrentItem().uri);
    }

    @Test
    public void mediaErrorStopsWithMessage() {
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent error = log.await(P + "broadcast.ERROR");
        // The message is built from the failing track's title.
        assertEquals("Unable to play Bad", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", states().get(states().size() - 1));
        // Stopped comes first, so a screen keeps the message as its title.
        assertTrue(log.actions().indexOf(P + "broadcast.ERROR") > log.actions().lastIndexOf(P + "broadcast.STATE_CHANGED"));
    }

    @Test
    public void assetsComeFromThePlaylistFolder() {
        // Audio621264's playlist: its folder "Audio621264" holds bell.mp3, but not gone.mp3.
        service.setPlaylist(new Playlist.PlaylistBuilder("1264", "Audio621264/playlist_4")
                .addTracks(new String[] { "bell.mp3", "gone.mp3" }, new String[] { "Bell", "Gone" },
                        new String[] { "", "" }, new String[] { "asset", "asset" })
                .build());
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // An asset played from the playlist's folder is not streaming.
        assertFalse(service.isStreaming());

        command(service.getPlayAction(), 1);
        // A missing asset fails like a bad remote track: an ERROR naming its title, then stopped.
        assertEquals("Unable to play Gone", log.await(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() throws Exception {
        // TWO is downloaded: its cache entry is locked and its file is there. ONE is not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // downloadFile makes the entry and setLocked marks it, then the file is created at the
        // path the cache gives for TWO.
        cache.downloadFile(TWO);
        cache.setLocked(TWO, true);
        File file = new File(cache.getPath(TWO));
        file.getParentFile().mkdirs();
        file.createNewFile();

        command(service.getPlayAction(), 1);
        // The last source given to a player is the local file, not TWO's URI, and the track is not
        // streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());
        command(service.getPlayAction(), 0);
        // ONE has no entry, so it plays from its URI.
        assertEquals(DataSource.toDataSource(ONE), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
    }

    /** The PLAY a download's autoplay sends (group 11): Audio620388's playlist "other", track "Two". */
    private Intent autoplay(Intent load) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", "other");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio620388.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "Two");
        // The load intent travels as a PendingIntent, which AudioService starts while the PLAY
        // waits.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    private static void handOver(Playlist loaded) throws InterruptedException {
        // As a manager does: on its worker thread.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoplayWaitsForItsPlaylist() throws Exception {
        Intent load = new Intent(P + "Audio620388.PlaylistManager.action.LOAD").setClassName(app, P + "Audio620388_PlaylistManager");
        command(autoplay(load));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the PendingIntent's load intent, and nothing plays until a
        // playlist arrives.
        assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
        assertTrue(service.isStopped());

        // The track is found by its title, as the loaded list has "Two" at index 1.
        handOver(playlist("other", TWO));
        // The loaded playlist with the PLAY's id becomes current, and the waiting PLAY resumes on
        // it.
        assertEquals("other", service.getPlaylist().playlistId);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getTrackTitle());
    }

    @Test
    public void failedLoadDropsAutoplay() throws Exception {
        command(autoplay(new Intent().setClassName(app, P + "Audio620388_PlaylistManager")));
        Intent notLoaded = new Intent(P + "Audio620388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The failure broadcast carries the manager's prefix and the DEFAULT category.
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();

        // A playlist arriving after the failure is ignored: the service keeps playlist test and
        // stays stopped.
        handOver(playlist("other", TWO));
        assertEquals("test", service.getPlaylist().playlistId);
        assertTrue(service.isStopped());
    }

    @Test
    public void loadedCopyReplacesPlayingPlaylist() throws Exception {
        command(service.getPlayAction(), 1);
        Playlist copy = playlist("test", "http://127.0.0.1/three.mp3");
        handOver(copy);
        // A copy with the playing playlist's id replaces it and takes over its current index and
        // Playing state.
        assertEquals(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);

        // Another playlist is no business of the playing one.
        handOver(playlist("other", TWO));
        assertEquals(copy, service.getPlaylist());
    }
}

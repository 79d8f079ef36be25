/*
 * Exercises the app's five playlist manager services by calling onHandleIntent directly with LOAD,
 * SAVE, EXPAND and CANCEL intents, then checks the local broadcasts, their STATUS extras and the
 * status each manager reports. setUp registers one receiver for five broadcast names under every
 * manager's prefix, and broadcasts() idles the main looper before reducing each received action to
 * its last segment. EXPAND tests give the managers their string arrays in one of two ways: from
 * the static arrays field through the Manager388 and Manager401 subclasses, or from the screen's
 * own resources. Feeds are served from a loopback HTTP server. The static current and last
 * playlist setters are the state a test shares with a manager, so each test sets them before
 * sending its intent.
 */
package com.mivorio.dev781143.app1039984;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist jobs as the screens start them: LOAD, SAVE, EXPAND and CANCEL intents to the managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The tests use this one prefix for extra keys sent to, and read back from, all five managers.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1039984.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as a MAX_AGE long enough that a file saved moments ago still
     * counts as fresh.
     */
    private static final long DAY = 86400000L;

    /**
     * An RSS 2.0 feed with two items, Episode 2 first. expandAddsTheFeedsEpisodesAndSaves expects
     * them in this order, between the intro entry and the live entry.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    /** The four arrays of a screen, handed out for the resource ids 1 to 4 of the EXPAND extras. */
    static String[][] arrays;

    /** Manager 388 and 401 with the test's arrays as their resources. */
    public static class Manager388 extends Audio620388_PlaylistManager {
        @Override
        public Resources getResources() {
            // Only string arrays are replaced; assets, display metrics and configuration still
            // come from the real resources.
            return withArrays(super.getResources());
        }
    }

    public static class Manager401 extends Audio620401_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /**
     * getStringArray(id) returns arrays[id - 1], so the ids 1 to 4 in the EXPAND extras map to
     * rows 0 to 3. Any other id falls outside the array. screenArrays must have filled arrays
     * before the manager asks for it.
     */
    static Resources withArrays(Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
    }

    /**
     * The receiver from setUp fills this list on the main looper; broadcasts() idles the looper
     * before reading it.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The managers name their prefix getters differently, so each is listed by hand. Every
        // prefix is combined with "broadcast." and each of five names, giving 25 actions in all.
        for (String prefix : new String[]{Audio620388_PlaylistManager.getActionPrefix(), Audio620395_PlaylistManager.getActionPrefix(),
                Audio620401_PlaylistManager.getPackagePrefix(), Audio620415_PlaylistManager.getPrefix(), Audio621264_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // Idling first delivers any broadcasts the managers queued on the main looper, so the list
        // is complete when read. Only the part after the last dot is kept; for example, prefix +
        // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    private String status(int i) {
        // Returns the STATUS extra of the i-th received broadcast as a string, for example
        // "NOT_FOUND" or "STALE".
        return received.get(i).getStringExtra(EXTRA + "STATUS");
    }

    private static Intent intent(String prefix, String action, Class<?> manager, String filename) {
        // The action is prefix + "action." + name, the counterpart of the "broadcast." names in
        // setUp. The explicit component sends the intent to the given manager class.
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static Intent expandIntent(String prefix, Class<?> manager, String filename) {
        Intent intent = intent(prefix, "EXPAND", manager, filename);
        // Ids 1 to 4 are not real resource ids: withArrays maps them to the files, titles,
        // descriptions and types rows of arrays. SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED is
        // expected after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "FILES_RES_ID", 1);
        intent.putExtra(EXTRA + "TITLES_RES_ID", 2);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** The seed a screen hands its manager before EXPAND. */
    private static Playlist seed(String screen) {
        // The seed is an AUTOMATIC playlist whose id is the package name plus the screen name. The
        // EXPANDED broadcast is expected to carry this id back as PLAYLIST_ID.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = screen + "/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.id = "com.mivorio.dev781143.app1039984." + screen;
        return builder.build();
    }

    /** EXPAND with the screen's own four arrays, unsaved. */
    private static Intent screenExpand(String prefix, Class<?> manager, String screen) {
        // Each of the four ids is looked up by name, for example "Audio620395_track_files" as an
        // array in the app's package. getIdentifier returns 0 when no resource has that name.
        Intent intent = intent(prefix, "EXPAND", manager, "");
        Context app = RuntimeEnvironment.getApplication();
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}, arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + extras[i] + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName()));
        }
        return intent;
    }

    /** The audio service's playlist once what the manager handed it has arrived. */
    private static Playlist held(AudioService audio) {
        // Idling runs whatever the manager posted to the main looper for the service, so the
        // playlist read afterwards reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        return audio.getPlaylist();
    }

    private static void screenArrays(String feedUrl) {
        // There are three entries, one per track type: a local asset, a podcast feed at feedUrl
        // and a live stream, all with empty descriptions. With FEED's two items, expansion gives 1
        // + 2 + 1 = 4 tracks.
        arrays = new String[][]{
                {"intro.mp3", feedUrl, "http://127.0.0.1/live"},
                {"Intro", "Show", "Live"},
                {"", "", ""},
                {"asset", "podcast", "stream"}};
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // This test writes no file under this name, so LOAD is expected to report NOT_FOUND both
        // in the broadcast and through readStatus.
        Audio621264_PlaylistManager manager = Robolectric.buildService(Audio621264_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio621264_PlaylistManager.createLoadIntent(context, "Audio621264_playlist.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", status(0));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio621264_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aFileHoldingNoPlaylistIsALoadError() throws Exception {
        for (String screen : new String[]{"Audio620388", "Audio620395", "Audio620401", "Audio620415", "Audio621264"}) {
            // Each screen's file exists but holds text that is not a playlist, so the load finds
            // the file and then fails to read it, unlike the missing-file case.
            try (OutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
        }
        Robolectric.buildService(Audio620388_PlaylistManager.class).create().get().onHandleIntent(
                Audio620388_PlaylistManager.createLoadIntent(context, "Audio620388_playlist.json"));
        Robolectric.buildService(Audio620395_PlaylistManager.class).create().get().onHandleIntent(
                Audio620395_PlaylistManager.createLoadIntent(context, "Audio620395_playlist.json"));
        Robolectric.buildService(Audio620401_PlaylistManager.class).create().get().onHandleIntent(
                Audio620401_PlaylistManager.createLoadIntent(context, "Audio620401_playlist.json"));
        Robolectric.buildService(Audio620415_PlaylistManager.class).create().get().onHandleIntent(
                Audio620415_PlaylistManager.createLoadIntent(context, "Audio620415_playlist.json"));
        Audio621264_PlaylistManager manager = Robolectric.buildService(Audio621264_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio621264_PlaylistManager.createLoadIntent(context, "Audio621264_playlist.json"));

        // One NOT_LOADED broadcast is expected per manager, in the order they ran, each with
        // status ERROR_LOADING.
        assertEquals(Collections.nCopies(5, "PLAYLIST_NOT_LOADED"), broadcasts());
        for (int i = 0; i < 5; i++) {
            assertEquals("ERROR_LOADING", status(i));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio621264_PlaylistManager.readStatus(manager));
    }

    @Test
    public void savedPlaylistLoadsWithTheSameTracks() {
        String prefix = Audio620415_PlaylistManager.getPrefix();
        Audio620415_PlaylistManager manager = Robolectric.buildService(Audio620415_PlaylistManager.class).create().get();
        // Three tracks, positioned at index 2 and set to ALL_TRACKS, so the load must restore the
        // current index and the repeat mode as well as the tracks.
        Playlist saved = PlaylistTest.playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        saved.setCurrentIndex(2);
        Audio620415_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(intent(prefix, "SAVE", Audio620415_PlaylistManager.class, "Audio620415_playlist.json"));
        // Clearing the current playlist before LOAD means a passing check must come from the file,
        // not from what SAVE left behind.
        Audio620415_PlaylistManager.setCurrentPlaylist(null);
        Intent load = intent(prefix, "LOAD", Audio620415_PlaylistManager.class, "Audio620415_playlist.json");
        // With a one-day max age the file saved just before is fresh, so the status is expected to
        // be FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        manager.onHandleIntent(load);

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(saved.playlistId, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio620415_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio620388", loaded.folder);
        assertEquals(PlaylistStatus.FRESH, Audio620415_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aCopyOlderThanTheMaxAgeIsStale() throws Exception {
        String prefix = Audio620395_PlaylistManager.getActionPrefix();
        Audio620395_PlaylistManager manager = Robolectric.buildService(Audio620395_PlaylistManager.class).create().get();
        Audio620395_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        manager.onHandleIntent(intent(prefix, "SAVE", Audio620395_PlaylistManager.class, "Audio620395_playlist.json"));
        // Sleeping 20 ms makes the saved file older than the 10 ms max age below, so LOAD reports
        // STALE and does not load it.
        Thread.sleep(20);
        Intent load = intent(prefix, "LOAD", Audio620395_PlaylistManager.class, "Audio620395_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        manager.onHandleIntent(load);

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("STALE", status(1));
    }

    @Test
    public void expandAddsTheFeedsEpisodesAndSaves() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/feed.xml", "application/rss+xml", 200, FEED.getBytes("UTF-8"));
            screenArrays(server.url("/feed.xml"));
            Manager388 manager = Robolectric.buildService(Manager388.class).create().get();
            ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
            // The manager's current playlist is the very object the service holds, so a later
            // assertSame can show that the expansion reached the service.
            controller.get().setPlaylist(seed("Audio620388"));
            Audio620388_PlaylistManager.setCurrentPlaylist(controller.get().getPlaylist());
            manager.onHandleIntent(expandIntent(Audio620388_PlaylistManager.getActionPrefix(), Manager388.class, "Audio620388_playlist.json"));
            // The audio service, which held the seed, has the expanded playlist too.
            assertSame(Audio620388_PlaylistManager.getCurrentPlaylist(), held(controller.get()));
            controller.destroy();

            // EXPANDED comes before SAVED because SAVE_AFTER_EXPANDING is set. The four tracks are
            // the intro asset, the two feed episodes in feed order, and the live stream at index
            // 3.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
            assertEquals("com.mivorio.dev781143.app1039984.Audio620388", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = Audio620388_PlaylistManager.getCurrentPlaylist();
            assertEquals(4, expanded.size());
            assertEquals("Intro", expanded.getItem(0).title);
            assertTrue(expanded.getItem(0).isAsset());
            assertEquals("Episode 2", expanded.getItem(1).title);
            assertEquals("http://127.0.0.1/e1.mp3", expanded.getUri(2));
            assertTrue(expanded.getItem(2).isDownloadable());
            assertTrue(expanded.getItem(3).trackType.isLiveStream());
            assertTrue(new File(context.getFilesDir(), "Audio620388_playlist.json").exists());
            assertEquals(PlaylistStatus.SAVED, Audio620388_PlaylistManager.getStatus(manager));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() {
        // One audio service is reused for all four managers. Each round replaces its playlist with
        // a new seed and expects three tracks from that screen's arrays.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService audio = controller.get();
        try {
            audio.setPlaylist(seed("Audio620395"));
            Audio620395_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
            Robolectric.buildService(Audio620395_PlaylistManager.class).create().get().onHandleIntent(
                    screenExpand(Audio620395_PlaylistManager.getActionPrefix(), Audio620395_PlaylistManager.class, "Audio620395"));
            assertEquals(3, held(audio).size());

            audio.setPlaylist(seed("Audio620401"));
            // This manager takes its seed through setLastPlaylist rather than setCurrentPlaylist.
            Audio620401_PlaylistManager.setLastPlaylist(audio.getPlaylist());
            Robolectric.buildService(Audio620401_PlaylistManager.class).create().get().onHandleIntent(
                    screenExpand(Audio620401_PlaylistManager.getPackagePrefix(), Audio620401_PlaylistManager.class, "Audio620401"));
            assertEquals(3, held(audio).size());

            audio.setPlaylist(seed("Audio620415"));
            Audio620415_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
            Robolectric.buildService(Audio620415_PlaylistManager.class).create().get().onHandleIntent(
                    screenExpand(Audio620415_PlaylistManager.getPrefix(), Audio620415_PlaylistManager.class, "Audio620415"));
            assertEquals(3, held(audio).size());

            audio.setPlaylist(seed("Audio621264"));
            Audio621264_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
            Robolectric.buildService(Audio621264_PlaylistManager.class).create().get().onHandleIntent(
                    screenExpand(Audio621264_PlaylistManager.getActionPrefix(), Audio621264_PlaylistManager.class, "Audio621264"));
            assertEquals(3, held(audio).size());
        } finally {
            // Destroyed in finally so the service is stopped even when an assertion fails.
            controller.destroy();
        }
    }

    @Test
    public void aFeedThatCannotBeReadIsAnExpandError() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            // A 404 with an empty body means the podcast entry cannot be expanded. The test
            // expects a single ERROR with ERROR_EXPANDING, and no saved file even though
            // SAVE_AFTER_EXPANDING is set.
            server.serve("/feed.xml", "text/plain", 404, new byte[0]);
            screenArrays(server.url("/feed.xml"));
            Manager401 manager = Robolectric.buildService(Manager401.class).create().get();
            Audio620401_PlaylistManager.setLastPlaylist(seed("Audio620401"));
            manager.onHandleIntent(expandIntent(Audio620401_PlaylistManager.getPackagePrefix(), Manager401.class, "Audio620401_playlist.json"));

            assertEquals(List.of("ERROR"), broadcasts());
            assertEquals("ERROR_EXPANDING", status(0));
            assertFalse(new File(context.getFilesDir(), "Audio620401_playlist.json").exists());
        }
    }

    @Test
    public void cancelWhileExpandingEndsCancelled() throws Exception {
        // requested tells the test that the manager has sent the feed request. cancelled holds
        // back the response until CANCEL has been delivered, so the cancel arrives while EXPAND is
        // still in progress.
        CountDownLatch requested = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the handler still send its reply after an
                // interrupted wait.
                Thread.currentThread().interrupt();
            }
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            screenArrays("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            String prefix = Audio620401_PlaylistManager.getPackagePrefix();
            ServiceController<Manager401> controller = Robolectric.buildService(Manager401.class).create();
            Audio620401_PlaylistManager.setLastPlaylist(seed("Audio620401"));
            // onHandleIntent runs on its own thread because it blocks on the feed request. CANCEL
            // goes through startCommand on the test thread and reaches the same service instance
            // while EXPAND is waiting.
            Thread worker = new Thread(() -> controller.get().onHandleIntent(expandIntent(prefix, Manager401.class, "Audio620401_playlist.json")));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            controller.withIntent(new Intent(prefix + "action.CANCEL", null, context, Manager401.class)).startCommand(0, 1);
            cancelled.countDown();
            // The 10-second join limit keeps a manager that never returns from hanging the test.
            // The single ERROR broadcast must then carry CANCELLED_EXPANDING instead of a result.
            worker.join(10000);

            assertEquals(List.of("ERROR"), broadcasts());
            assertEquals("CANCELLED_EXPANDING", status(0));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio620401_PlaylistManager.readStatus(controller.get()));
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            server.stop(0);
        }
    }
}

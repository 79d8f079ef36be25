/*
 * Robolectric tests of the Audio620388 screen, driven through clicks, menu items and row menus.
 * setUp serves a podcast feed, a 4-byte MP3 and a stream status page from a LocalHttpServer. It
 * maps the arrays' example.com addresses to that server through the static LocalManager.urls,
 * launches the screen through TestServices and waits for the manager to expand the list into four
 * rows. After each user action, services.run hands the started intents to the services. The
 * assertions then read AudioService, the controls, shared preferences, dialogs and the cache.
 * tearDown takes the activity all the way to destroy and closes the server.
 */
package com.mivorio.dev781143.app1039984;

import static com.mivorio.dev781143.app1039984.TestServices.row;
import static com.mivorio.dev781143.app1039984.TestServices.selectInRowMenu;
import static com.mivorio.dev781143.app1039984.TestServices.shown;
import static com.mivorio.dev781143.app1039984.TestServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio620388 as the launcher opens it, playing through AudioService, its list expanded by its
 * playlist manager and its cache through AudioCacheService. The arrays' example.com addresses are
 * served on 127.0.0.1 (LocalManager), so no test fetches them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620388Test {
    private static final String P = "com.mivorio.dev781143.app1039984.";
    private static final String NL = System.lineSeparator();
    private static final String REMOTE = "http://www.example.com/audio/sample.mp3";
    private static final String STREAM = "http://www.example.com:8000/";
    private static final String FEED = "http://www.example.com/podcast/feed.xml";

    /** Audio620388's manager reading the addresses of its arrays as urls maps them. */
    public static class LocalManager extends Audio620388_PlaylistManager {
        /**
         * Static, so its entries outlive a test; setUp puts all three keys again, which undoes any
         * test that repoints one of them.
         */
        static final Map<String, String> urls = new HashMap<>();

        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // The wrapper shares the real assets, metrics and configuration; only getStringArray
            // changes.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = res.getStringArray(id);
                    // Entries without a key in urls pass through unchanged; FEED, for example,
                    // becomes the server's /feed.xml address.
                    for (int i = 0; i < array.length; i++) array[i] = urls.getOrDefault(array[i], array[i]);
                    return array;
                }
            };
        }
    }

    /** A podcast feed with these episodes, each a file on server. */
    static byte[] feed(LocalHttpServer server, String... episodes) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>");
        for (String episode : episodes) {
            // Each episode's enclosure is a file on the server named after it with spaces as
            // underscores: "Episode 1" gives /Episode_1.mp3.
            rss.append("<item><title>").append(episode).append("</title><description>An episode</description><enclosure url=\"")
                    .append(server.url("/" + episode.replace(' ', '_') + ".mp3")).append("\" type=\"audio/mpeg\" length=\"4\"/></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private TestServices services;
    private ActivityController<Audio620388> controller;
    private Audio620388 screen;

    @Before
    public void setUp() throws IOException {
        // Every track lasts 5 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The cache lives on external storage; no cache map is left from an earlier test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio620388_cache.dat", null);
        server = new LocalHttpServer();
        server.serve("/feed.xml", "application/rss+xml", 200, feed(server, "Episode 1"));
        // Four bytes, the length downloadOfARowShowsItsCacheState expects the cached file to have.
        server.serve("/sample.mp3", "audio/mpeg", 200, new byte[]{ 1, 2, 3, 4 });
        // The stream's status page: the live-stream test shows its fields as 12 listeners (9
        // unique), a peak of 40, a maximum of 100, 128 kbit/s and the song "Band - Song".
        server.serve("/7.html", "text/html", 200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes());
        LocalManager.urls.put(REMOTE, server.url("/sample.mp3"));
        // The status is fetched from /7.html under this root, as the hit count in the live-stream
        // test shows.
        LocalManager.urls.put(STREAM, server.url("/"));
        LocalManager.urls.put(FEED, server.url("/feed.xml"));
        services = new TestServices(app);
        services.replace(Audio620388_PlaylistManager.class, LocalManager.class);

        // setup takes the activity through create, start and resume, using the launch intent built
        // by TestServices.
        controller = Robolectric.buildActivity(Audio620388.class, services.launch(Audio620388.class)).setup();
        screen = controller.get();
        // No saved list yet: the manager expands the arrays, the feed giving its episode.
        waitForRows(4);
    }

    @After
    public void tearDown() {
        // Its receivers go, so no later test's broadcast reaches it.
        controller.pause().stop().destroy();
        server.close();
    }

    private PlaylistAdapter adapter() {
        // The adapter can be null until the first list arrives, which is why waitForRows checks
        // for null.
        return (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
    }

    /** Runs the started services until the list has that many rows. */
    private void waitForRows(int count) {
        BroadcastLog.waitFor(() -> {
            services.run();
            // The count must match exactly: a list still missing its feed episodes keeps the wait
            // going.
            return adapter() != null && adapter().getItemCount() == count;
        });
    }

    private void click(View view) {
        view.performClick();
        // The click only starts an intent; running the services applies it before the caller
        // asserts.
        services.run();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** Asks for the row's track info and waits for dialog 2. */
    private View trackInfo(int position) {
        selectInRowMenu(screen, position, 6);
        // The dialog is shown only once the info has been read, so the test waits for the screen's
        // flag.
        BroadcastLog.waitFor(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** Closes dialog 2 with its OK button, as the user does. */
    private static void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal the click posted.
        ShadowLooper.idleMainLooper();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensWithTheRowsOfItsArrays() {
        assertEquals("Audio 620388", screen.getSupportActionBar().getTitle().toString());
        String[] titles = screen.getResources().getStringArray(R.array.Audio620388_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio620388_track_descriptions);
        // The podcast's row is replaced by its feed's episode.
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
            assertEquals(descriptions[i], text(row(screen, i), R.id.row_description));
        }
        assertEquals("Episode 1", adapter().getItem(3).title);
        // The refresh spinner is collapsed once the expansion is done.
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        click(row(screen, 0));
        // The row click started AudioService; the test reads the running instance.
        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Silence", service.getCurrentItem().title);
        View root = screen.getWindow().getDecorView();
        assertEquals("Silence", text(root, R.id.track_title));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // The maximum is the 5000 ms duration set in setUp, which TimeFormat shows as 0:05.
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:05", text(root, R.id.time_total));
        // The playing row's title is bold.
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());

        // The controls read the position each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        int progress = ((SeekBar) view(R.id.seekbar)).getProgress();
        // The last one-second read falls between 2000 and 2500 ms, which shows as 0:02.
        assertTrue(progress >= 2000 && progress < 2500);
        assertEquals("0:02", text(root, R.id.time_current));

        // The playing row's menu offers pause (its play state is the service's).
        selectInRowMenu(screen, 0, 16);
        // The pause chosen from the row menu takes effect only when the service receives it.
        services.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void playPauseStopPrevAndNext() {
        click(row(screen, 0));
        AudioService service = services.get(AudioService.class);
        View root = screen.getWindow().getDecorView();

        click(view(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        click(view(R.id.play));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Silence", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // Next moves from row 0 (Silence) to row 1 (Sample file), and prev moves back.
        click(view(R.id.next));
        assertEquals("Sample file", service.getCurrentItem().title);
        assertEquals("Sample file", text(root, R.id.track_title));

        click(view(R.id.prev));
        assertEquals("Silence", service.getCurrentItem().title);
        assertEquals("Silence", text(root, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop clears the title, resets the time and seekbar to zero and brings back the play
        // button.
        assertEquals("", text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycle() {
        // The playlist and repeat modes are stored in the preferences named after AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev781143.app1039984.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        ImageButton play = (ImageButton) view(R.id.play);
        // While an indicator is off its tint differs from the play button's; when it is on, the
        // two match.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        int[] icons = { R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp };
        // Starting from OFF, each tap moves to the next mode, ONE_TRACK, then ALL_TRACKS, then
        // OFF. The mode is saved, passed to AudioService and shown by the icon: repeat_one only
        // for ONE_TRACK.
        for (int i = 0; i < modes.length; i++) {
            click(repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertSame(modes[i], services.get(AudioService.class).getRepeatMode());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void rotationKeepsTheState() {
        click(row(screen, 0));
        click(view(R.id.indicator_shuffle));
        controller.recreate();
        screen = controller.get();
        // The recreated screen loads its list again, so the test waits for the four rows once
        // more.
        waitForRows(4);

        View root = screen.getWindow().getDecorView();
        assertEquals("Silence", text(root, R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        // The adapter shows the service's own item objects, not copies.
        assertSame(services.get(AudioService.class).getPlaylist().getItem(0), adapter.getItem(0));
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
        assertEquals(((ImageButton) view(R.id.play)).getColorFilter(), ((ImageButton) view(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void trackInfoOfTheTaggedAsset() {
        View info = trackInfo(0);
        assertEquals("Silence", shown(info, R.id.title_text));
        // Artist, album and year come from the tags of the bundled file.
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("Samples", shown(info, R.id.album_text));
        assertEquals("2018", shown(info, R.id.year_text));
        // The asset is not a stream, so there is no server status to show.
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("Two seconds of silence, shipped with the app", shown(info, R.id.description_text));
        // No item is left waiting for track info once the dialog is shown.
        assertEquals(null, screen.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamAndABadAnswerNotFetchedAgain() throws IOException {
        View info = trackInfo(2);
        // The title is followed by two line separators and the song named in the status page.
        assertEquals("Sample stream" + NL + NL + "Band - Song", shown(info, R.id.title_text));
        assertEquals("The stream is on air" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbit/s", shown(info, R.id.shoutcast_text));
        assertEquals("A live stream", shown(info, R.id.description_text));
        closeTrackInfo();

        // The stream moves to a server that answers with an error page: shown unfetched the second time.
        try (LocalHttpServer bad = new LocalHttpServer()) {
            // hits counts the requests made for the error page.
            AtomicInteger hits = bad.serve("/7.html", "text/html", 404, "<html>Not found</html>".getBytes());
            LocalManager.urls.put(STREAM, bad.url("/"));
            shadowOf(screen).clickMenuItem(R.id.refresh);
            // Refresh expands the arrays again; the wait ends when row 2 carries the bad server's
            // address.
            BroadcastLog.waitFor(() -> {
                services.run();
                return bad.url("/").equals(adapter().getItem(2).uri);
            });
            // (Robolectric fills a managed dialog only when it creates it: its fields are read.)
            for (int i = 0; i < 2; i++) {
                trackInfo(2);
                // On both openings the title stands alone and the server status is empty.
                assertEquals("Sample stream", screen.trackTitle);
                assertEquals("", screen.trackShoutcast);
                closeTrackInfo();
            }
            // One request across the two openings: the bad answer is remembered for the row and
            // not fetched again.
            assertEquals(1, hits.get());
        }
    }

    @Test
    public void aSoundSetThroughThePermissionFlow() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied through app ops, choosing the sound starts with the dialog
        // that leads to the system screen.
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        selectInRowMenu(screen, 0, 2);
        // First the system's write-settings screen, offered in a dialog.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The setting is granted before the result returns, as happens when the user allows it on
        // the system screen.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then storage, asked under the sound type's request code.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen gets back its own request code, so it resumes the sound-setting path it asked
        // under.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{ PackageManager.PERMISSION_GRANTED });

        // Once both permissions are granted, the item, its folder and the notification type go to
        // SetRingtoneService.
        Intent set = services.nextStarted(SetRingtoneService.class);
        assertEquals("Silence", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio620388", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        click(row(screen, 0));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu shares the playing track's title.
        assertEquals("Listening to Silence", share.getStringExtra(Intent.EXTRA_TEXT));

        selectInRowMenu(screen, 1, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The row's share adds the item's URI, which here is the local server address the arrays
        // were mapped to.
        assertEquals("Listening to Sample file " + server.url("/sample.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() {
        // The new feed lists two episodes, newest first, and FEED now points to it.
        server.serve("/feed2.xml", "application/rss+xml", 200, feed(server, "Episode 2", "Episode 1"));
        LocalManager.urls.put(FEED, server.url("/feed2.xml"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The refresh's last started service is the expansion, which carries the array of track
        // files.
        Intent expand = started.get(started.size() - 1);
        assertEquals(P + "Audio620388.PlaylistManager.action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio620388_track_files, expand.getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));
        // The spinner stays expanded until the new list arrives.
        assertTrue(refreshItem().isActionViewExpanded());

        // Five rows: the three from the arrays, then both episodes in the order the feed gives
        // them.
        waitForRows(5);
        assertEquals("Episode 2", adapter().getItem(3).title);
        assertEquals("Episode 1", adapter().getItem(4).title);
        assertFalse(refreshItem().isActionViewExpanded());
    }

    /** Downloads the row's file through the row menu and the running cache service; returns its path. */
    private File download(int position) {
        AudioCacheService cache = services.get(AudioCacheService.class);
        String uri = adapter().getItem(position).uri;
        selectInRowMenu(screen, position, 12);
        // The row menu only queues the file; the download itself runs when the services are run.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        BroadcastLog.waitFor(() -> {
            services.run();
            return cache.isCached(uri);
        });
        // Returns the cache's path for that URI.
        return new File(cache.getPath(uri));
    }

    @Test
    public void downloadOfARowShowsItsCacheState() {
        File file = download(1);
        assertEquals(4, file.length());
        // The rows show it when the screen comes back (its cache sync and list reload).
        controller.pause().stop();
        // Stopping and restarting the screen syncs it with the cache and reloads its list, which
        // is how the row comes to read Downloaded.
        controller.restart().resume();
        BroadcastLog.waitFor(() -> {
            services.run();
            return "Downloaded".equals(text(row(screen, 1), R.id.row_cache_state));
        });
    }

    @Test
    public void deleteOfACachedRowRemovesItsFile() {
        File file = download(1);
        assertTrue(file.exists());
        selectInRowMenu(screen, 1, 19);
        String uri = adapter().getItem(1).uri;
        // Deletion is finished only when both the file and the cache's record of it are gone.
        BroadcastLog.waitFor(() -> !file.exists() && !services.get(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void rotationKeepsTheOpenTrackInfo() {
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        // Only the flag survives the recreation; the dialog itself has to be shown again.
        assertTrue(screen.showingTrackInfo);
        // Android shows a shown managed dialog again in the new activity, prepared from its restored
        // state; Robolectric does not, so the test does it.
        screen.showDialog(2);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The dialog shown again belongs to the new activity, not to the destroyed one.
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Silence", shown(info, R.id.title_text));
        assertEquals("Mivorio", shown(info, R.id.artist_text));
        assertEquals("2018", shown(info, R.id.year_text));
    }

    @Test
    public void rotationWhileAnAssetsInfoIsReadAndTheListIsNotBack() {
        // The read is held, so the screen is recreated while it runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Asking for track info starts the held read, so the progress dialog is open when the
        // screen is recreated.
        selectInRowMenu(screen, 0, 6);
        controller.recreate();
        screen = controller.get();
        // Android prepares the restored progress dialog again, before the list's reload is back.
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        // The held read never finishes, yet the recreated screen gives up and shows this toast;
        // the list still comes back after that.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        waitForRows(4);
    }
}

package com.mivorio.dev781143.app1039984;

import static com.mivorio.dev781143.app1039984.TestServices.row;
import static com.mivorio.dev781143.app1039984.TestServices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio621264 as the launcher opens it: rows play through AudioService, track info comes through
 * its TrackInfo* helpers, its playlist goes through Audio621264_PlaylistManager and its row actions
 * reach the bound AudioCacheService. No test lets a track's example.com address be fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio621264Test {
    private static final String P = "com.mivorio.dev781143.app1039984.";
    private static final String REMOTE = "https://audio.example.com/audio621264/harbour.mp3";
    private static final String STREAM = "https://stream.example.com/audio621264/live";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServices services;
    private AudioCacheService cache;
    private ActivityController<Audio621264> controller;
    private Audio621264 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Track-info and cache-sync tasks do their work within the step that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: no cache map is left from an earlier test (its queued entries would be
        // downloaded by the sync).
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio621264_cache.dat", null);
        services = new TestServices(app);
        cache = services.get(AudioCacheService.class);
    }

    private void open(Bundle savedState) {
        controller = Robolectric.buildActivity(Audio621264.class, services.launch(Audio621264.class));
        if (savedState != null) {
            controller.setup(savedState);
        } else {
            controller.setup();
        }
        screen = controller.get();
        services.run();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row menu's entry of that group for the row at position, as the adapter adds it. */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATappedRow() {
        open(null);
        assertEquals("Audio 621264", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, adapter().getItemCount());
        row(screen, 0).performClick();
        services.run();

        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals("Bell", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoOfTheAssetShowsItsTags() {
        open(null);
        select(6, 0);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("Town Choir", text(info, R.id.artist_text));
        assertEquals("Field Recordings", text(info, R.id.album_text));
        assertEquals("2004", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A bell stored with the app.", text(info, R.id.description_text));
    }

    @Test
    public void aStreamThatGaveNoStatusIsNotAskedAgain() {
        // The mark survives in the saved state; the stream then shows its item alone, unfetched.
        Bundle savedState = new Bundle();
        savedState.putString("LastBad7Html", STREAM);
        open(savedState);
        select(6, 2);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Night radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A live stream.", text(info, R.id.description_text));
    }

    @Test
    public void downloadAndPlayReloadsThePlaylistThroughItsManager() {
        open(null);
        select(11, 1);
        PendingIntent autoplay = services.nextStarted(FileDownloader.class).getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio621264.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "Audio621264.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        Audio621264_PlaylistManager manager = services.get(Audio621264_PlaylistManager.class);

        // No saved playlist yet: the screen has it expanded from its arrays, which also saves it.
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        manager.onHandleIntent(services.nextStarted(Audio621264_PlaylistManager.class));
        ShadowLooper.idleMainLooper();
        Playlist expanded = Audio621264_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded.getItem(1), adapter().getItem(1));
        assertEquals(Audio621264.class.getName(), expanded.playlistId);
        assertEquals("Audio621264", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio621264_PlaylistManager.readStatus(screen));

        // Now the load finds it, and the screen takes the loaded copy.
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        Playlist loaded = Audio621264_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        assertSame(loaded.getItem(1), adapter().getItem(1));
    }

    @Test
    public void rowActionsAndTheSyncReachTheCacheService() {
        open(null);
        select(12, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(REMOTE).state);
        assertEquals(REMOTE, services.nextStarted(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        select(13, 1);
        Intent cancel = services.nextStarted(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE, cancel.getStringExtra(P + "extra.FROM_URI"));

        cache.setProgress(REMOTE, 40);
        select(18, 1);
        assertEquals(0, cache.getCacheItem(REMOTE).progress);

        // Deleting a cached track whose file is gone clears its entry at once.
        cache.setLocked(REMOTE, true);
        select(19, 1);
        assertFalse(cache.getCacheItem(REMOTE).locked);

        // The sync at each connection unlocks an entry whose file is missing.
        cache.setLocked(REMOTE, true);
        controller.stop();
        controller.start();
        ShadowLooper.idleMainLooper();
        assertFalse(cache.getCacheItem(REMOTE).locked);
    }
}

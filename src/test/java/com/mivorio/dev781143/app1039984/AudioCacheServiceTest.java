/*
 * Runs AudioCacheService end to end against a LocalHttpServer that serves two short tracks. Each
 * test sends commands through startCommand, and runStartedServices then stands in for the system:
 * it takes every queued service intent in turn and runs FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater synchronously. Meanwhile BroadcastLog records the five
 * cache broadcasts the tests await. Results are checked through the service and the static map
 * registry, with the current file switched between the shared file and one screen's file.
 * newService clears both registered maps before building a service, and tests that destroy theirs
 * call it again so tearDown has a live one to destroy.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev781143.app1039984.";
    private static final String SHARED_FILE = "audio_cache.dat";
    /**
     * A screen's own cache file, set beside the shared one above; tests make either one the
     * service's current file to see where results land.
     */
    private static final String SCREEN_FILE = "Audio620388_cache.dat";
    private static final byte[] BODY_A = "track a".getBytes();

    private Application app;
    private LocalHttpServer server;
    private BroadcastLog log;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Raised before each command so every startCommand gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        server.serve("/a.mp3", "audio/mpeg", 200, BODY_A);
        server.serve("/b.mp3", "audio/mpeg", 200, "track b".getBytes());
        // The log records only these five cache broadcasts.
        log = new BroadcastLog(app, P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED");
        newService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        log.close();
        server.close();
    }

    /** A service as in a new process: nothing registered. */
    private void newService() {
        AudioCacheService.registerCache(SHARED_FILE, null);
        AudioCacheService.registerCache(SCREEN_FILE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void startCache(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        startCache(intent);
    }

    private void startCache(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the services started so far (downloader, loader, saver, updater) one intent at a time,
     * delivering the broadcasts between them, until none is left; returns the other intents.
     */
    private List<Intent> runStartedServices() {
        List<Intent> others = new ArrayList<>();
        while (true) {
            // The condition is already true, so the call only lets broadcasts queued by the last
            // handled intent go out before the next intent is taken.
            BroadcastLog.waitFor(() -> true);
            Intent intent = shadowOf(app).getNextStartedService();
            // An empty queue ends the loop; services started by a handled intent join the queue
            // and are taken in later rounds.
            if (intent == null) return others;
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Each service is built with its intent and has its onHandleIntent called on the
                // test thread, so its work is done before the loop goes on.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Intents for any other component, such as an autoplay PLAY, are returned
                // unhandled for the test to check.
                others.add(intent);
            }
        }
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    /** Downloads a track through a DOWNLOAD intent; returns the cached file's path. */
    private String download(String uri) {
        // Clearing first keeps an earlier DOWNLOADED from answering the await below.
        log.intents.clear();
        startCache("DOWNLOAD", uri);
        runStartedServices();
        return log.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadCachesTheTrackAndAutoplays() throws Exception {
        String uri = server.url("/a.mp3");
        Intent play = new Intent(P + "AudioService.action.PLAY").setClassName(app, P + "AudioService");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The PLAY intent rides as an immutable PendingIntent; once the download is done it must
        // come out of runStartedServices as the only intent left over.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));

        startCache(intent);
        List<Intent> others = runStartedServices();

        Intent downloaded = log.await(P + "AudioCache.broadcast.DOWNLOADED");
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The file lands directly in the service's cache directory and holds the served bytes
        // unchanged.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY_A, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(uri);
        // A finished download leaves its entry DOWNLOADED and locked, and the download
        // notification is gone by the end.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.locked);
        assertEquals(1, others.size());
        assertEquals(P + "AudioService.action.PLAY", others.get(0).getAction());
        assertFalse(notificationShown());
    }

    @Test
    public void downloadOfCachedTrackIsAlreadyInCacheWithoutNotification() {
        String uri = server.url("/a.mp3");
        String path = download(uri);

        startCache("DOWNLOAD", uri);

        // A second DOWNLOAD of a cached track starts no service at all and answers with
        // ALREADY_IN_CACHE carrying the same path.
        assertTrue(runStartedServices().isEmpty());
        Intent already = log.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = server.url("/a.mp3");
        String path = download(uri);

        startCache("DELETE", uri);

        Intent deleted = log.await(P + "AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The entry stays in the map, set back to READY, rather than being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void deleteFinishingAfterASwitchAndTheServiceIsGoneIsRecordedInItsOwnMap() {
        String uri = server.url("/a.mp3");
        service.setCurrentFile(SCREEN_FILE);
        String path = download(uri);
        // The delete starts while the screen file is current; the switch and the service's
        // destruction both come before it is seen to finish.
        service.deleteCachedFile(uri);
        service.setCurrentFile(SHARED_FILE);
        AudioCacheMap screenMap = AudioCacheService.getCache(SCREEN_FILE);
        controller.destroy();

        log.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        // The deletion is recorded in the screen file's map, held from before, and the shared map
        // never gets the entry.
        assertFalse(screenMap.isCached(uri));
        assertFalse(AudioCacheService.getCache(SHARED_FILE).hasItem(uri));
        // A new service for tearDown to destroy, as this one is already gone.
        newService();
    }

    @Test
    public void currentFileIsSavedLoadedAndMergesAnOlderFile() {
        String uriA = server.url("/a.mp3");
        String uriB = server.url("/b.mp3");
        // A screen's own older cache file holds track b
        service.setCurrentFile(SCREEN_FILE);
        download(uriB);
        // The shared file becomes current and gets track a
        service.setCurrentFile(SHARED_FILE);
        download(uriA);
        assertTrue(app.getFileStreamPath(SHARED_FILE).exists());
        assertTrue(app.getFileStreamPath(SCREEN_FILE).exists());

        // Destroying and recreating the service drops the maps in memory, so what follows comes
        // only from the files saved above.
        controller.destroy();
        newService();
        service.setCurrentFile(SHARED_FILE);
        // Setting the current file starts its loader; once it runs, a is back as DOWNLOADED, while
        // b, saved only in the screen file, is absent.
        runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uriA).state);
        assertTrue(service.isCached(uriA));
        assertFalse(service.hasItem(uriB));

        // Merging brings the screen file's entries into the current map and then deletes that
        // file; waitFor waits until it is gone.
        service.mergeAndDelete(SCREEN_FILE);
        runStartedServices();
        BroadcastLog.waitFor(() -> !app.getFileStreamPath(SCREEN_FILE).exists());
        assertTrue(service.isCached(uriA));
        assertTrue(service.isCached(uriB));
    }

    @Test
    public void downloadBeforeFirstCurrentFileIsKeptAndCountedDown() {
        String uri = server.url("/a.mp3");
        // This DOWNLOAD arrives before any current file is set.
        startCache("DOWNLOAD", uri);

        // Naming the current file afterwards lets the kept download go through.
        service.setCurrentFile(SHARED_FILE);
        runStartedServices();

        log.await(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertFalse(notificationShown());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("/a.mp3");
        service.setCurrentFile(SCREEN_FILE);
        startCache("DOWNLOAD", uri);
        // The switch happens before the downloader runs, so the result must go to the screen file
        // that was current when the download began.
        service.setCurrentFile(SHARED_FILE);

        runStartedServices();

        log.await(P + "AudioCache.broadcast.DOWNLOADED");
        assertFalse(service.hasItem(uri));
        assertFalse(notificationShown());
        // Read back from disk, the screen file holds the track as cached, while the shared map has
        // no entry for it.
        assertTrue(AudioCacheLoader.read(app, SCREEN_FILE).isCached(uri));
    }
}

/*
 * Drives the download service through Robolectric's service controller and checks the local
 * broadcasts it sends for finished, refused and cancelled downloads. Each test builds intents with
 * download or cancel, delivers them through start, then runs the main looper via BroadcastLog
 * until the expected broadcast is recorded, and compares the ordered list of actions.
 * LocalHttpServer serves the bytes on the loopback address, or a hand-built HttpServer does when a
 * response must stall. setUp creates a fresh server, log and service for each test, and tearDown
 * unregisters the log and stops the server.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Application app;
    private LocalHttpServer server;
    private BroadcastLog log;
    private ServiceController<FileDownloader> controller;
    /**
     * Incremented before each startCommand, so every command in a test gets its own start id,
     * beginning at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        // The log is registered before the service is created, so no broadcast from the first
        // command can be missed. It listens for all five actions so the tests can assert the whole
        // sequence, not only the final result.
        log = new BroadcastLog(app, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        controller = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from recording anything more.
        log.close();
        server.close();
    }

    private void start(Intent intent) {
        // withIntent sets the intent that the controller delivers, and startCommand hands it to
        // onStartCommand with flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private Intent download(String url, File dest) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // A null dest leaves EXTRA_TO_PATH out entirely, which is how a request without a
        // destination is built.
        if (dest != null) intent.putExtra(FileDownloader.EXTRA_TO_PATH, dest.getPath());
        return intent;
    }

    private Intent cancel(String url) {
        // The cancel carries the same URI extra as the download it is meant to stop.
        Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        return intent;
    }

    @Test
    public void downloadsToPathWithProgress() throws Exception {
        // A 3000-byte body of all 7s lets both the progress extras and the written file be checked
        // exactly.
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 7);
        server.serve("/song.mp3", "audio/mpeg", 200, body);
        File dest = new File(app.getFilesDir(), "song.mp3");

        start(download(server.url("/song.mp3"), dest));

        Intent downloaded = log.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), log.actions());
        // Given the three actions just asserted, index 1 is the single PROGRESS broadcast. For a
        // 3000-byte body, both its progress and its total are expected to be 3000.
        Intent progress = log.intents.get(1);
        assertEquals(3000, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3000, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        // The path reported back is compared with the absolute form of the destination.
        assertEquals(dest.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingPathOrRefusedTypeIsAnError() {
        AtomicInteger hits = server.serve("/page", "text/html; charset=utf-8", 200, "<html/>".getBytes());
        File dest = new File(app.getFilesDir(), "page.mp3");

        // Without a destination the service is expected to fail before any request is made, so the
        // hit counter stays at 0.
        start(download(server.url("/page"), null));
        Intent error = log.await(FileDownloader.BROADCAST_ERROR);
        assertEquals(app.getString(R.string.error_invalid_parameters), error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(0, hits.get());

        Intent refused = download(server.url("/page"), dest);
        refused.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        start(refused);
        // Counting intents is needed here because await(BROADCAST_ERROR) would return at once with
        // the first error, which is already in the log.
        BroadcastLog.waitFor(() -> log.intents.size() == 3);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_DOWNLOADING,
                FileDownloader.BROADCAST_ERROR), log.actions());
        // The refused text/html response must not leave a file at the destination.
        assertFalse(dest.exists());
    }

    @Test
    public void cancelOfRunningDownloadIsCancelledOnceAndLeavesNoFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The handler announces 2000 bytes but sends only
        // 1000 until release is counted down, so the download is still running when the cancel
        // arrives.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
            File dest = new File(app.getFilesDir(), "slow.mp3");
            start(download(url, dest));
            // Waiting for DOWNLOADING makes sure the cancel reaches a running download, not a
            // queued one.
            log.await(FileDownloader.BROADCAST_DOWNLOADING);

            start(cancel(url));
            // Releasing the rest of the body lets the handler finish, instead of blocking until
            // its 10-second wait runs out.
            release.countDown();

            log.await(FileDownloader.BROADCAST_CANCELLED);
            // The pause and the extra looper pass give any late DOWNLOADED or ERROR broadcast time
            // to arrive, so the exact two-item list shows CANCELLED was sent once and nothing came
            // after it.
            Thread.sleep(200);
            BroadcastLog.waitFor(() -> true);
            assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_CANCELLED), log.actions());
            assertFalse(dest.exists());
            // Neither the destination nor a file at its path with .part appended may remain.
            assertFalse(new File(dest.getPath() + ".part").exists());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void cancelOfQueuedDownloadSkipsItWithoutError() {
        AtomicInteger hits = server.serve("/queued.mp3", "audio/mpeg", 200, new byte[10]);
        File dest = new File(app.getFilesDir(), "queued.mp3");

        // The cancel comes before the download of the same URI. The download is then expected to
        // be skipped: one CANCELLED carrying the destination path, no request to the server, and
        // no file.
        start(cancel(server.url("/queued.mp3")));
        start(download(server.url("/queued.mp3"), dest));

        Intent cancelled = log.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(dest.getPath(), cancelled.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // A condition that is already true runs the looper just once, flushing any pending
        // broadcast before the list is checked.
        BroadcastLog.waitFor(() -> true);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_CANCELLED), log.actions());
        assertEquals(0, hits.get());
        assertFalse(dest.exists());

        // A cancel without extras cancels whatever runs; with nothing running it sends nothing.
        start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        BroadcastLog.waitFor(() -> true);
        assertEquals(Arrays.asList(FileDownloader.BROADCAST_CANCELLED), log.actions());
    }
}

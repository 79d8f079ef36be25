/*
 * Runs each queued download request on the worker thread in onHandleIntent: it checks the URI and
 * target path, drops a request that a remembered cancel covers, then calls downloadFile, which
 * sends DOWNLOADING and blocks in Downloader.download while a DownloadProgressListener sends
 * PROGRESS. Afterwards onHandleIntent sends CANCELLED or DOWNLOADED, and downloadFile itself sends
 * ERROR on an IOException. Every broadcast goes through LocalBroadcastManager and carries the
 * request's own extras. The fields url, timestamp, cancelRequested and listener are written for
 * the current download and read on the main thread by onStartCommand and onDestroy.
 */
package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles one download per queued intent on a single worker thread. Cancel intents are acted on in
 * onStartCommand on the main thread, so they take effect while a download runs. A cancel for a URI
 * still waiting in the queue is remembered, and that download ends as cancelled before it starts.
 */
public class FileDownloader extends IntentService {

    private static final String ns = "com.mivorio.dev781143.app1039984";

    public final static String ACTION_CANCEL = ns + ".FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = ns + ".FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = ns + ".FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = ns + ".FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = ns + ".FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = ns + ".FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = ns + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = ns + ".extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = ns + ".extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = ns + ".extra.UNACCEPTABLE_MIME_TYPES";

    public static final String EXTRA_PROGRESS_BYTES = ns + ".extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = ns + ".extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = ns + ".extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = ns + ".extra.OVERWRITE";
    /**
     * When a request lacks this extra it reads as 0, and both cancel checks treat 0 on either side
     * as a match.
     */
    private static final String EXTRA_TIMESTAMP = ns + ".extra.TIMESTAMP";

    /**
     * These are volatile because the worker thread writes them and the main thread reads them in
     * onStartCommand.
     */
    private volatile boolean cancelRequested;
    private volatile long timestamp;
    private volatile String url;
    /**
     * Cancel timestamps by URI, for cancels whose URI was not the running download.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * This is set in onCreate and used by every broadcast, so it must exist before any intent is
     * handled.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * This holds the listener of the latest download, which onStartCommand and onDestroy flag to
     * stop that transfer.
     */
    DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns dest on success or when an existing file is kept. Returns null on a missing
     * parameter or an IOException, which is reported as ERROR first. Throws
     * IllegalArgumentException when no filename can be guessed.
     */
    private File downloadFile(String url, String pathname, String acceptMimeType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        // Check for valid parameters
        if ((url == null) || (pathname == null)) {
            return null;
        }

        // Get full filename
        File dest = new File(pathname);
        // For a directory the name comes from the URL, so a directory "/dl" and a URL ending
        // "/a.pdf" give "/dl/a.pdf".
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dest = new File(dest, filename);
        }

        // If same name exists in dir, return that
        if (!overwrite && dest.exists()) {
            // Nothing is fetched here, yet the caller still broadcasts DOWNLOADED for this
            // existing file.
            return dest;
        }

        File result = null;

        // Hold a wifi lock while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        // The finally block releases the lock even if the download throws something other than
        // IOException.
        try {
            // Lock is not reference counted
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);

                // Acquire wifi lock, catching error if not allowed on this device
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // The download goes ahead without the lock on devices that refuse it.
                    e.printStackTrace();
                }
            }

            // Download file
            try {
                String absPath = dest.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, so the URI and path written after them
                // take precedence.
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, absPath);
                broadcastManager.sendBroadcast(intent);

                // A fresh listener per download means the cancel flags reach only this transfer.
                listener = new DownloadProgressListener(url, new Intent(originalIntent));
                // This blocks until the transfer ends, and the listener's publishProgress hands
                // the cancel flag back to Downloader.
                Downloader.download(url, dest, acceptMimeType, unacceptableMimeTypes, listener);
                result = dest;

            } catch (IOException e) {
                e.printStackTrace();
                // result stays null, so onHandleIntent sends no DOWNLOADED for this request.
                broadcastError(url, e.getMessage(), originalIntent);
            }
        } finally {

            // Release wifi lock
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                // The isHeld check covers the case where acquire threw and the lock was never
                // taken.
                wifiLock.release();
            }
        }

        return result;
    }

    private void broadcastCancelled(String url, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String url, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a running transfer stops and onHandleIntent reports it as
        // cancelled.
        cancelRequested = true;
        if (listener != null) listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were handled in onStartCommand; they only pass through the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptMimeType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if ((url == null) || (toPath == null)) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // The same timestamp rule as for a running download: a cancel older than this request
        // does not apply to it.
        Long cancelTimestamp = queuedCancels.remove(url);
        if ((cancelTimestamp != null) && ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp))) {
            broadcastCancelled(url, intent);
            return;
        }
        File file = downloadFile(url, toPath, acceptMimeType, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked before the result, so a cancel that arrives as the file
        // completes still reports CANCELLED.
        if (cancelRequested) {
            // Request to cancel
            broadcastCancelled(url, intent);
        } else if (file != null) {
            // File downloaded
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, url);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Ensure valid intent
        if (intent != null) {

            // Verify intent action
            String action = intent.getAction();
            // Only cancel actions are acted on here, and every intent, cancels included, is still
            // queued by super.
            if ((action != null) && ((action.equals(ACTION_CANCEL)))) {

                // Verify from url
                String fromUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // For example, with the running download stamped 400, a cancel stamped 300 is not
                // valid, while one stamped 400 or 500 is.
                boolean validTimestamp = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);

                // If url valid or not filtering by url, cancel download
                if ((fromUrl == null) || ((fromUrl.length() > 0) && (fromUrl.equals(url)) && (validTimestamp))) {
                    // The running download reports CANCELLED from onHandleIntent once it stops.
                    cancelRequested = true;
                    if (listener != null) listener.cancelled = true;
                    // Stopping the service also runs onDestroy, which sets the same flags again.
                    stopSelf();
                } else if (fromUrl.length() > 0) {
                    // A later cancel for the same URI replaces the stored timestamp.
                    queuedCancels.put(fromUrl, timestamp);
                }
            }
        }

        // Call super
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements Downloader.DownloadCallback {
        private Intent originalIntent;
        private String fromUri;
        /**
         * This stays 0 until Downloader calls setTotalBytes, so early progress broadcasts may
         * report a total of 0.
         */
        private long totalBytes;
        // Set on the main thread, read by the worker in publishProgress.
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast and true is returned on each call.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a floor of 2097152 bytes: a 100,000,000-byte file
            // gets 5,000,000, while a 10,000,000-byte file gets 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}

/*
 * Runs an Android service that keeps a map of cached audio downloads. It hands downloads, saves
 * and loads to separate worker services, then listens for their local broadcasts to update the
 * map, the foreground notification and its own clients. Maps are kept in a static registry by
 * cache file name, so worker services and later instances can reach them by name. Switching files
 * saves the current map and then loads or reuses another. A count of started downloads keeps the
 * service in the foreground until the count drops to zero, at which point unsaved changes are
 * written.
 */
package com.mivorio.dev781143.app1039984;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binders receive this instance through ServiceBinder, and the AudioCacheApi methods act on
 * whichever map is current. Most of them return an empty value or do nothing when there is no map,
 * as after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file behind currentCache. It stays empty until setCurrentFile picks one,
     * and that empty value makes the first pick merge instead of save.
     */
    private String currentFileName = "";
    /**
     * Name to load once a running save ends. The saver receiver starts that load and clears the
     * name, and startLoading also clears it when the same name is loaded directly.
     */
    private String queuedFileName = "";
    private AudioCacheMap currentCache;
    /**
     * URIs whose downloads this service is waiting on. The set is put back to null whenever its
     * last entry is removed, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Started downloads not yet settled. When a decrement takes it to zero or below, it is reset
     * to zero, unsaved changes are saved and the foreground notification is removed.
     */
    private int activeDownloadCount;

    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the save in flight, or empty. startSaving refuses a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;
    /**
     * Set on each matching SAVED reply and compared with lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Name of the load in flight, or empty, so that startLoading never starts the same load twice
     * in a row.
     */
    private String loadingFileName;
    /**
     * Stamped on every status change and after each loaded or merged map, marking the map as
     * changed since the last save.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Shared by every instance in the process and created on the first registration. It is a
     * ConcurrentHashMap, so lookups from other threads are tolerated.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheUpdaterReceiver updaterReceiver;

    public AudioCacheService() {
        // A map exists from construction on. onCreate keeps it, replacing it only if it is null or
        // AudioCacheMap.EMPTY, and then attaches the status listener.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    }

    /**
     * Given to each map this service creates or adopts, so that deletions a map performs itself
     * become a DELETED broadcast, or an ERROR broadcast naming the path.
     */
    private AudioCacheMap.AudioCacheMapDeleteListener deleteCallback = new AudioCacheMap.AudioCacheMapDeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // A failed deletion is reported with the URI in FILE and a message built from the
                // path that could not be removed.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private AudioCacheApi.AudioCacheStatusListener statusCallback;

    /**
     * Attached as the status listener of each map this service adopts. Besides sending the
     * STATUS_CHANGE broadcast, it stamps lastChangeTime, which is how item changes mark the map
     * for saving.
     */
    private AudioCacheApi.AudioCacheStatusListener statusBroadcaster = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            // The stamp comes before the broadcast, so a receiver that asks for a save in response
            // already sees the change as unsaved.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev781143.app1039984.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev781143.app1039984.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            // The optional direct listener gets the same event after the broadcast has been sent.
            if (statusCallback != null) {
                statusCallback.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * Called for every download started. The same notification id is reused, so a second call
     * replaces the notification but still increments the count.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for the name instead of
     * storing it, and the registry is created lazily here.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    // Remembers that a cache file was already merged away, so it is not loaded again
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The flag lives in private preferences under "notfound_" plus the file name, so
            // old.cache becomes "notfound_old.cache", the key that isNotFound reads back.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the name, so the map is put in the registry under that name before
     * the saver starts. A null map, or a save already running for the same name, does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(fileName, cache);
                saverIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Started as a foreground service, which on newer Android versions obliges the
                // saver to call startForeground promptly.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map, a load is started and, until its contents arrive through LOADED,
     * the current map (a fresh empty one unless merging) is registered under the name. With a
     * registered map, listeners are reattached so its events reach this service. When merge is
     * set, cache.merge(currentCache) runs before that map becomes current.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            // Without merge, the old map stays in the registry under its own name and a new empty
            // one takes over. With merge, the current entries stay in the map that is about to be
            // registered under the new name.
            if (!merge || currentCache == null) currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusBroadcaster;
            registerCache(fileName, currentCache);
            // Registering before loading means that lookups by this name find the current map
            // while the load runs.
            startLoading(fileName);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = statusBroadcaster;
            if (merge && currentCache != null && cache != currentCache) {
                // Merging happens only into a different registered map; adopting the very same
                // object needs no merge.
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Reads the flag that markNotFound writes. Null, empty or never-flagged names give false.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    /**
     * Saves under currentFileName only when a status change or load happened after the last SAVED
     * reply. An empty currentFileName makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Example: a status change at 5000 ms and a SAVED reply at 4000 ms give true. Another SAVED at
     * 6000 ms makes it false again until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates only change the text and the bar. The channel id
     * matches the one created in onCreate, and only-alert-once keeps later updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Whatever name is given, the map saved is currentCache, so a SAVE_CACHE request naming
     * another file writes the current map under that name.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * The ArraySet ignores a URI that is already present, so marking the same download twice
     * leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Loads are deduplicated by name through loadingFileName. The loader receiver clears that name
     * on the matching reply, after which the same name can be loaded again.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            // A load that was waiting on a save is no longer queued once it has been started here.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * These setters forward to the current map and are dropped when there is none.
     */
    public final void setProgress(String key, int percent) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent);
        }
    }

    public final void setProgressStatus(String key, int percent, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent, status);
        }
    }

    public final void setState(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setState(key, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the map's cached flag for the key; no separate lock state is kept.
     */
    public final void setLocked(String key, boolean locked) {
        if (currentCache != null) {
            currentCache.setCached(key, locked);
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file still on disk, or has
     * a download started. Returns false when there is no map, the URI is null or empty, or
     * CacheSettings reports no cache. The notification is shown and counted only for a download
     * started, as only those count down.
     */
    public final boolean download(String fromUri, boolean preload, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A pending URI returns true at once, so a repeated request neither starts a second
        // download nor counts the notification again.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Preload skips this shortcut. A cached entry whose file has vanished from disk falls
            // through and is downloaded again.
            if (!preload && currentCache.isCached(fromUri)) {
                String cachedPath = currentCache.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    // The item is set to READY even though nothing is downloaded, and clients are
                    // told where the existing file is.
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }

            if (CacheSettings.isCacheAvailable()) {
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents before the downloader writes
                // into it.
                new File(currentCache.getDirectory()).mkdirs();
                // The generated name is stored first, so the TO_PATH extra below is read back
                // through getPath after the map knows it.
                String cachePath = currentCache.generateFileName(fromUri);

                currentCache.setFileName(fromUri, cachePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", autoPlay);
                // The cache file name travels with the download and comes back in every downloader
                // broadcast. The receiver compares it with currentFileName to decide which map the
                // result belongs to.
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The target is sent with OVERWRITE false. text/html is passed as the only
                // unacceptable MIME type.
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");

                intent.putStringArrayListExtra("com.mivorio.dev781143.app1039984.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The foreground notification starts before the downloader, and the URI is marked
                // pending after it. Each start here is meant to be matched by one decrement when
                // DOWNLOADED, CANCELLED or ERROR arrives for that URI.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (currentCache != null) {
            cacheDirectory = currentCache.getDirectory();
        }

        return cacheDirectory;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a failure without a URI, sending the FILE extra as an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips names flagged by markNotFound, empty names and the current file. Otherwise it asks the
     * loader to load the file with MERGE_AND_DELETE set, and the LOADED handler then folds that
     * file into the current map.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.mivorio.dev781143.app1039984.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * The message goes in ERROR_MESSAGE and the URI goes in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: with currentFileName empty, setCurrentFile("a") merges what was collected so far
     * into the map for a. A later setCurrentFile("b") saves a, then switches to b without merging,
     * and setCurrentFile("b") again does nothing.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(fileName, true);
                    return;
                }
                // Saving before the switch keeps the old file's changes, since switchToFile
                // replaces currentCache.
                saveCurrentCache();
            }

            // This call is also reached when there is no current map, and then it simply starts
            // fresh under the new name.
            switchToFile(fileName, false);
        }
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download with no preload and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only queued or downloading items get a cancel request. The outcome arrives later as a
     * CANCELLED broadcast, which updates the state and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                // The request carries its own timestamp and the current file name, like the
                // download request did.
                Intent intent = new Intent("com.mivorio.dev781143.app1039984.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached URI, including one whose stored path is empty, in which case
     * nothing changes. Returns false when there is no map, the URI is null or empty, no cache is
     * available, or the URI is not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (CacheSettings.isCacheAvailable()) {
                if (currentCache.isCached(fromUri)) {
                    final String toPath = currentCache.getPath(fromUri);

                    if (toPath != null && toPath.length() > 0) {
                        // An existing file is deleted in the background through FileDeleteTask. A
                        // file that is already gone only clears the cached flag and resets the
                        // state, with no DELETED broadcast.
                        if (new File(toPath).exists()) {
                            final AudioCacheMap cache = currentCache;
                            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        // The change goes to the map that held the file, even if
                                        // another is current by then or the service is gone.
                                        cache.setCached(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            fileDeleteTask.execute(toPath);
                        } else {
                            currentCache.setCached(fromUri, false);
                            currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Without a map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        boolean hasItem = false;
        if (currentCache != null) {
            hasItem = currentCache.hasItem(fromUri);
        }
        return hasItem;
    }

    public final boolean isCached(String fromUri) {
        boolean cached = false;
        if (currentCache != null) {
            cached = currentCache.isCached(fromUri);
        }
        return cached;
    }

    public final String getPath(String fromUri) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(fromUri);
        }
        return path;
    }

    public final String getFileName(String fromUri) {
        String fileName = "";
        if (currentCache != null) {
            fileName = currentCache.getFileName(fromUri);
        }
        return fileName;
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager and the notification channel, then registers one receiver each
     * for downloader, saver, loader and updater replies. The null checks keep any receiver from
     * being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on. This one has low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // From here on, status events of the starting map are broadcast.
        currentCache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFileName, so no stale name blocks
                // startSaving. The loader receiver does the same for loadingFileName.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The map's listeners are detached at the end because the map can stay in the static registry
     * and would otherwise keep calling back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are saved before currentCache is dropped.
        saveIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Each action string selects one operation. START and SET_ITEM do no work beyond starting the
     * service, and unknown actions are ignored. With START_NOT_STICKY, a killed service is not
     * restarted until another start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file name.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }

                startLoading(fileName);
            } else if (action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.SET_ITEM")) {
                // SET_ITEM needs no work here
            } else if (action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                // OVERWRITE is passed as download's preload argument, so true skips the
                // already-cached shortcut and fetches the file again.
                boolean overwrite = intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT");
                download(fromUri, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.mivorio.dev781143.app1039984.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles the five downloader broadcasts. A result is applied to currentCache when its
     * AUDIO_CACHE_FILENAME is the current file, or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // The URI is marked pending here as well; the set ignores it if download
                        // already added it.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");

                // A DOWNLOADED broadcast without a URI ends handling here, before any map or count
                // change.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (isCurrent || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH");
                    currentCache.setCached(fromUri, true);
                    currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // A PendingIntent that was cancelled in the meantime is skipped silently.
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // This must be computed before the URI leaves pendingDownloads, since
                    // isPending would be false afterwards.
                    boolean decrement = isCurrent || isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Example: two downloads started give a count of 2. The first DOWNLOADED
                    // lowers it to 1 and leaves the notification up; the second brings it to 0,
                    // saves changes and removes the notification.
                    if (decrement) {
                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded in that file by the updater
                if (!isCurrent) {
                    // This also runs when the current map held the URI and was updated above, so
                    // such a download is applied here and also recorded in its own file.
                    final String toPath = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        final Intent updaterIntent = new Intent("com.mivorio.dev781143.app1039984.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All downloader extras, the autoplay ones included, are copied first.
                            // The three puts after them set the file, key and path explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev781143.app1039984.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.mivorio.dev781143.app1039984.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev781143.app1039984.extra.PATH", toPath);
                        // Started as a foreground service, which Android requires for a service
                        // started while the app may be in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev781143.app1039984.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev781143.app1039984.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.TO_PATH");
                        String displayName = "";

                        // Example: a TO_PATH of /data/cache/track12.mp3 shows track12.mp3. A path
                        // without a forward slash falls back to a backslash, and one without
                        // either is shown whole.
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                displayName = toPath.substring(slash + 1);
                            } else {
                                displayName = toPath;
                            }
                        }

                        // Byte counts are cast to int for the progress bar. Notifying with the
                        // foreground notification's id replaces it in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Only downloads tagged for the current file, or still pending, remove the
                        // URI and lower the count.
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev781143.app1039984.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                        // otherwise broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in savingFileName. Each such reply clears that name and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the map as saved. Any change after this instant makes
                    // hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev781143.app1039984.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev781143.app1039984.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets the next startSaving for the same file go ahead.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Replies with MERGE_AND_DELETE come from mergeAndDelete and fold
     * another file's map into the current one, while plain replies complete a load of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.MERGE_AND_DELETE", false)) {
                        boolean done = false;

                        // Merge the loaded cache into the current one, then delete its file
                        if (!fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under the loaded file
                            // name. Without it nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap priorCache = getCache(fileName);
                            if (priorCache != null) {
                                if (priorCache != null) {
                                    priorCache.deleteListener = deleteCallback;
                                    priorCache.statusListener = statusBroadcaster;
                                    if (priorCache != currentCache && currentCache != null) {
                                        // Current entries are merged into the loaded map. That map
                                        // then becomes current and is registered under the current
                                        // file name, taking the place of the old current map.
                                        priorCache.merge(currentCache);
                                    }
                                    currentCache = priorCache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // The old file is located through getFileStreamPath in app-private
                                // storage and deleted in the background if it exists.
                                File priorFile = getFileStreamPath(fileName);
                                final String priorPath = priorFile.getAbsolutePath();

                                if (priorFile.exists()) {
                                    new FileDeleteTask(new PriorCacheDeleteCallback(AudioCacheService.this, priorPath)).execute(priorPath);
                                }

                                // Flagging the name and removing it from the registry keep
                                // mergeAndDelete from loading that file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                done = true;
                            }
                        }

                        if (done) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next save writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Replies for a file that is no longer current are ignored.
                        if (fileName.equals(currentFileName)) {
                            // With merge, switchToFile adopts the map now registered under the
                            // name. If that is a different map, entries added to the current map
                            // during the load are merged into it.
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                // During a merge, a missing file is flagged so it is not tried again. For a plain
                // load of the loading name, it is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.FILENAME");
                // Errors while merging are dropped; only a failed plain load of the loading name
                // is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that were made for a cache file
     * other than the current one. Its pending-set and count handling follows the same pattern as
     * the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.PATH");

                    // Autoplay fires here from the extras that were copied into the updater
                    // request.
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1039984.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED, but only a pending key lowers the count,
                    // so a key this instance never started leaves the count alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates only settle the pending set and the count; no
                    // broadcast is sent to clients.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev781143.app1039984.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1039984.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

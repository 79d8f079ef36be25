package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one:
 * KEY (the URI) becomes cached and DOWNLOADED with PATH's file name, in the map registered under
 * AUDIO_CACHE_FILENAME or else the one read from that file (a new one if there is none), and the
 * map is saved to the file. SAVED, CANCELLED and ERROR carry all the extras the intent came with
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ns = "com.mivorio.dev781143.app1039984";

    public static final String BROADCAST_SAVED = ns + ".AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = ns + ".AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ns + ".AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = ns + ".extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = ns + ".extra.KEY";
    public static final String EXTRA_PATH = ns + ".extra.PATH";

    /**
     * Set by onDestroy, so an update not yet saved when the service is stopped reports CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheSaver.write(this, fileName, cache);
                action = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(result);
    }
}

package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files, one file per queued intent, and broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME. No registered map is an ERROR. Started with startForegroundService, so it goes to
 * the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private static final String ns = "com.mivorio.dev781143.app1039984";

    public static final String BROADCAST_SAVED = ns + ".AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = ns + ".AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ns + ".AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = ns + ".extra.FILENAME";

    /**
     * Set by onDestroy, so a save not yet written when the service is stopped reports CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Replaces the file whole, so a save cut short leaves the previous contents.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        byte[] bytes = cache.toJson().toString().getBytes(StandardCharsets.UTF_8);
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            out.write(bytes);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * The ongoing notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action;
        if (cache == null) {
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                write(this, fileName, cache);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(result);
    }
}

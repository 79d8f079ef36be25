package com.mivorio.dev781143.app1039984;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's files into an AudioCacheMap, one file per queued intent.
 * The map is registered with AudioCacheService.registerCache under the file's name before LOADED
 * is broadcast; FILE_NOT_FOUND, CANCELLED and ERROR leave the registry as it is. Every broadcast
 * carries FILENAME and MERGE_AND_DELETE as they were sent.
 */
public class AudioCacheLoader extends IntentService {

    private static final String ns = "com.mivorio.dev781143.app1039984";

    public static final String BROADCAST_LOADED = ns + ".AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = ns + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = ns + ".AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = ns + ".AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = ns + ".extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = ns + ".extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy, so a load still running when the service is stopped reports CANCELLED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the app has no file of that name.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        byte[] bytes = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.load(new JSONArray(new String(bytes, StandardCharsets.UTF_8)));
        return cache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap cache = read(this, fileName);
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(fileName, cache);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(result);
    }
}

package com.mivorio.dev781143.app1039984;

import android.os.Environment;

/**
 * Whether the audio cache, which lives on external storage, can be used.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True while external storage is mounted writable.
     */
    static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued downloads may be started: they need the cache.
     */
    static boolean isDownloadEnabled() {
        return isCacheAvailable();
    }
}

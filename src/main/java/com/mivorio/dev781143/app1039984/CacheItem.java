package com.mivorio.dev781143.app1039984;

/**
 * One audio cache entry as AudioCacheMap hands it out: a copy, so changes go through the map's
 * setters.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * Download progress in percent.
     */
    public int progress;
    /**
     * The file's name in the cache directory, "" when none has been given.
     */
    public String fileName = "";
    /**
     * True while the file is cached (downloaded and kept).
     */
    public boolean locked;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.progress = progress;
        item.fileName = fileName;
        item.locked = locked;
        return item;
    }
}

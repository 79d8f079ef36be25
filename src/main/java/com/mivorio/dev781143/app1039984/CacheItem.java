package com.mivorio.dev781143.app1039984;

/**
 * One audio cache entry as AudioCacheMap hands it out: a copy, so changes go through the map's
 * setters.
 */
public class CacheItem {

    /**
     * The same constants under the name some screens use; CacheState implements it, so a
     * CacheItem.State variable holds a CacheState and compares with ==.
     */
    public interface State {
        CacheState NONE = CacheState.NONE;
        CacheState QUEUED = CacheState.QUEUED;
        CacheState DOWNLOADING = CacheState.DOWNLOADING;
        CacheState DOWNLOADED = CacheState.DOWNLOADED;
        CacheState READY = CacheState.READY;
        CacheState PLAYING = CacheState.PLAYING;
        CacheState STREAMING = CacheState.STREAMING;
        CacheState STOPPED = CacheState.STOPPED;
        CacheState PAUSED = CacheState.PAUSED;
        CacheState CANCELLED = CacheState.CANCELLED;
        CacheState ERROR = CacheState.ERROR;
    }

    public enum CacheState implements State {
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

package com.mivorio.dev781143.app1039984;

/**
 * What a bound screen holds of the audio cache service.
 */
public interface AudioCacheApi {

    /**
     * Told of every state, progress or cached-flag change of a cache entry, keyed by its URI.
     */
    interface AudioCacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}

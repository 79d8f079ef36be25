package com.mivorio.dev781143.app1039984;

/**
 * Receives a track-info task's result on the main thread.
 */
public interface Callback {
    /**
     * @param result LoadResult.empty() when nothing was found.
     */
    void show(LoadResult result);
}

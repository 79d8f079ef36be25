/*
 * Deletion callback given to FileDeleteTask for a merged cache file; it holds the service and the
 * path and does nothing on completion.
 */
package com.mivorio.dev781143.app1039984;

final class PriorCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;

    PriorCacheDeleteCallback(AudioCacheService service, String path) {
        super();
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) {
    }
}

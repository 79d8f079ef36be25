package com.mivorio.dev781143.app1039984;

/**
 * Completion handler for deleting a merged prior cache file; the result is ignored.
 */
final class PriorCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;

    PriorCacheDeleteCallback(AudioCacheService serv, String s) {
        super();
        this.service = serv;
        this.path = s;
    }

    @Override
    public final void onComplete(boolean arg) {
    }
}

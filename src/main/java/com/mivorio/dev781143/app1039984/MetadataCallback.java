package com.mivorio.dev781143.app1039984;

/**
 * Receives a file's tags on the main thread.
 */
public interface MetadataCallback {
    /**
     * @param metadata null when the file has no tags that could be read.
     */
    void onMetadata(TrackMetadata metadata);
}

package com.mivorio.dev781143.app1039984;

/**
 * The track-info tasks that read a file's tags.
 */
abstract class MetadataTask<P> extends LoadTask<P, TrackMetadata> {
    private final MetadataCallback callback;

    /**
     * The callback is shown the tags, or null for a file without tags.
     */
    MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}

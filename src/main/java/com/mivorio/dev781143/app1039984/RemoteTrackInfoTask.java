/*
 * Opens the first URL handed to the task and lets TrackMetadata.read parse its stream on the
 * background thread; an IOException while opening or reading gives null instead of metadata.
 */
package com.mivorio.dev781143.app1039984;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags at the start of a remote file.
 */
public class RemoteTrackInfoTask extends MetadataTask<String> {
    public RemoteTrackInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return TrackMetadata.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}

/*
 * Parses the tags of one asset in doInBackground: the first descriptor is opened as a stream and
 * handed to TrackMetadata.read.
 */
package com.mivorio.dev781143.app1039984;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // The stream closes on both paths; an IOException gives null.
        try (InputStream in = files[0].createInputStream()) {
            return TrackMetadata.read(in);
        } catch (IOException e) {
            return null;
        }
    }
}

/*
 * Receives a track's metadata, closes the progress dialog and clears the load state. It then fills
 * the activity's track-info fields from the item and the metadata, binds them to the views and
 * shows the track-info dialog.
 */
package com.mivorio.dev781143.app1039984;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio621264 audio;

    TrackInfoMetadataCallback(Audio621264 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(Audio621264.IDD_GETTING_TRACK_INFO);
        Audio621264.clearLoadState(audio);
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, not null, matching what
        // TrackInfoReloadTask shows.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio621264.bindTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio621264.prepareTrackInfo(audio);
        audio.showDialog(Audio621264.IDD_TRACK_INFO);
    }
}

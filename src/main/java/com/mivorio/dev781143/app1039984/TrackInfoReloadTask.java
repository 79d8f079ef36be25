/*
 * Closes the progress dialog and shows the track-info dialog with only the item's title and
 * description, blanking artist, album, year and shoutcast. Unlike TrackInfoMetadataCallback, it
 * runs prepareTrackInfo before setting the fields rather than after binding them.
 */
package com.mivorio.dev781143.app1039984;

final class TrackInfoReloadTask implements Runnable {

    final AudioItem item;
    final Audio621264 audio;

    TrackInfoReloadTask(Audio621264 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio621264.IDD_GETTING_TRACK_INFO);
        Audio621264.clearLoadState(audio);
        Audio621264.prepareTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio621264.bindTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio621264.IDD_TRACK_INFO);
    }
}

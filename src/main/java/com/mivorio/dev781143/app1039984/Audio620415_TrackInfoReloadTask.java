/*
 * Runnable that closes dialog 3 and opens dialog 2, with only the AudioItem's title and
 * description set and every other track field blank. Unlike the metadata callback, it resets the
 * track-info state straight after clearing.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoReloadTask
implements Runnable
{
    final Audio620415 owner;
    final AudioItem item;

    Audio620415_TrackInfoReloadTask(Audio620415 audio620415, AudioItem audioItem) {
        this.owner = audio620415;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.resetTrackInfoState();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // bindTrackInfo runs only once all six track fields above are assigned.
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

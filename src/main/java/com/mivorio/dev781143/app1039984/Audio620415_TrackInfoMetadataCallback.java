/*
 * Fills the owner's track-info fields from an item and its metadata, then shows dialog 2. The
 * title and description come from the item. Artist, album and year come from the metadata, or
 * become empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoMetadataCallback
implements MetadataCallback
{
    final Audio620415 owner;
    final AudioItem item;

    Audio620415_TrackInfoMetadataCallback(Audio620415 audio620415, AudioItem audioItem) {
        this.owner = audio620415;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata audioInfo) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after binding
        // and resetting.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackTitle = this.item.title;
        if (audioInfo != null) {
            this.owner.trackArtist = audioInfo.artist;
            this.owner.trackAlbum = audioInfo.album;
            this.owner.trackYear = audioInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // The fields must be filled before bindTrackInfo builds the dialog from them.
        this.owner.bindTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoState();
        this.owner.showDialog(2);
    }
}

package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoMetadataCallback
implements MetadataCallback
{
    final Audio620415 this$0;
    final AudioItem val$item;

    Audio620415_TrackInfoMetadataCallback(Audio620415 audio620415, AudioItem audioItem) {
        this.this$0 = audio620415;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata audioInfo) {
        // When metadata is null, the fields are blanked so the dialog shows no values left over
        // from an earlier track.
        this.this$0.removeDialog(3);
        this.this$0.forceRemovingDownloadingDialog();
        this.this$0.trackTitle = this.val$item.title;
        if (audioInfo != null) {
            this.this$0.trackArtist = audioInfo.artist;
            this.this$0.trackAlbum = audioInfo.album;
            this.this$0.trackYear = audioInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The fields must be filled before initInfoDialog builds the dialog from them.
        this.this$0.initInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.cb$showDialog();
        this.this$0.showDialog(2);
    }
}

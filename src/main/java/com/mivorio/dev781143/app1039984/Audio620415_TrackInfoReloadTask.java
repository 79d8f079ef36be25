package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoReloadTask
implements Runnable
{
    final Audio620415 this$0;
    final AudioItem val$item;

    Audio620415_TrackInfoReloadTask(Audio620415 audio620415, AudioItem audioItem) {
        this.this$0 = audio620415;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.forceRemovingDownloadingDialog();
        this.this$0.cb$showDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.initInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

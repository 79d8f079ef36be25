package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoFileListener
implements StreamInfoLoader.LoadCallback
{
    final Audio620415 owner;
    final AudioItem item;

    Audio620415_TrackInfoFileListener(Audio620415 audio620415, AudioItem audioItem) {
        this.owner = audio620415;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(LoadResult loadResult) {
        this.owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onNoStatusLine(String body, int code) {
        // Only codes HTTP_ERROR and NOT_STATUS_LINE (the server answered, but with no status line)
        // record the item's URI in lastBadHtml, which isNewHtml compares URIs with; other codes are
        // ignored.
        if (code == StreamInfoLoader.HTTP_ERROR || code == StreamInfoLoader.NOT_STATUS_LINE) {
            this.owner.lastBadHtml = this.item.uri;
        }
    }
}

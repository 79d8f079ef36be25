package com.mivorio.dev781143.app1039984;

final class Audio620415_TrackInfoFileListener
implements StreamInfoLoader.LoadCallback
{
    final Audio620415 this$0;
    final AudioItem val$item;

    Audio620415_TrackInfoFileListener(Audio620415 audio620415, AudioItem audioItem) {
        this.this$0 = audio620415;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onUrlChanged(String string, int n) {
        // Only codes -3 and -1 (the server answered, but with no status line) record the item's
        // URI in lastBadHtml, which isNewHtml compares URIs with; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
    }
}

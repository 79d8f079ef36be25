package com.mivorio.dev781143.app1039984;

/**
 * Receives the result of a track-info file load for one AudioItem and passes it to the activity.
 */
final class TrackInfoFileListener implements StreamInfoLoader.LoadCallback {

    final AudioItem item;
    final Audio621264 audio;

    TrackInfoFileListener(Audio621264 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(LoadResult result) {
        Audio621264.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onUrlChanged(String description, int code) {
        // Only codes -3 and -1 (the server answered, but with no status line) keep the item's url
        // in lastBadHtml, which hasNewHtml compares urls with. Any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = item.uri;
            default:
                break;
        }
    }
}

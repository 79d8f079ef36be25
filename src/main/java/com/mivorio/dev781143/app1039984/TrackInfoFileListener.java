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
    public final void onNoStatusLine(String body, int code) {
        // Only codes HTTP_ERROR and NOT_STATUS_LINE (the server answered, but with no status line)
        // keep the item's url in lastBadHtml, which hasNewHtml compares urls with. Any other code is
        // ignored.
        switch (code) {
            case StreamInfoLoader.HTTP_ERROR:
            case StreamInfoLoader.NOT_STATUS_LINE:
                audio.lastBadHtml = item.uri;
            default:
                break;
        }
    }
}

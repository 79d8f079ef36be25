package com.mivorio.dev781143.app1039984;

/**
 * Passes stream info for item to the owner, and records the item when its server gives no status line.
 */
final class Audio620388_TrackInfoFileListener implements StreamInfoLoader.LoadCallback {
  final Audio620388 owner;
  final AudioItem item;

  Audio620388_TrackInfoFileListener(Audio620388 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(LoadResult result)
  {
    Audio620388.showTrackInfo(owner, item, result);
  }

  @Override
  public final void onNoStatusLine(String body, int code)
  {
    // Only codes HTTP_ERROR and NOT_STATUS_LINE (the server answered, but with no status line)
    // store the item's uri as lastBadHtml, which differsFromLastHtml compares uris with; other
    // codes are ignored.
    if ((code == StreamInfoLoader.HTTP_ERROR) || (code == StreamInfoLoader.NOT_STATUS_LINE))
      owner.lastBadHtml = item.uri;
  }
}

package com.mivorio.dev781143.app1039984;

/**
 * Passes stream info for item to the owner, and records the item when its server gives no status line.
 */
final class Audio620388_TrackInfoFileListener implements StreamInfoLoader.LoadCallback {
  final Audio620388 owner;
  final AudioItem item;

  Audio620388_TrackInfoFileListener(Audio620388 paramAudio620388, AudioItem paramAudioItem)
  {
    owner = paramAudio620388;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(LoadResult paramStreamInfo)
  {
    Audio620388.access$3300(owner, item, paramStreamInfo);
  }

  @Override
  public final void onUrlChanged(String paramString, int paramInt)
  {
    // Only codes -3 and -1 (the server answered, but with no status line) store the item's uri as
    // lastBadHtml, which differsFromLastHtml compares uris with; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      owner.lastBadHtml = item.uri;
  }
}

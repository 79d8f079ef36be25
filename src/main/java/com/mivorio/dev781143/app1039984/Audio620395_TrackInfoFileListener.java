package com.mivorio.dev781143.app1039984;

/**
 * Passes stream info for item to the owner, and records the item when its server gives no status line.
 */
final class Audio620395_TrackInfoFileListener implements StreamInfoLoader.LoadCallback {
  final Audio620395 owner;
  final AudioItem item;

  Audio620395_TrackInfoFileListener(Audio620395 paramAudio620395, AudioItem paramAudioItem)
  {
    owner = paramAudio620395;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(LoadResult paramStreamInfo)
  {
    Audio620395.access$3300(owner, item, paramStreamInfo);
  }

  @Override
  public final void onUrlChanged(String paramString, int paramInt)
  {
    // Only codes -3 and -1 (the server answered, but with no status line) store the item's uri as
    // lastBadHtml, which hasNewHtml compares uris with; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      owner.lastBadHtml = item.uri;
  }
}

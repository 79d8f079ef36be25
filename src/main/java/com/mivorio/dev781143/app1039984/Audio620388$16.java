package com.mivorio.dev781143.app1039984;

/**
 * Passes stream info for item to the owner, and records some URL changes on it.
 */
final class Audio620388$16 implements StreamInfoLoader.LoadCallback {
  final Audio620388 owner;
  final AudioItem item;

  Audio620388$16(Audio620388 paramAudio620388, AudioItem paramAudioItem)
  {
    owner = paramAudio620388;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(StreamInfo paramStreamInfo)
  {
    Audio620388.access$3300(owner, item, paramStreamInfo);
  }

  @Override
  public final void onUrlChanged(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the string as lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      owner.lastBadHtml = paramString;
  }
}

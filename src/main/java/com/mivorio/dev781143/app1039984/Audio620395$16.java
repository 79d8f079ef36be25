package com.mivorio.dev781143.app1039984;

/**
 * Passes stream info for item to the owner, and records some URL changes on it.
 */
final class Audio620395$16 implements StreamInfoLoader.LoadCallback {
  final Audio620395 owner;
  final AudioItem item;

  Audio620395$16(Audio620395 paramAudio620395, AudioItem paramAudioItem)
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
    // Only codes -3 and -1 store the string as lastBadHtml; every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      owner.lastBadHtml = paramString;
  }
}

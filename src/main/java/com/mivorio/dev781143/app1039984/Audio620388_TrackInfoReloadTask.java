/*
 * Shows dialog 2 for item with only its title and description, after removing dialog 3. Artist,
 * album, year and shoutcast are set empty; clearing and resetting run before the fields are
 * written and bound.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620388_TrackInfoReloadTask implements Runnable {
  final Audio620388 owner;
  final AudioItem item;

  Audio620388_TrackInfoReloadTask(Audio620388 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio620388.clearTrackInfo(owner);
    Audio620388.resetTrackInfoState(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio620388.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

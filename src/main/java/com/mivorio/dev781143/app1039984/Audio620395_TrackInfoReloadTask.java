/*
 * Shows dialog 2 for item with only its title and description, after removing dialog 3. Artist,
 * album, year and shoutcast are set empty; clearing and resetting run before the trackInfo fields
 * are written and bound.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620395_TrackInfoReloadTask implements Runnable {
  final Audio620395 owner;
  final AudioItem item;

  Audio620395_TrackInfoReloadTask(Audio620395 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio620395.clearTrackInfo(owner);
    Audio620395.resetTrackInfoState(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio620395.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}

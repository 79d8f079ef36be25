/*
 * Fills the owner's track fields from item and the fetched metadata, then binds them and shows
 * dialog 2 after removing dialog 3. Null metadata blanks artist, album and year; shoutcast is
 * always blanked. resetTrackInfoState runs after binding here.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620388_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio620388 owner;
  final AudioItem item;

  Audio620388_TrackInfoMetadataCallback(Audio620388 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    Audio620388.clearTrackInfo(owner);
    owner.trackTitle = item.title;
    if (metadata != null) {
      owner.trackArtist = metadata.artist;
      owner.trackAlbum = metadata.album;
      owner.trackYear = metadata.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio620388.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    Audio620388.resetTrackInfoState(owner);
    owner.showDialog(2);
  }
}

/*
 * Fills the owner's trackInfo fields from item and the fetched metadata, then binds them and shows
 * dialog 2 after removing dialog 3. Null metadata blanks artist, album and year; shoutcast is
 * always blanked. resetTrackInfoState runs after binding here.
 */
package com.mivorio.dev781143.app1039984;

final class Audio620395_TrackInfoMetadataCallback implements MetadataCallback {
  final Audio620395 owner;
  final AudioItem item;

  Audio620395_TrackInfoMetadataCallback(Audio620395 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    Audio620395.clearTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    if (metadata != null) {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio620395.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    Audio620395.resetTrackInfoState(owner);
    owner.showDialog(2);
  }
}
